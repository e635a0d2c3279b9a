/*
 * Application subclass that runs process-wide startup. Outside debug builds it starts crash
 * reporting, fetches an analytics account in the background and sends a Mixpanel launch event; it
 * then wipes storage on the very first start, runs the folder migration when needed, sends device
 * info and starts the notification service. Static fields hold state that activities share:
 * whether an activity is visible, whether the reader is active, a weak reference to the reader,
 * and intents stored for later launch. The orientation helpers read the "supported_orientations"
 * setting; fixedOrientation builds on shouldLockOrientation and the reader flag.
 */
package it.quariza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import it.quariza.info.Info;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.CoverDialogActivityDelegate;
import it.quariza.notifications.Notification;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.services.Analytics;
import it.quariza.services.Parameters;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.UtilsApplication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuariZaApplication extends UtilsApplication implements CoverDialogActivity.CoverDialogDelegateFactory {
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

	/**
	 * Assigned in onCreate only after super.onCreate returns, so it is null before that point.
	 */
	private static QuariZaApplication mApplication;

	private static boolean activityVisible = false;
	private final static String TAG = QuariZaApplication.class.getSimpleName();

	private static boolean readerActive = false;

	/**
	 * Held weakly so this static field does not keep a finished reader activity alive;
	 * getReaderReferenceInstance yields null once it has been collected.
	 */
	private static WeakReference<ReaderActivity> mReaderRef;

	/**
	 * Global flag telling whether the splash screen has already been shown, so that it
	 * is not shown again.
	 */
	public static Boolean splashScreenAlreadyShown = false;

	/*
	 * used to store the intent used to launch the reader
	 */
	private static WeakReference<Intent> readerIntent;

	/*
	 * used to store the intent to launch, instead of the loading activity
	 */
	private static Intent intentToLaunch;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public static QuariZaApplication teldeViaApplication() {
		return mApplication;
	}

	private static final String KEY_PREF_OPENUDID = "pxb_device_openudid";
	/**
	 * setupOpenUDID sets this to "None", and getOpenUDID turns "None" into an empty string for
	 * callers.
	 */
	public static String UDID = "";

	public static boolean PREVIEWER_VERSION = false;

	private Analytics mAnalytics = null;

	private void setupAnalytics() {
		// The account lookup runs off the main thread, and mAnalytics is assigned only in
		// onPostExecute. getAnalytics therefore returns null until the task finishes, and it stays
		// null if the lookup fails.
		AsyncTask<Void, Void, Analytics> analyticsTask = new AsyncTask<Void, Void, Analytics>() {

			@Override
			protected Analytics doInBackground(Void... params) {
				/*
				 * Get the Analytics account using the web service
				 */
				String baseURL = Parameters.getPXBWSURL(getApplicationContext());
				String analyticsURL = baseURL
						+ "/getanalyticsaccount.php?bundleID=%s&version=%s";

				// The version gets an "a" prefix, so version 2.1 is sent as "a2.1".
				String appVersion = "a"
						+ Utils.App.getVersion(QuariZaApplication.this);
				String completeURL = String.format(analyticsURL,
						getBundleId(getApplicationContext()), appVersion);
				InputStream is = null;
				try {
					URL url = new URL(completeURL);
					is = url.openStream();
					DataInputStream dis = new DataInputStream(new BufferedInputStream(
							is));
					// Only the first line of the response is read; a null or empty line means no
					// analytics account, and null is returned.
					String accountID = dis.readLine();
					if (accountID == null || accountID.length() <= 0) {
						return null;
					}
					Analytics analytics = new Analytics(accountID,
							10, QuariZaApplication.this);
					if (analytics != null) {
						analytics.trackPageView("app_launched");
					}
					return analytics;
				}
				catch (Exception e) {
					// Any failure, such as a bad URL or an I/O error, yields null, so startup
					// continues without analytics.
					return null;
				}
				finally {
					// The stream is closed on every path, and an error while closing is ignored.
					if (is != null) {
						try {
							is.close();
						}
						catch (Exception e) {
							// nothing to do
						}
					}
				}
			}

			@Override
			protected void onPostExecute(Analytics result) {
				super.onPostExecute(result);
				mAnalytics = result;
			}
		};
		analyticsTask.execute();
	}

	private void setupOpenUDID() {
		UDID = "None";
	}

	private void setupMixpanel() {
		JSONObject properties = new JSONObject();
		try {
			// If put fails, the error is only logged and the event is still tracked with whatever
			// properties were set.
			properties.put("action", "app_launched");

		}
		catch (JSONException e) {
			DLog.e("APPLICATION", "JSON-ERROR");
		}
		// The app name string is used as the Mixpanel event name.
		trackMixpanelEvent(getApplicationContext(), getApplicationContext()
				.getString(R.string.app_name), properties);
	}

	static public void trackMixpanelEvent(Context ctx, String tag,
			JSONObject properties) {
		// Each call looks up the Mixpanel instance by token, tracks the event and flushes it at
		// once.
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(ctx, MIXPANEL_TOKEN);
		mixpanel.track(tag, properties);
		mixpanel.flush();
	}

	static public void setCrittercismMetadata(Context ctx) {
		setCrittercismMetadata(ctx, null);
	}

	/**
	 * The engine version is stored under "PXBengine" first, and params are copied afterwards. A
	 * caller passing a "PXBengine" key therefore replaces the engine version.
	 */
	static public void setCrittercismMetadata(Context ctx, Map<String, String> params) {
		Map<String, String> data = new HashMap<String, String>();
		String engineVersion = ctx.getResources().getString(R.string.engine_version);
		data.put("PXBengine", engineVersion);
		if (params != null) {
			for (Map.Entry<String, String> item : params.entrySet()) {
				data.put(item.getKey(), item.getValue());
			}
		}
		JSONObject arg0 = new JSONObject(data);
		Crittercism.setMetadata(arg0);
	}

	@Override
	public void onCreate() {
		// Crash reporting, analytics and Mixpanel run only outside debug builds. They run before
		// mApplication is set, so they must not rely on teldeViaApplication().
		if (!Utils.App.isInDebug()) {
			Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
			Crittercism.setUsername(getPackageName());
			setCrittercismMetadata(getApplicationContext());
			setupAnalytics();
			setupMixpanel();
		}
		super.onCreate();
		mApplication = this;

		PXBFilesystem filesystem = PXBFilesystem.getInstance(this);

		// A missing preference defaults to true, so the first launch clears the filesystem and
		// then records false with a synchronous commit; later launches skip the wipe.
		if (PreferenceManager.getDefaultSharedPreferences(QuariZaApplication.this)
				.getBoolean("firstStart_Pref", true)) {
			// first start
			filesystem.clearAllPXBFilesystem();
			PreferenceManager.getDefaultSharedPreferences(QuariZaApplication.this)
					.edit().putBoolean("firstStart_Pref", false).commit();
		}

		// The migration runs only when the filesystem reports that it is needed.
		if (filesystem.applicationNeedMigrationFromExternalFolderNotVisibleToExternalFolderVisible()) {
			filesystem.migrateFromExternalFolderNotVisibleToExternalFolderVisible();
		}

		setupOpenUDID();

		sendGCMInfo();

		initNotification();
	}

	/**
	 * Exceptions from building or sending the info are swallowed so that startup is not
	 * interrupted.
	 */
	private void sendGCMInfo() {
		final Context context = getApplicationContext();
		final String bundleID = UtilsApplication.getBundleId(context);

		try {
			Info info = Info.gcmInfoFactory(context);
			info.getAndSendInfo(bundleID, context);
		}
		catch (Exception ex) {
			// nothing to do
		}
	}

	public void initNotification() {
		// The notification service starts only when a string resource named "notification_class"
		// resolves to a non-null id.
		Integer notifName = Utils.Reflection.getResource(getApplicationContext(),
				"notification_class", Utils.Reflection.ReflectionResourceType.STRING);
		if (notifName != null) {
			Notification notif = Notification.notificationFactory(this);
			notif.initService();
			notif.startNotificationService();
		}
	}

	/**
	 * returns the Analytics object
	 */
	public Analytics getAnalytics() {
		return mAnalytics;
	}

	public String getOpenUDID() {
		DLog.d("UDID", UDID);
		// Logs the value, then hides the "None" marker by returning an empty string.
		return (UDID.equalsIgnoreCase("None")) ? "" : UDID;
	}

	public void wipeAllContents() {
		PXBFilesystem.getInstance(this).clearAllPXBFilesystem();
		Utils.Preferences.clearAllPreferences(this);
	}

	/**
	 * Returns the supported orientations, or portrait and landscape if none is
	 * configured.
	 * 
	 * @return the supported orientations
	 */
	public List<String> supportedOrientations() {
		// Only an Object[] value counts, and only its first two entries are used, each cast to
		// String. For example, ["landscape"] gives one entry, while a missing value, an empty
		// array or a non-array value gives the default of portrait and landscape.
		List<String> toret = new ArrayList<String>();
		AppSettingsManager mgr = AppSettingsManager.getInstance(this);
		Object prefs = mgr.getPreferenceForKey("supported_orientations");
		if (prefs != null) {
			if (prefs instanceof Object[]) {
				Object[] supp = (Object[]) prefs;
				if (supp.length > 0) {
					String firstOrientation = (String) supp[0];
					toret.add(firstOrientation);
					if (supp.length > 1) {
						String secondOrientation = (String) supp[1];
						toret.add(secondOrientation);
					}
				}
			}
		}
		if (toret.size() == 0) {
			toret.add("portrait");
			toret.add("landscape");
		}
		return toret;
	}

	/**
	 * Returns {@code true} if only one orientation is supported, that is, the
	 * orientation cannot be changed by the user.
	 * 
	 * @return {@code true} if the orientation is locked, {@code false} otherwise
	 */
	public boolean shouldLockOrientation() {
		// True only when exactly one orientation results; for example, ["portrait"] locks the
		// orientation, but the default pair does not.
		return (supportedOrientations().size() == 1);
	}

	/**
	 * @return the representation of the fixed orientation, {@code null} otherwise
	 */
	public Integer fixedOrientation() {
		// If locked, "portrait" maps to SENSOR_PORTRAIT, "landscape" maps to SENSOR_LANDSCAPE, and
		// any other string falls through to null. If not locked, a phone-size screen with no
		// active reader is forced to SENSOR_PORTRAIT. Null means no fixed orientation.
		if (shouldLockOrientation()) {
			String orientation = supportedOrientations().get(0);
			if (orientation != null && orientation.equals("portrait")) {
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
			else if (orientation != null && orientation.equals("landscape")) {
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
		}
		else {
			if (Utils.Device.isScreenSizePhoneSize(this) && !isReaderActive()) {
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
		}
		return null;
	}

	public boolean shouldClearContents() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The key comes from the clear_contents_key string resource and defaults to false when
		// unset.
		return prefs.getBoolean(QuariZaApplication.this.getResources().getString(
				R.string.clear_contents_key), false);
	}

	public void setClearContents(boolean enable) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean(
				QuariZaApplication.this.getResources().getString(
						R.string.clear_contents_key), enable).commit();
	}

	public static boolean isReaderActive() {
		return readerActive;
	}

	/**
	 * Sets the flag and stores a weak reference to the reader. readerNotActive clears only the
	 * flag and readerDestroyed clears only the reference, so the two are separate steps.
	 */
	public static void readerActive(ReaderActivity mainReaderActivity) {
		readerActive = true;
		setReaderReference(new WeakReference<ReaderActivity>(mainReaderActivity));
	}

	public static void readerNotActive() {
		readerActive = false;
	}

	public static void readerDestroyed() {
		setReaderReference(null);
	}

	public boolean shouldOpenMagazine() {
		return true;
	}

	protected static WeakReference<ReaderActivity> getReaderReference() {
		return mReaderRef;
	}

	public static ReaderActivity getReaderReferenceInstance() {
		return (mReaderRef != null) ? mReaderRef.get() : null;
	}

	protected static void setReaderReference(WeakReference<ReaderActivity> readerRef) {
		mReaderRef = readerRef;
	}

	/*
	 * Implementing CoverDialogDelegateFactory
	 */
	@Override
	public CoverDialogActivity.CoverDialogDelegate createCoverDialogDelegate() {
		return new CoverDialogActivityDelegate();
	}

	public static void storeReaderIntent(Intent intent) {
		// Stored weakly, so getStoredReaderIntent returns null once no strong reference to the
		// intent remains elsewhere.
		readerIntent = new WeakReference<Intent>(intent);
	}

	public static Intent getStoredReaderIntent() {
		return (readerIntent != null ? readerIntent.get() : null);
	}

	public static void storeIntentToLaunch(Intent i) {
		// Stored strongly, so it stays until it is replaced; passing null clears it.
		intentToLaunch = i;
	}

	public static Intent getIntentToLaunch() {
		return intentToLaunch != null ? intentToLaunch : null;
	}

}
