package com.teldevia.market.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it. The JSON text is kept as received: it is the
 * receipt the app sends to the publisher's server.
 */
public class Purchase {

	String mSku;
	int mPurchaseState;
	String mDeveloperPayload;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		// 0 purchased, 1 cancelled, 2 refunded
		mPurchaseState = o.optInt("purchaseState", 0);
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
