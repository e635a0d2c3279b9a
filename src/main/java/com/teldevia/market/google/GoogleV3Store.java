/*
 * Google Play in-app billing backend for the Store abstraction. The constructor asks the web
 * service for the app's billing public key, taking it from the reply or, on error, from the stored
 * inapp_key preference, then calls reinit to build and set up a billing helper; READY and
 * onBillingIsSupported report the outcome. Purchases are handed to GoogleV3Activity through static
 * fields. restorePurchases queries the inventory and reports owned products as receipts and the
 * rest as prices.
 */
package com.teldevia.market.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.teldevia.market.google.util.IabHelper;
import com.teldevia.market.google.util.IabResult;
import com.teldevia.market.google.util.Inventory;
import com.teldevia.market.google.util.Purchase;
import com.teldevia.market.google.util.SkuDetails;

import it.quariza.QuariZaApplication;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.services.WebServices;
import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleV3Store extends Store {

	public static final String GOOGLE_INTENT_ACTION = "com.teldevia.target.intent.action.INAPP";

	IabHelper mHelper;

	private String base64EncodedPublicKey = "";

	public static GoogleV3Activity gv3a;

	public GoogleV3Store(Activity act, StoreDelegate delegate) {
		super(act, delegate);

		String b_id = QuariZaApplication.getBundleId(act);
		// qualunque tipo di errore usa quella
		// preferenza come chiave inapp
		WSKeyDelegate inappDelegate = new WSKeyDelegate() {
			@Override
			public void processResponse(String key) {

				DLog.d("KEY", "ws " + key);
				base64EncodedPublicKey = key;
				reinit();

			}

			@Override
			public void processError() {
				Object key = AppSettingsManager
						.getInstance(GoogleV3Store.this.getActivity())
						.getPreferenceForKey("inapp_key");
				DLog.d("KEY", "prop " + key);

				// Only a String preference value is used as the key.
				base64EncodedPublicKey = key != null && key instanceof String ? (String) key: "";
				reinit();
			}
		};
		// effettuo la chiamata al WS
		Shared.getWebServices(act).getInappKey(act, b_id, inappDelegate);
	}

	@Override
	public void reinit() {
		// dispongo helper se ancora attivo
		if (mHelper != null && mHelper.isSetupDone()){
			mHelper.dispose();
		}

		// READY stays false until the new helper's setup callback succeeds.
		READY = false;

		// Each call replaces the helper, so the key delivered last is the one in use.
		mHelper = new IabHelper(this.getActivity().getApplicationContext(),
				base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);

		// GESTIONE PAGAMENTI. ATTIVA...
		
		try{
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {// problemi nel setup IAP
						// disabilito la GUI che utilizza il medotodo
						// isbillingsupported
						getDelegate().onBillingIsSupported(
								false);
					} else {
						GoogleV3Store.READY = true;

						// abilito la GUI che utilizza il medotodo
						// isbillingsupported
						getDelegate().onBillingIsSupported(
								true);
					}
				}
			});
		}catch(NullPointerException nullex){
			nullex.printStackTrace();
			// A null pointer during setup is reported as billing unsupported instead of being
			// thrown on.
			getDelegate().onBillingIsSupported(false);
		}
		
	}

	@Override
	public WebServices.OnServiceReplyDelegate getOnServiceReplyDelegate() {
		return null;
	}

	@Override
	public void requestIssuePurchase(Magazine mag) {
		// Ignored while the helper has an operation running; GoogleV3Activity clears that flag
		// when it finishes.
		if (!mHelper.isAsyncInProgress()) {

			// Both statics must be set before the activity starts, since its onCreate reads them
			// immediately.
			GoogleV3Activity.DELEGATE = this.getDelegate();
			GoogleV3Activity.mHelperRef = new WeakReference<IabHelper>(mHelper);

			// The lower-cased issue id serves as the Play product id; for example, issue ID ABC12
			// is bought as abc12.
			final String issueId = mag.getIssueID().toLowerCase();
			Intent intent = new Intent(this.getActivity(),
					GoogleV3Activity.class);
			intent.setAction(GOOGLE_INTENT_ACTION);
			intent.putExtra("methodName", "purchase");
			intent.putExtra("magId", issueId);
			this.getActivity().startActivity(intent);
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	private String getReceipt(Purchase purchase) {
		return purchase.getOriginalJson();
	}

	Map<String, String> myResult;

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// gli skus gia' acquistati non vengono inclusi tra quelli
			// di cui si restituiscono i dettagli
			if (result.isFailure() || inventory == null) {
				// On failure or with no inventory, the delegate is not called at all.
				return;
			}
			List<String> skus = getDelegate().getSkusList();

			/* recupero gli skus con i dettagli */
			myResult = new HashMap<String, String>();

			// i Pair contengono: sku - ricevuta
			ArrayList<Pair<String, String>> currentPurchaseArray = new ArrayList<Pair<String, String>>();
			for (String s : skus) {
				
				Purchase currentPurchase = inventory.getPurchase(s);
				if (currentPurchase != null
						&& verifyDeveloperPayload(currentPurchase)) {
					// A product that is owned and in the purchased state goes into the receipts
					// list and gets no price; any other product gets its price when details are
					// available, so each id lands in at most one of the two results.
					if (isPurchasePayed(currentPurchase)) {
						currentPurchaseArray.add(new Pair<String, String>(s,
								getReceipt(currentPurchase)));
						continue;
					}
				}
				
				SkuDetails skudetails = inventory.getSkuDetails(s);
				if (skudetails != null && skudetails.getSku().equalsIgnoreCase(s)) {
					myResult.put(s, skudetails.getPrice());
				
				}
			}
			getDelegate().skusDetailsResponse(myResult, currentPurchaseArray);
		}
	};

	private boolean isPurchasePayed(Purchase currentPurchase) {
		// 0 is the purchased state in Google Play billing; cancelled or refunded purchases have
		// other values.
		return currentPurchase.getPurchaseState() == 0;
	}

	@Override
	public void restorePurchases() {
		if (!mHelper.isAsyncInProgress()) {
			// If the delegate's list cannot be obtained, the restore is skipped without notice.
			List<String> skus = null;
			try {

				skus = getDelegate().getSkusList();

			} catch (NullPointerException nullP) {
			}
			// devo avere almeno un SKU in questo SEMPLICE esempio
			if (skus != null && mHelper != null
					&& mGotInventoryListener != null) {
				mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
			}
		}
	}

	/**
	 * Activity results are handled by GoogleV3Activity instead, so this reports them as unhandled.
	 */
	@Override
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		// attualmente non utilizzo questo metodo, bisogna gestire l'activiti
		// result
		return false;
	}

}
