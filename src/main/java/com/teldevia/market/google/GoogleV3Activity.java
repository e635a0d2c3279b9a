/*
 * Invisible activity that runs one Google Play purchase on behalf of GoogleV3Store. The store
 * fills the static DELEGATE and mHelperRef, then starts it with GOOGLE_INTENT_ACTION, methodName
 * purchase and the product id in magId; onCreate reads that intent and launches the billing flow.
 * Play's result comes back to onActivityResult, which hands it to the helper, and the helper calls
 * mPurchaseFinishedListener. The activity then clears the helper's busy flag and closes.
 */
package com.teldevia.market.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.teldevia.market.google.util.IabHelper;
import com.teldevia.market.google.util.IabResult;
import com.teldevia.market.google.util.Purchase;

import it.quariza.market.Store;
import it.quariza.treenewsstand.utils.CallingZombieException;

import java.lang.ref.WeakReference;

public class GoogleV3Activity extends Activity {

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// On failure the delegate gets the product id and the activity closes; on success the
			// receipt passed on is the purchase's original JSON.
			if (result.isFailure()) {
				getDelegate().onPurchaseFailed(currentIssuePurchaseId);
				finish();
			} else if (purchase != null) {

				if (!verifyDeveloperPayload(purchase)) {
				} else {
					String receipt = getReceipt(purchase);

					getDelegate().onPurchaseSuccess(
							currentIssuePurchaseId, receipt);

				}
			}
		}
	};

	static final int RC_REQUEST = 10001;

	/**
	 * Held weakly so this screen does not keep the store's billing helper alive; getIabHelper
	 * turns a cleared reference into CallingZombieException.
	 */
	public static WeakReference<IabHelper> mHelperRef;
	
	public static Store.StoreDelegate DELEGATE;
	
	
	/**
	 * Product id being bought, taken from the magId extra and reported back to the delegate.
	 */
	public String currentIssuePurchaseId = "";

	private static final String JSON_STORE_KEY = "store";
	private static final String JSON_STORE_VALUE = "google";
	private static final String JSON_SIGNED_DATA_KEY = "signed_data";
	private static final String JSON_SIGNATURE_KEY = "signature";

	GoogleV3Store store;

	private IntentFilter intentFilter = new IntentFilter(GoogleV3Store.GOOGLE_INTENT_ACTION);
	
	private Store.StoreDelegate getDelegate() {
		return DELEGATE;
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void intentFilter(Intent intent) throws CallingZombieException, IllegalStateException {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (intent.getAction().equalsIgnoreCase(
						GoogleV3Store.GOOGLE_INTENT_ACTION)) {
					String methodName = intent
							.getStringExtra("methodName");
					if (methodName.equalsIgnoreCase("purchase")) {
						// The id in magId is used as the Play product id for the purchase flow.
						this.currentIssuePurchaseId = intent
								.getStringExtra("magId");
						purchase();
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private static IabHelper getIabHelper() throws CallingZombieException {
		if (mHelperRef.get() == null){ 
			throw new CallingZombieException("getIabHelper()");
		} else {
			return mHelperRef.get();
		}
	}

	private String getReceipt(Purchase purchase) {
		return purchase.getOriginalJson();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hidden because it only hosts the billing flow.
		setVisible(false);
		try {
			intentFilter(getIntent());
		} catch (CallingZombieException e) {
			e.printStackTrace();
			// If the helper is gone or the purchase cannot start, the activity closes without
			// contacting the delegate.
			finish();
		} catch (IllegalStateException e) {
			Log.d(getLocalClassName(), e.getMessage());
			finish();
		}
	}

	public void purchase() throws CallingZombieException, IllegalStateException {
		// inizialization solved on activity's launching
		if (getIabHelper().isSetupDone()) {
			// RC_REQUEST tags the flow so that handleActivityResult recognises its result.
			getIabHelper().launchPurchaseFlow(this, this.currentIssuePurchaseId,
					RC_REQUEST, mPurchaseFinishedListener, "");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Pass on the activity result to the helper for handling
			if (!getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to
				// in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);

			}
		} catch (CallingZombieException e1) {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		this.setVisible(false);
		try {
			// Clearing the busy flag lets GoogleV3Store.requestIssuePurchase and restorePurchases
			// start a new operation, which they refuse while one is in progress.
			getIabHelper().setAsyncInProgress(false);
		} catch (CallingZombieException e) {
			e.printStackTrace();
		}
		this.finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
