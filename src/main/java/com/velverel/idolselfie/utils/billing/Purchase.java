/*
 * Parses the purchase JSON once, keeping the raw text for toString.
 */
package com.velverel.idolselfie.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in its JSON (INAPP_PURCHASE_DATA).
 */
public class Purchase {

	private final String json;

	private final String sku;

	private final String developerPayload;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		// getString throws JSONException when productId is absent, so a Purchase always has a SKU.
		sku = o.getString("productId");
		// Passing null as the fallback makes a missing payload null rather than an empty string.
		developerPayload = o.optString("developerPayload", null);
	}

	public String getSku() {
		return sku;
	}

	/** The payload given when the purchase was started, or null if it has none. */
	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
