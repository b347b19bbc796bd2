package com.brareno.ui.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the older Google Play purchase screen (PPPurchaseGoogleplayInputActivity).
 */
public class GoogleplayUtil {
	/** Pay id -> Google purchase token of each purchase the server verified, as PPBillingUtil.purchaseTokenMap. */
	public static final Map<String, String> purchaseTokenMap = new HashMap<String, String>();
}
