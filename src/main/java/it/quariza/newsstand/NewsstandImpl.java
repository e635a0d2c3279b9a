/*
 * Keeps the list of issues offered online and the buying state of each one. checkOnlineMagazines
 * fetches the list from the web service and hands it to the main thread. It then applies any promo
 * code saved earlier and asks the Store to restore past purchases. Store delegate callbacks fill
 * in prices, purchase flags and receipts on that same shared onlineMagazines list. Changes reach
 * observers that are held only through weak references. The constructor must finish, so the store
 * is set up, before checkOnlineMagazines is called; until the list loads, the store sees an empty
 * SKU list.
 */
package it.quariza.newsstand;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.utils.DLog;
import it.quariza.utils.UtilsApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsstandImpl implements Newsstand {

	/**
	 * Field initializers such as onlineMagazines run before this body, so the store delegate set
	 * up in initStore already finds a non-null list. mWebServices must be assigned before
	 * initStore, which attaches the store's reply delegate to it.
	 */
	public NewsstandImpl(Activity act) {
		// Only the application context is kept, and only weakly, so this object never holds the
		// Activity itself.
		this.mApplicationContextRef = new WeakReference<Context>(act.getApplicationContext());
		this.mWebServices = Shared.getWebServices(act);
		this.mBundleID = UtilsApplication.getBundleId(act);

		initStore(act);
	}

	private String mBundleID;

	private static NewsstandImpl instance;

	private WeakReference<Context> mApplicationContextRef;
	private Activity getActivity() throws CallingZombieException {
		throw new UnsupportedOperationException();
	}

	private List<Magazine> onlineMagazines = new ArrayList<>();
	private Store mStore;
	private WebServices mWebServices;
	private List<WeakReference<NewsstandCallback>> mObservers = new ArrayList<>();

	private boolean allMagazinesAreFree = false;

    private BillingSupport billingSupport = BillingSupport.UNDEFINED;
	private SubscriptionsSupport subscriptionsSupport = SubscriptionsSupport.UNDEFINED;

	@Override
	public Store getStore() {
		return mStore;
	}

	/**
	 * Returns the position of the first entry whose issue ID matches, ignoring case, or -1 if none
	 * does; for entries [A, B, C] and id "b" it returns 1.
	 */
	private int findIndexMagazineById(List<Magazine> mags, String id){
		int i=0;
		for (Magazine mag : mags)
			if(mag.getIssueID().equalsIgnoreCase(id))
				return i;
			else
				i++;
		return -1;

	}

	/**
	 * A store and its delegate exist only when the "inapp_purchase_enabled" setting is true;
	 * otherwise mStore stays null, and checkOnlineMagazines notifies observers itself.
	 */
	private void initStore(final Activity act) {
		Boolean enabled = (Boolean) AppSettingsManager.getInstance(act).getPreferenceForKey("inapp_purchase_enabled");
		if(enabled){
			Store.StoreDelegate delegate = new Store.StoreDelegate() {

				@Override
				public void onTransactionsRestored(List<Pair<String, String>> restoredIdsAndReceipts) {
					// Restored IDs are lower-cased to match magazineWithIssueID; IDs missing from
					// the current list are skipped. Observers are notified even when nothing was
					// restored.
					if(restoredIdsAndReceipts.size()>0){

						for (Pair<String, String> pair : restoredIdsAndReceipts) {
							Magazine mag = magazineWithIssueID(pair.first.toLowerCase());
							if(mag!=null){
								int index = findIndexMagazineById(onlineMagazines, mag.getIssueID());
								if(index>=0){
									onlineMagazines.get(index).setPurchased(true);
									onlineMagazines.get(index).setReceipt(pair.second);
                                }
								mag.setPurchased(true);
								mag.setReceipt(pair.second);
							}
						}
					}
					notifyObserversOfUpdate(onlineMagazines, false);
				}

				@Override
				public void onBillingIsSupported(boolean supported) {
					/* check if in-app billing is supported. */
					DLog.d(Newsstand.class.getSimpleName(),
							"onBillingIsSupported: "+(supported ? "YES" : "NO") );
                    // Stays UNDEFINED until the store reports, and requestIssuePurchase reads it.
                    billingSupport = supported ? BillingSupport.SUPPORTED : BillingSupport.UNSUPPORTED;
                }

				@Override
				public void onSubscriptionsAreSupported(boolean supported) {
					DLog.d(Newsstand.class.getSimpleName(),
							"onSubscriptionsAreSupported: "+(supported ? "YES" : "NO") );
					subscriptionsSupport = supported ? SubscriptionsSupport.SUPPORTED : SubscriptionsSupport.UNSUPPORTED;
				}


				//Purchase success and failures callbacks
				@Override
				public void onPurchaseSuccess(String issueId, String receipt){
					String lower_issueId = issueId.toLowerCase();
					DLog.d(Newsstand.class.getSimpleName(),
							"onPurchaseSuccess: "+issueId);
					Magazine mag = magazineWithIssueID(lower_issueId);
					if(mag != null){
						mag.setPurchased(true);
						mag.setReceipt(receipt);
						// Nothing is stored or notified for an issue that is not in the current
						// list.
						notifyObserversOfIssuePurchase(mag);
					}
				}

				@Override
				public void onPurchaseFailed(String issueId){
					String lower_issueId = issueId.toLowerCase();
					DLog.d(Newsstand.class.getSimpleName(),
							"onPurchaseFailed: "+lower_issueId);
				}
				
				//Magazine query callbacks
				@Override
				public List<String> getSkusList(){
					// The SKUs are the lower-cased issue IDs of the current list, so before the
					// first load the store gets an empty list.
					if(onlineMagazines==null || onlineMagazines.size()==0)
						return new ArrayList<>();
					return fromMagListToSkusList(onlineMagazines);
				}
				
				@Override
				public void skusDetailsResponse(Map<String, String> skus,
						List<Pair<String, String>> restoredIdsAndReceipts) {
					// Prices are applied before restored purchases, so observers are notified
					// twice: once with prices, once with purchase flags.
					priceMagsTrick(skus);
					onTransactionsRestored(restoredIdsAndReceipts);
				}

			};
			// The reply delegate is attached only when both the store and the web services exist.
			mStore = Store.storeFactory(act, delegate);
			if (mStore!=null && mWebServices!=null)
				mWebServices.attachOnServiceReplyDelegate(mStore.getOnServiceReplyDelegate());
		}
	}

	/**
	 * Sets the price and the on-store flag for each entry whose lower-cased ID is a SKU key; for
	 * issue "Mag01" the key "mag01" is looked up. Entries with no key keep their old values.
	 */
	private synchronized void priceMagsTrick(Map<String, String> skus){
		for (int i=0; i<onlineMagazines.size(); i++){
			String issueId = onlineMagazines.get(i).getIssueID().toLowerCase();
			if(skus.containsKey(issueId)){
				onlineMagazines.get(i).setIsOnStore(true);
				onlineMagazines.get(i).setPrice(skus.get(issueId));
			}
		}
		notifyObserversOfUpdate(onlineMagazines, false);
	}

	/**
	 * Returns a copy of the list, so the caller's list is never changed. The tag list comes from
	 * default shared preferences first, then from the "customfield" setting. If both are empty or
	 * the flag is off, every magazine is kept.
	 */
	private List<Magazine> filterMagazinesByMetatagsCustomField(List<Magazine> magazines){
		//keep only magazines whose metatags share a tag with the custom field
		List<Magazine> retVal = new ArrayList<>(magazines);

		Object shouldFilterObj = AppSettingsManager.getInstance(this.mApplicationContextRef.get()).getPreferenceForKey("filter_metatag_by_custom_field");
		if (shouldFilterObj!=null && shouldFilterObj instanceof Boolean){
			if ((Boolean)shouldFilterObj==true){
				String customField=PreferenceManager.getDefaultSharedPreferences(this.mApplicationContextRef.get()).getString(this.mApplicationContextRef.get().getResources().getString(R.string.custom_data_key), "");
				if(customField==null || customField.length() == 0){
					Object customFieldObj = AppSettingsManager.getInstance(this.mApplicationContextRef.get()).getPreferenceForKey("customfield");
					if (customFieldObj!=null && customFieldObj instanceof String){
						customField=(String)customFieldObj;
					}
				}

				if (customField!=null && customField.length() > 0){
					//filter magazines list
					String[] elements = customField.toLowerCase().split("\\,");
					if (elements!=null && elements.length > 0){
						for (Magazine mag : magazines) {
							String metaMag=mag.getMetatags();
							if (metaMag!=null){
								String [] magTags =metaMag.toLowerCase().split("\\,");
								if (magTags!=null && magTags.length > 0){
									Set<String> magSet=new HashSet<>(Arrays.asList(magTags));//array trasformed in set
									Set<String> temp = new HashSet<>(magSet);
									//remove empty tags
									for (String str: magSet){
										if(str.length()==0){
											temp.remove(str);
										}
									}
									magSet=temp;

									Set<String> fieldSet=new HashSet<>(Arrays.asList(elements));//array trasformed in set
									Set<String> temp1=new HashSet<>(fieldSet);
									//remove empty tags

									for (String str: magSet){
										if(str.length()==0){
											temp1.remove(str);
										}
									}
									fieldSet=temp1;
									if (magSet!=null && magSet.size() > 0 && fieldSet!=null && fieldSet.size() > 0){
										magSet.retainAll(fieldSet);
										if(magSet.isEmpty())
											retVal.remove(mag);
									}else{
										retVal.remove(mag);
									}
								}else{
									retVal.remove(mag);
								}
							}else{
								// A magazine with no metatags is dropped whenever filtering is
								// active.
								retVal.remove(mag);
							}
						}
					}
				} //end if customField!=null...
			} //end if filterMetatagCustomField
		} //end if shouldFilterObj!=null...
		return retVal;
	}

	@Override
	public synchronized void checkOnlineMagazines(){
		checkOnlineMagazinesInWebService(new NewsstandCallback(){
			
	    	@Override
	    	public void newsstandUpdated(Newsstand newsstand, List<Magazine> magazines, boolean error) {
				// The new list replaces the old one, so flags set on the old entries by promo
				// codes or purchases are lost until they are applied again below.
				onlineMagazines = magazines;


				// The flag becomes true only for a non-empty list where every entry is free; an
				// empty list leaves the previous value unchanged.
				if(onlineMagazines.size()>0){
					allMagazinesAreFree=true;
				}

				for (Magazine mag : onlineMagazines){
					if(!mag.isFree()){
						allMagazinesAreFree = false;
						break;
					}
				}

				//se ci sono promocode validati, impostali sui magazines
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContextRef.get());
				// The saved promo code is applied after allMagazinesAreFree is worked out, so
				// issues it frees do not change that flag.
				String lastValidPromocode = preferences.getString("pxb_last_valid_promocode", "");
				if(lastValidPromocode != null && lastValidPromocode.length() > 0){
					boolean codeForAllMags = preferences.getBoolean("pxb_last_valid_promocode_unlock_all_magazines", false);
					if(codeForAllMags){
						for (Magazine m : getOnlineMagazines()) {
							m.setFree(true);
							m.setPromocode(lastValidPromocode);
						}
					}else{
						Set<String> magSet = preferences.getStringSet("pxb_last_valid_promocode_magazines", new HashSet<String>());
						if(magSet != null && magSet.size() > 0){
							Magazine mMag;
							for (String id : magSet){
								// Saved IDs are lower-cased because magazineWithIssueID compares
								// against lower-cased issue IDs.
								mMag = magazineWithIssueID(id.toLowerCase());
								if(mMag != null){
									mMag.setFree(true);
									mMag.setPromocode(lastValidPromocode);
								}
							}
						}
					}
				}

				//POI verifico gli acquisti pregressi
				restorePurchases();

				//SOLO se lo scaricamento è IAP, lascio che restorePurchases avvisi gli osservatori
				if (getStore()==null)
					notifyObserversOfUpdate(onlineMagazines, error);

			}

			@Override
			public void issuePurchased(Newsstand newsstand, Magazine mag) {
			}
		});
	}
	
	private List<String> fromMagListToSkusList(List<Magazine> mags){
		List<String> result = new ArrayList<>();
		for (Magazine mag : mags)
			result.add(mag.getIssueID().toLowerCase());
		return result;
	}
	
	@Override
	public void restorePurchases(){
		// Without a store this does nothing. While Store.READY is false, it tries again every 1000
		// ms on a Handler bound to the calling thread's looper, with no limit on retries.
		if(getStore()!= null){
			if (Store.READY) {	
				getStore().restorePurchases();
			}else{
				Handler h=new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						DLog.d("RRRR", "riprovo!!");
						restorePurchases();
					}
				}, 1000);
			}
		}
	}

    @Override
    public BillingSupport billingSupport() {
        return billingSupport;
    }

    @Override
    public SubscriptionsSupport subscriptionsSupport() {
        return subscriptionsSupport;
    }

    @Override
	public String getTextForFreeMagazine(){
		// Returns the download label when all issues are free, and the free label otherwise.
		return allMagazinesAreFree?mApplicationContextRef.get().getString(R.string.download_label):
			mApplicationContextRef.get().getString(R.string.free_label);
	}
	
	private void checkOnlineMagazinesInWebService(final NewsstandCallback callback){
		// With no bundle ID no request is made, and the callback never runs.
		if(mBundleID != null){
			mWebServices.getIssuesList(mApplicationContextRef.get(), mBundleID, new WebServicesImpl.OnServiceReply() {

				@Override
				public void messageReceived(String message, boolean error) {
				}

				@Override
				public void issuesListDownloaded(List<Magazine> magazines, boolean error) {
	                if(callback!=null){
	                    // A null list is replaced by an empty one, so callbacks can iterate
	                    // without a null check.
	                    final List<Magazine> listRef = magazines==null?new ArrayList<Magazine>():magazines;
	                    
	                    // The callback is posted to the main looper, so it runs on the UI thread
	                    // whatever thread the reply came on.
	                    Handler mainHandler = new Handler(Looper.getMainLooper());

	                    Runnable tellNewsstandUpdated = new Runnable() {
	                    	
							@Override
							public void run() {
	                    		callback.newsstandUpdated(NewsstandImpl.this, listRef, error);
							}
	                    };
	                    mainHandler.post(tellNewsstandUpdated);
	                }
				}
			});
		}
	}


	
	@Override
	public List<Magazine> getOnlineMagazines() {
		return this.onlineMagazines;
	}

	@Override
	public Magazine magazineAtIndex(int position) {
		// Any position outside 0 to size-1, such as -1 or size, gives null.
		return (this.getOnlineMagazines()!=null && position < this.getOnlineMagazines().size() && position>=0)
				? this.getOnlineMagazines().get(position) : null;
	}

	@Override
	public Magazine magazineWithIssueID(String issueID) {
		if (issueID != null){
			List<Magazine> magazines = this.getOnlineMagazines();
			if ((magazines != null) && (magazines.size() > 0)){
				for (Magazine magazine : this.getOnlineMagazines()) {
					// Only the stored ID is lower-cased, so the caller must pass a lower-case ID;
					// "ABC" never matches an issue "abc".
					if (issueID.equals(magazine.getIssueID().toLowerCase())) {
						return magazine;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void getMagazinesForPromoCode(final String promocode, final PromocodeCallback callback) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			private static final String FREECODE_JSON_KEY = "freeCode";
			JSONArray jsonArray;

			@Override
			protected Boolean doInBackground(Void... arg0) {
				// The network call runs off the UI thread; the returned Boolean is an error flag,
				// TRUE for an empty reply or one that cannot be parsed as a JSON array.
				jsonArray = null;
				String response = Shared.getWebServices(mApplicationContextRef.get()).checkPromoCodeSync(mApplicationContextRef.get(), mBundleID, promocode);
				if(response != null && response.length() > 0){
					try {
						jsonArray = new JSONArray(response);
						return Boolean.FALSE;
					} catch (JSONException e) {
						return Boolean.TRUE;
					}
				}else{
					return Boolean.TRUE;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				ArrayList<Magazine> promoMagazines = new ArrayList<Magazine>();
				JSONObject obj;
				String issueId;
				Magazine mag;
				try {
					boolean allMagCode = false;
					SharedPreferences.Editor editor;
					if(!result && jsonArray != null){
						jsonArray.length();
						for (int i = 0; i < jsonArray.length(); i++) {
							// Once an object has freeCode true, the whole online list is taken and
							// the loop stops; otherwise each object's "code" is looked up, and
							// unknown codes are skipped.
							obj = jsonArray.getJSONObject(i);
							if (obj.has(FREECODE_JSON_KEY))
								allMagCode = obj.getBoolean(FREECODE_JSON_KEY);

							if(allMagCode){

								promoMagazines.clear();
								promoMagazines.addAll(onlineMagazines);
								break;
							}else{
								issueId = obj.getString("code");
								mag = magazineWithIssueID(issueId.toLowerCase());
								if(mag != null){
									promoMagazines.add(mag);
								}
							}
						}
					}

					// The code and its issue IDs are saved only when at least one issue matched;
					// checkOnlineMagazines reads these keys to apply them again after each reload.
					if(promoMagazines.size() > 0){
						editor = PreferenceManager.getDefaultSharedPreferences(mApplicationContextRef.get()).edit();
						editor.putString("pxb_last_valid_promocode", promocode);
						Set<String> magSet = new HashSet<String>();

						Iterator<Magazine> itr = promoMagazines.iterator();
						while (itr.hasNext()) {
							Magazine m = itr.next();
							m.setPromocode(promocode);
							m.setFree(true);

							magSet.add(m.getIssueID());
						}

						editor.putStringSet("pxb_last_valid_promocode_magazines", magSet);

						if(allMagCode)
							editor.putBoolean("pxb_last_valid_promocode_unlock_all_magazines", true);

						editor.commit();
						notifyObserversOfUpdate(onlineMagazines, false);
					}
					// The callback gets the matched issues, or an empty list, together with the
					// error flag. An exception thrown above is caught below, and the callback is
					// then not called.
					callback.promoCodeGotResponse(NewsstandImpl.this, promoMagazines, result);


				} catch (Exception e) {
				}
			}
		};
		task.execute();

	}

	@Override
	public void requestIssuePurchase(Magazine mag) {
		Store store = getStore();
		// A purchase starts only with a store and confirmed billing support, or when the store
		// type is "amazon" whatever that flag says; otherwise the request is dropped without
		// notice.
		if(store != null && ((billingSupport() == BillingSupport.SUPPORTED) || (Store.STORE_TYPE.equalsIgnoreCase("amazon")))){
			store.requestIssuePurchase(mag);
		}
	}

	/**
	 * Removes entries whose callbacks have been garbage-collected; every observer method calls it
	 * first, so the list never grows with dead references.
	 */
	private synchronized void cleanUpUnreferenced(){
		List<WeakReference<NewsstandCallback>> toDelete = new ArrayList<>();
		for(WeakReference<NewsstandCallback> weakObserver : mObservers){
			if(weakObserver.get()==null){
				toDelete.add(weakObserver);
			}
		}
		mObservers.removeAll(toDelete);
	}
	
	@Override
	public synchronized NewsstandImpl addObserver(NewsstandCallback observer){
		// Duplicates are not checked, so adding the same observer twice makes it receive each
		// notification twice.
		if(observer!=null)
			mObservers.add(new WeakReference<NewsstandCallback>(observer)); 
		cleanUpUnreferenced();
		return this;
	}
	
	@Override
	public synchronized NewsstandImpl removeObserver(NewsstandCallback observer){
		cleanUpUnreferenced();
		
		if(observer != null)
			for(WeakReference<NewsstandCallback> weakObserver : mObservers){
				NewsstandCallback callback = weakObserver.get();
				if(callback!=null)
					if(callback.equals(observer)){
						mObservers.remove(weakObserver);
						break;
					}
			}
		
		return this;
	}
	
	private synchronized void notifyObserversOfUpdate(List<Magazine> mags, boolean error) {
		cleanUpUnreferenced();
		
		for(WeakReference<NewsstandCallback> weakObserver : mObservers){
			NewsstandCallback callback = weakObserver.get();
			// Callbacks run on the caller's thread while this object's lock is held.
			if(callback!=null)
				callback.newsstandUpdated(this, mags, error);
		}
	}

	private synchronized void notifyObserversOfIssuePurchase(Magazine mag) {
		cleanUpUnreferenced();

		// The first adapter (the root page's) refreshes and shows the alert; the others (open folders) refresh.
		boolean alerted = false;
		for(WeakReference<NewsstandCallback> weakObserver : mObservers){
			NewsstandCallback callback = weakObserver.get();
			// Only NewsstandAdapter observers hear of a purchase; other observer types are
			// skipped.
			if(callback!=null)
				if(callback instanceof NewsstandAdapter) {
					if (alerted)
						callback.newsstandUpdated(this, onlineMagazines, false);
					else
						callback.issuePurchased(this, mag);
					alerted = true;
				}

		}
	}
	
}
