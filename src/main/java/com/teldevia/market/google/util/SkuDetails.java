package com.teldevia.market.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of a SKU, read from one entry of the service's DETAILS_LIST.
 */
public class SkuDetails {

	String mSku;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	/** Formatted price, with its currency, as the store shows it. */
	public String getPrice() {
		return mPrice;
	}
}
