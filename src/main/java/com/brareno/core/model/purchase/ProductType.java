/*
 * The two kinds of in-app product: consumable or subscription.
 */
package com.brareno.core.model.purchase;

public enum ProductType {
	CONSUMABLE,
	SUBSCRIPTION
}
