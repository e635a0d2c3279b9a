/*
 * Looks up the store prices of a list of product ids through Google Play in-app billing and
 * reports them to a delegate as a map from id to formatted price. The billing helper's setup must
 * finish before the inventory query, so the query is started from the setup callback; if setup
 * fails, only an error is logged.
 */
package com.teldevia.market.google;

import android.content.Context;
import android.util.Log;

import com.teldevia.market.google.util.IabHelper;
import com.teldevia.market.google.util.IabResult;
import com.teldevia.market.google.util.Inventory;
import com.teldevia.market.google.util.SkuDetails;

import it.quariza.market.SkusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleSkusInfo extends SkusInfo {

	@Override
	public void getSkusInfo(Context ctx, final List<String> skus, final SkusInfoDelegate delegate) {
		// GESTIONE PAGAMENTI: ATTIVA
		String base64EncodedPublicKey = "";

		final IabHelper helper = new IabHelper(ctx, base64EncodedPublicKey);

		final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				Map<String, String> myResult = new HashMap<String, String>();
				if (result.isFailure()) {
					delegate.skusDetailsResponse(myResult);
				}
				// Only ids whose returned details match case-insensitively are added, and an
				// exception on one id skips just that id.
				for (String s : skus) {
					try {
						SkuDetails skudetails = inventory.getSkuDetails(s);
						if (skudetails != null
								&& skudetails.getSku().equalsIgnoreCase(s)) {
							myResult.put(s, skudetails.getPrice());
						}
					} catch (Exception e) {

					}
				}
				delegate.skusDetailsResponse(myResult);
			}
		};

		// effettuo la query all'inventario con i vari SKU
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {// problemi nel setup IAP
					Log.e("SkuInfo", "setup problems!!");
					return;
				}
				if (helper != null) {
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.addAll(skus);
					// The first argument asks for product details as well as owned purchases.
					helper.queryInventoryAsync(true,
							additionalSkuList,
							mGotInventoryListener);
				}
			}
		});

	}

}
