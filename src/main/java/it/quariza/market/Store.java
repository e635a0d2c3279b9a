/*
 * Picks the billing implementation at run time from the class name in the string resource
 * "store_class" and builds it by reflection; storeFactory returns null when the resource, the
 * class or its constructor is missing. Each subclass gets the activity and a StoreDelegate and
 * reports its billing and subscription checks through onBillingChecked and onSubscriptionChecked,
 * which pass them to the delegate. After tearDown both references are null, so later reports are
 * silently dropped.
 */
package it.quariza.market;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import it.quariza.entities.Magazine;
import it.quariza.services.WebServices;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

// classe astratta che implementa un'oggetto developer-specific
// per la gestione degli acquisti: va implementato un protocollo 
// di callback che notifica alla fine della fase di checking
public abstract class Store {

	// variabili Public che descrivono lo stato di validità della implementazione dello store
	// e lo stato di checking
	public static String STORE_TYPE = "none";
	/**
	 * Static and shared by every Store instance; the shown code only reads or declares it, never
	 * sets it.
	 */
	public static boolean READY = false;
	
	Activity mActivity;
	StoreDelegate mDelegate;

	public Store(final Activity activity, StoreDelegate delegate) {
		this.mActivity = activity;
		this.mDelegate = delegate;
	}

	public static Store storeFactory(final Activity act, final StoreDelegate delegate) {
		Integer storeClassID = Utils.Reflection.getResource(act, "store_class", Utils.Reflection.ReflectionResourceType.STRING);
		if (storeClassID != null) {
			String storeClass = act.getString(storeClassID);
			if (storeClass != null) {
				try {
					Class<?> clazz = Class.forName(storeClass);
					// STORE_TYPE is set before the constructor lookup, so it stays "amazon" even
					// if instantiation then fails, and this method never resets it to "none".
					if (storeClass.contains("amazon")) {
						Store.STORE_TYPE="amazon";
					} 
					if (clazz != null) {
						// The class must have a public constructor taking exactly (Activity,
						// StoreDelegate); otherwise getConstructor throws and the catch below ends
						// with a null result.
						Constructor<?> classCons = clazz.getConstructor(Activity.class, StoreDelegate.class);
						if (classCons != null) {
							return (Store) classCons.newInstance(act, delegate);
						}
					}
				} catch (Exception e) {
					// Any failure is logged and falls through to return null: class not found,
					// missing constructor, a throwing constructor, or a class that is not a Store.
					DLog.d("STORE", "store initialization");
				}
			}
		}
		return null;
	}

	public abstract void reinit();
	public abstract void requestIssuePurchase(Magazine magazine);
	public abstract boolean activityResult(int requestCode, int resultCode, Intent data);
	public abstract void restorePurchases();
	
	/**
	 * ritorna l'oggetto delegato da implementare per la gestione delle richieste di consegna dei metadati all'API
	 * 
	 * @return WebServices.OnServiceReplyDelegate 
	 */
	public abstract WebServices.OnServiceReplyDelegate getOnServiceReplyDelegate();

	/**
	 * Subclasses call this once their billing check completes; if tearDown already ran,
	 * getDelegate() is null and the result is discarded.
	 */
	protected void onBillingChecked(boolean success) {
		if (getDelegate()!=null) {
			getDelegate().onBillingIsSupported(success);
		}
	}

	protected void onSubscriptionChecked(boolean success) {
		if (getDelegate() != null) {
			getDelegate().onSubscriptionsAreSupported(success);
		}
	}

	/**
	 * Drops the activity and delegate references; after this the notification helpers do nothing
	 * and getActivity() returns null.
	 */
	protected void tearDown() {
		mActivity = null;
		mDelegate = null;
	}

	protected Activity getActivity() {
		return mActivity;
	}

	protected StoreDelegate getDelegate() {
		return mDelegate;
	}

	public interface StoreDelegate {

		public void onBillingIsSupported(boolean supported);

		public void onSubscriptionsAreSupported(boolean supported);

		public void onPurchaseSuccess(String receipt, String signedData);

		public void onPurchaseFailed(String reason);

		public List<String> getSkusList();
		
		public void skusDetailsResponse(Map<String,String> priceMap, List<Pair<String,String>> pricesAndCurrencyCodes);
		
		public void onTransactionsRestored ( List<Pair<String,String>> skuNamePairList );

	}

	public interface WSKeyDelegate {
		public void processResponse(String issueID);
		public void processError();
	}
}
