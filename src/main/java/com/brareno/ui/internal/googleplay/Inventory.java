package com.brareno.ui.internal.googleplay;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases a user owns, by sku, as IabHelper.queryInventoryAsync found them.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
