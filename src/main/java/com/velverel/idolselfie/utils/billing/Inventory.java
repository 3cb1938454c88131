/*
 * Maps each SKU to its verified purchase as IabHelper fills it, package-private, during an
 * inventory query.
 */
package com.velverel.idolselfie.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that the user owns, by SKU.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		// A second purchase with the same SKU replaces the first.
		purchases.put(purchase.getSku(), purchase);
	}

	/** The owned purchase of the SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
