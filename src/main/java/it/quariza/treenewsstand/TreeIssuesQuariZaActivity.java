/*
 * Runs the main newsstand screen as a tabbed activity: a tree-based newsstand fragment, a library
 * fragment and web tabs listed in assets share one container, and the selected tab's tag decides
 * which fragment is shown. onCreate builds the controller and the tabs, and on a fresh start adds
 * the two fixed fragments hidden. onStart shows the matching fragment and replaces the placeholder
 * tab listeners with the activity itself. Orientation changes rebuild the tabs on a posted
 * runnable and reselect the old index. Subscription login and activation dialogs forward their
 * input to the controller, and static helpers read app settings.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.quariza.BaseQuariZaActivity;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.library.LibraryFragment;
import it.quariza.market.Store;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.preferences.QuariZaPreferenceActivity;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.security.Security.Credentials;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;
import it.quariza.services.Analytics;
import it.quariza.services.WebServices;
import it.quariza.subscriptions.ActivationDialog.NoticeActivationDialogListener;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.LoginDialog.LoginNoticeDialogListener;
import it.quariza.subscriptions.RegistrationDialog.NoticeDialogListener;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkMonitor;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkMonitoringObservable;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkStatusObservable;
import it.quariza.treenewsstand.utils.StringUtils;
import it.quariza.treenewsstand.utils.WeakHandler;
import it.quariza.utils.DLog;
import it.quariza.utils.UtilsApplication;
import it.quariza.webtab.ExtraTab;
import it.quariza.webtab.MyTabView;
import it.quariza.webtab.TabsProcessor;
import it.quariza.webtab.WebFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many listener and delegate interfaces so fragments and dialogs can call back into it;
 * folder navigation is forwarded to the newsstand fragment, and state queries go to the
 * controller.
 */
public class TreeIssuesQuariZaActivity extends BaseQuariZaActivity implements TabListener,
		BackStage, NetworkMonitoringObservable, NavigationDelegate, CredentialsSource, NoticeDialogListener, LoginNoticeDialogListener,
		NoticeActivationDialogListener, LoginEventSource, MenuItem.OnMenuItemClickListener {
	/**
	 * Shared-preferences key read by get_play_url for the shortened store link; reading it gives
	 * an empty string until a value is stored.
	 */
	public final static String KEY_PLAY_URL = "play_url";
	private static final String KEY_PREF_OPENUDID = "pxb_device_openudid";
	private static final String TAG = "TreeIssuesQuariZaActivity";

	/**
	 * These tags are used both for the fragment manager and as tab tags, so
	 * setupFragmentVisibility can match the selected tab to its fragment by string. All web tabs
	 * share WEB_FRAGMENT_TAG, so at most one web fragment exists at a time.
	 */
	public static final String NEWSSTAND_FRAGMENT_TAG = "newsstand_fragment";
	public static final String LIBRARY_FRAGMENT_TAG = "library_fragment";
	public static final String WEB_FRAGMENT_TAG = "web_fragment";
	public static String PLAY_URL;

	/**
	 * Only NEWSSTAND_TAB's ordinal is used here, as the default tab index when the saved state
	 * holds none.
	 */
	public static enum IssuesQuariZaActivityTabs {
		NEWSSTAND_TAB, LIBRARY_TAB, WEB_TAB, INVALID_TAB
	}

	private TreeIssuesController controller;

	protected ActionBar.Tab newsstandTab;
	protected ActionBar.Tab libraryTab;
	/**
	 * Web tabs added by process_web_views; onTabSelected uses membership in this list to tell web
	 * tabs from the fixed ones, and clearActionBar empties it together with the action bar.
	 */
	List<ActionBar.Tab> webTabs = new ArrayList();
	private Fragment webFragment;

	/**
	 * Set true when a tab is selected or a web fragment is built, and false around configuration
	 * changes.
	 */
	private boolean haveToRefresh = true;
	/**
	 * True between onSaveInstanceState and onRestoreInstanceState; while it is true, the
	 * orientation runnable skips rebuilding the tabs unless the reader was opened.
	 */
	boolean bundl = false;
	/**
	 * Read once in onCreate; a null result leaves it treated as disabled, which selects the
	 * controller built without saved credentials.
	 */
	private Boolean sub_enabled = false;

	/**
	 * Orientation seen at the last resume or configuration change; a different incoming value
	 * triggers the tab rebuild.
	 */
	private int lastOrientation;

	/**
	 * Builds a fresh WebFragment pointed at the tab's URL on every call and stores it in the
	 * field, so the field only refers to the most recently built web fragment.
	 */
	public Fragment getWebFragment(ExtraTab extra_tab){
		webFragment = new WebFragment();
		((WebFragment)webFragment).setUrl(extra_tab.getUrl());
		((WebFragment)webFragment).goToUrl();

		haveToRefresh = true;
		return webFragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundl = true;
		super.onSaveInstanceState(bundle);
		// Both the index and the tag are saved, but onCreate restores only the index, defaulting
		// to the newsstand ordinal 0.
		bundle.putInt(TAB_SELECTED_IDX, getSupportActionBar().getSelectedNavigationIndex());

		Tab t = getSupportActionBar().getSelectedTab();
		// getSelectedTab can return null, so the tag is only saved when a tab is selected.
		if (t != null) {
			bundle.putString(TAB_SELECTED_TAG, t.getTag().toString());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		bundl = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		haveToRefresh = false;
		super.onConfigurationChanged(newConfig);

		// Only a real orientation change rebuilds the tabs; other configuration changes just
		// update lastOrientation below.
		if (lastOrientation != newConfig.orientation && getSupportActionBar() != null) {
			DLog.d(TAG, "Ripopolo l'action bar");
			haveToRefresh = false;

			// Captured before the rebuild because removeAllTabs drops the selection; for example,
			// index 2 (the first web tab when the library is shown) is reselected after the tabs
			// are re-added in the same order.
			final int seletedIndex = getSupportActionBar().getSelectedNavigationIndex();
			WeakHandler h = new WeakHandler();
			// Deferred through a handler post, so the rebuild runs after this callback has
			// returned.
			h.post(new Runnable() {
				@Override
				public void run() {
					// Rebuilds only when the reader was open, resetting that flag so it triggers
					// once, or when no saved state is pending.
					if (ReaderActivity.OPENED || !bundl) {
						ReaderActivity.OPENED = false;
						// If removing the tabs throws, nothing is re-added, so the old tabs are
						// not duplicated.
						if (clearActionBar()) {
							// customizeActionBar installs placeholder listeners, so
							// setupActionBarTabsListener must run after it to route tab selection
							// back to this activity.
							customizeActionBar();
							setupActionBarTabsListener();
							haveToRefresh = false;
							disableCollapsibleTabs();

							haveToRefresh = false;
							DLog.d("valore: ", "val: " + seletedIndex);

							// Reselection can fail, for example if the old index is beyond the new
							// tab count; the exception is swallowed and the selection made by
							// addTab stays.
							try {
								getSupportActionBar().setSelectedNavigationItem(seletedIndex);
							} catch (Exception e) {
							}
							disableCollapsibleTabs();

						}
					}
				}
			});
		}

		lastOrientation = newConfig.orientation;
	}

	/**
	 * Uses reflection on the support action bar's private mTabScrollView field to call
	 * setAllowCollapse(false) on it, so the tab strip is not collapsed. Any reflection failure is
	 * only logged.
	 */
	private void disableCollapsibleTabs() {
		try {
			Field actionViewField = getSupportActionBar().getClass().getDeclaredField("mTabScrollView");
			actionViewField.setAccessible(true);
			Object mTabScrollView = actionViewField.get(getSupportActionBar());
			Method setAllowCollapse = mTabScrollView.getClass().getDeclaredMethod("setAllowCollapse", boolean.class);
			setAllowCollapse.setAccessible(true);
			setAllowCollapse.invoke(mTabScrollView, false);
		} catch (Exception e) {
			DLog.e("HACK", "Error while disabling actionbar collapsible tabs");
		}
	}

	/**
	 * Removes all tabs and forgets the web tabs together; returns false if removal throws so the
	 * caller skips re-adding tabs.
	 */
	private boolean clearActionBar() {
		try {
			getSupportActionBar().removeAllTabs();
			webTabs.clear();
		} catch (Exception ignored) {
			DLog.e(TAG, "action bar issue: " + ignored.getMessage());
			return false;
		}
		return true;
	}

	public String get_play_url() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPref.getString(KEY_PLAY_URL, "");
	}

	/**
	 * Only when no link is stored is the store-page URL, built from the package name, sent to the
	 * web service for shortening; once a link is stored, later launches skip the request.
	 */
	public void calculate_play_url(){
		String lastUrl = get_play_url();
		if (lastUrl.isEmpty() ) {
			String url_long = "https://play.google.com/store/apps/details?id=" + getPackageName();
			Shared.getWebServices(this).shortUrl(url_long, this);
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called ahead of super.onCreate, so the shared newsstand is obtained before any saved
		// fragments are restored.
		Shared.getNewsstand(this);

		DLog.d(TAG, "onCreate()");
		// Cleared in onResume only when no reader instance is waiting to be brought to the front.
		from_on_create = true;

		// On API levels above Gingerbread the thread policy is replaced with one that permits
		// every operation on this thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		if (savedInstanceState != null) {
			Log.d(TAG, "======================================= ACTIVITY RESTORING =======================================");
			Log.d(TAG, savedInstanceState.toString());

		} else {
			Log.d(TAG, "======================================= CREATING ACTIVITY =======================================");
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.issues_activity_layout);
		// Registers the app at most until one call succeeds; see appRegistration.
		appRegistration();

		// A null settings manager throws here and is treated as disabled; a missing key yields
		// null, which the equals check below also treats as disabled.
		try {
			sub_enabled = (Boolean) getAppSettingsManager().getPreferenceForKey(
					"ext_subscriptions_enabled");
		} catch (NullPointerException e) {
			sub_enabled = false;
		}

		// Created before the controller; it is started in onResume, stopped in onStop and handed
		// to fragments by getNetworkMonitorObservable.
		networkMonitor = new NetworkUtils.NetworkMonitor(getApplicationContext());

		// Saved subscription credentials are restored and passed to the controller only when
		// subscriptions are enabled.
		if ( Boolean.TRUE.equals(sub_enabled) ) {
			SubscriptionUserCredentials savedCredentials = SubscriptionUserCredentials.restore(this);
			controller = TreeIssuesController.create(this, this, savedCredentials);
		} else {
			controller = TreeIssuesController.create(this, this);
		}

		calculate_play_url();
		forceOrientation();
		// Tabs must exist before the restore branch selects an index and before onStart derives
		// fragment visibility from the selected tab.
		customizeActionBar();

		// don't recreate fragments if we are reconstructing activity
		if (savedInstanceState == null) {
			createUI();

			// Only a fresh start checks the online magazines; a restored activity keeps its
			// restored fragments and skips this check.
			Shared.getNewsstand(this).checkOnlineMagazines();

		} else {
			Log.d(TAG, "Activity Restored:");
			// The activity is being re-created. Use the
			// savedInstanceState
			// Bundle to retrieve the data that was saved in
			// onSaveInstanceState().
			int selectedTabIndex = savedInstanceState.getInt(TAB_SELECTED_IDX, IssuesQuariZaActivityTabs.NEWSSTAND_TAB
					.ordinal());
			// Restores the saved tab by position; tabs are rebuilt in the same order (newsstand,
			// library unless hidden, then web tabs), so the index maps to the same tab only if the
			// settings and assets are unchanged.
			getSupportActionBar().setSelectedNavigationItem(selectedTabIndex);
			getSupportActionBar().getSelectedNavigationIndex();
			debugFramentManager();
		}
	}

	/**
	 * Adds the newsstand and library fragments to the same container, both hidden; onStart's
	 * setupFragmentVisibility then shows the one matching the selected tab. Web fragments are
	 * created later, when a web tab is selected.
	 */
	protected void createUI() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment tree = new TreeNewsstandFragment();
		ft.add(R.id.fragmentContainer, tree, NEWSSTAND_FRAGMENT_TAG);
		ft.hide(tree);

		Fragment library = new LibraryFragment();
		ft.add(R.id.fragmentContainer, library, LIBRARY_FRAGMENT_TAG);
		ft.hide(library);

		ft.commit();
	}
	
	@Override
	protected void onStart() {
		DLog.d(TAG, "onStart");

		disableCollapsibleTabs();
        try{
            // The store may not exist yet; a reinit failure is printed and does not stop onStart.
            Store s = Shared.getNewsstand(this).getStore();
            if(s!=null) {
            	s.reinit();
			}
			else {
				Log.d(TAG, "Newsstand store non initialized yet");
			}
        }
        catch(Exception e){
            e.printStackTrace();
        }

		disableCollapsibleTabs();
		super.onStart();
		// Visibility is applied in a new transaction after super.onStart on each start, so the
		// shown fragment follows the selected tab, including after a restore.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		setupFragmentVisibility(ft);
		ft.commit();

		// Replaces the placeholder listeners set by customizeActionBar; before this runs,
		// selecting a tab changes no fragment.
		setupActionBarTabsListener();
	}

	@Override
	protected void onRestart() {
		DLog.d(TAG, "onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		DLog.d(TAG, "onResume()");
		debugFramentManager();
		// Sets the baseline for the orientation comparison in onConfigurationChanged.
		lastOrientation = getResources().getConfiguration().orientation;

		disableCollapsibleTabs();
		super.onResume();

		disableCollapsibleTabs();

		networkMonitor.startMonitoring(getApplicationContext());

		// recupero in reference della readerActivity
		ReaderActivity ra = QuariZaApplication.getReaderReferenceInstance();
		// If a reader activity is still alive, it is reordered to the front instead of creating a
		// new one, and from_on_create stays set.
		if (ra != null) {
			Intent setIntent = new Intent(this, ReaderActivity.class);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(setIntent);
		} else {
			from_on_create = false;
		}

		// Notifies the model on every resume, so fragments observing it can refresh.
		getTreeModel().notifyChanged();
	}

	@Override
	public void triggerUpdaterDialog() {
		// Runs the update check from a posted runnable instead of inside the caller.
		WeakHandler h = new WeakHandler();
		h.post(new Runnable() {
			@Override
			public void run() {
				getController().handleCheckUpdates();
			}
		});
	}

	@Override
	protected void onPause() {
		disableCollapsibleTabs();
		DLog.d(TAG, "onPause()");
		super.onPause();
		disableCollapsibleTabs();
	}

	@Override
	protected void onStop() {
		DLog.d(TAG, "onStop()");

		networkMonitor.stopMonitoring(getApplicationContext());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		DLog.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.issues_actions, menu);

		// Only the settings item gets this listener; onMenuItemClick opens the preferences screen
		// for any item it receives.
		MenuItem settingsItem = menu.findItem(R.id.settings);
		settingsItem.setVisible(true);
		settingsItem.setOnMenuItemClickListener(this);

		return true;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Intent intent = new Intent(this, QuariZaPreferenceActivity.class);
		startActivity(intent);
		
		return true;   
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
	
		// Back first tries to close an open newsstand folder; if nothing was closed, the task
		// moves to the background instead of finishing the activity. The back key is consumed in
		// either case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean didHandle = handleNavigateBackPressed();
			if (!didHandle) {
				moveTaskToBack(true);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * A missing setting counts as false; the value is cast to Boolean, so a stored value of
	 * another type would throw ClassCastException. The other static setting lookups follow the
	 * same pattern.
	 */
	public static boolean isPrivateAreaEnabled(Activity act) {
		boolean privateAreaEnabled = false;
		Boolean privateAreaEnabledPref = (Boolean) AppSettingsManager.getInstance(
				act).getPreferenceForKey("private_area_enabled");
		if(privateAreaEnabledPref != null) {
			privateAreaEnabled = privateAreaEnabledPref.booleanValue();
		}
		return privateAreaEnabled;
	}

	public static boolean shouldHideLibrary(Activity act) {
		boolean shouldHideLibrary = false;
		Boolean shouldHideLibraryPref = (Boolean) AppSettingsManager.getInstance(
				act).getPreferenceForKey("hide_library");
		if(shouldHideLibraryPref != null) {
			shouldHideLibrary = shouldHideLibraryPref.booleanValue();
		}
		return shouldHideLibrary;
	}
	
	protected void customizeActionBar() {
		// While this placeholder is installed, adding and selecting tabs makes no fragment
		// changes; setupActionBarTabsListener swaps in this activity later.
		TabListener dummyListener = new TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
		};

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The two fixed tabs are created once and reused across rebuilds, which lets
		// handleNavigateBackPressed compare the selected tab with newsstandTab by identity.
		if (newsstandTab == null) {
			newsstandTab = getSupportActionBar().newTab().setText(R.string.newsstand).setIcon(R.drawable.newsstand)
					.setTabListener(dummyListener);
			newsstandTab.setTag(NEWSSTAND_FRAGMENT_TAG);
		}

		if (libraryTab == null) {
			libraryTab = getSupportActionBar().newTab().setText(R.string.library)
			.setIcon(R.drawable.library).setTabListener(dummyListener);
			libraryTab.setTag(LIBRARY_FRAGMENT_TAG);
		}

		PXBFilesystem filesystem = PXBFilesystem.getInstance(this);
		// If at least one magazine is bundled in the assets, the library tab is added as selected,
		// otherwise the newsstand tab is; for example, 0 bundled magazines selects the newsstand.
		boolean magazineBundled = (filesystem.numberOfBundledMagazinesInAssets() > 0);

		getSupportActionBar().addTab(newsstandTab, !magazineBundled);

		if( !shouldHideLibrary(this) ) {
			getSupportActionBar().addTab(libraryTab, magazineBundled);
		}
		// Web tabs always come after the fixed tabs, and the saved tab index depends on this
		// order.
		process_web_views();

		getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	public void setupActionBarTabsListener() {
		ActionBar a = getSupportActionBar();
		int nTabs = a.getTabCount();
		for (int i = 0; i < nTabs; i++) {
			Tab tab = a.getTabAt(i);
			tab.setTabListener(this);
		}
	}

	/**
	 * Scales the image's bitmap to the pattern's pixel size with filtering; both drawables must be
	 * BitmapDrawable instances or the casts throw.
	 */
	private Drawable resizeDrawable(Drawable image, Drawable pattern) {
		image.setFilterBitmap(true);
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		Bitmap b_campione = ((BitmapDrawable) pattern).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, b_campione.getWidth(), b_campione.getHeight(), true);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	/**
	 * Looks up a drawable by name in the application package; Resources.getIdentifier returns 0
	 * when there is no such resource.
	 */
	public int getResId(String variableName, Class<?> c) {

		Resources r = getResources();
		DLog.d(TAG, variableName + " " + getApplication().getPackageName());
		return r.getIdentifier(variableName, "drawable", getApplication().getPackageName());
	}

	/**
	 * Reads the tab definitions from assets; an IOException means no web tabs are added, and the
	 * fixed tabs remain.
	 */
	private void process_web_views() {
		TabsProcessor tabs_processor = new TabsProcessor(this);

		List<ExtraTab> tabs_list;
		try {
			tabs_list = tabs_processor.getExtraTabsFromAssets();
		} catch (IOException e) {
			DLog.d(TAG, "no webview tabs found!");
			return;
		}

		TabListener dummyListener = new TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
		};

		for (ExtraTab item : tabs_list) {
			DLog.d(TAG, item.getTitle());

			// inflater view custom with text and icon web tab.
			MyTabView my_tab_view = (MyTabView) getLayoutInflater().inflate(R.layout.web_tab, null);
			my_tab_view.setTitle(item.getTitle());
			my_tab_view.setIcon(getResId(item.getIcon(), Drawable.class));
			my_tab_view.setSize(item.getSize());
			// The ExtraTab is kept on the custom view because the tab's own tag is overwritten
			// below; onTabSelected reads it back through getCustomView().getTag().
			my_tab_view.setTag(item);

			ActionBar.Tab tab = getSupportActionBar().newTab().setTag(item).setTabListener(dummyListener)
					.setCustomView(my_tab_view);

			// Every web tab shares this tag, so setupFragmentVisibility shows the single web
			// fragment for any of them.
			tab.setTag(WEB_FRAGMENT_TAG);

			webTabs.add(tab);
			getSupportActionBar().addTab(tab, false);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.d(TAG, "onTabReselected");
		debugFramentManager();
		setupFragmentVisibility(ft);
	}

	private void debugFramentManager() {
	}

	/**
	 * Shows the fragment whose tag equals the selected tab's tag and hides the others; tags with
	 * no fragment yet, such as web before any web tab was chosen, are skipped. A tab must be
	 * selected, or getSelectedTab() returns null and the tag lookup throws.
	 */
	protected void setupFragmentVisibility(FragmentTransaction ft) {
		String[] fragmentTags = { NEWSSTAND_FRAGMENT_TAG, LIBRARY_FRAGMENT_TAG, WEB_FRAGMENT_TAG };

		int selectedIdx = getSupportActionBar().getSelectedNavigationIndex();
		String selectedTag = getSupportActionBar().getSelectedTab().getTag().toString();
		for (int i = 0; i < fragmentTags.length; ++i) {
			String tag = fragmentTags[i];
			boolean shouldBeShown = tag.equals(selectedTag);
			Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null) {
				if (shouldBeShown) {
					ft.show(f);
				} else {
					ft.hide(f);
				}
			}
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		debugFramentManager();

		haveToRefresh = true;
		// A web tab gets a new fragment on every selection: any earlier web fragment is removed
		// and a new one, loaded with this tab's URL, is added in the same transaction as the
		// visibility change.
		if (webTabs.contains(tab)) {
			Fragment old = getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG);
			if (old != null) ft.remove(old);
			ft.add(R.id.fragmentContainer, getWebFragment((ExtraTab) tab.getCustomView().getTag()), WEB_FRAGMENT_TAG);
		}
		setupFragmentVisibility(ft);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.d(TAG, "onTabUnselected");
		debugFramentManager();
	}

	/**
	 * Registration status is stored as the string OK; any other value, including the default NOT,
	 * starts a background call. OK is written only when the call returns true, so a failed
	 * registration is tried again on the next create.
	 */
	private void appRegistration() {
		final Context context = getApplicationContext();
		final String bundleID = UtilsApplication.getBundleId(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String app_registration = prefs.getString("app_registration", "NOT");

		if (app_registration.equalsIgnoreCase("NOT")) {
			final Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {

					WebServices ws = Shared.getWebServices(TreeIssuesQuariZaActivity.this);
					return ws.appRegistration(context, bundleID);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result)
						editor.putString("app_registration", "OK").commit();
				}
			};

			task.execute();
		}
	}

	private NetworkMonitor networkMonitor;

	@Override
	public NetworkStatusObservable getNetworkMonitorObservable() {
		return networkMonitor;
	}

	/**
	 * The static accessors accept only this activity class and throw UnsupportedOperationException
	 * for any other activity.
	 */
	public static TreeIssuesState getState(Activity a) {
		if (!(a instanceof TreeIssuesQuariZaActivity)) {
			throw new UnsupportedOperationException();
		}

		TreeIssuesQuariZaActivity pba = (TreeIssuesQuariZaActivity) a;
		return pba.getState();
	}

	public static TreeIssuesController getController(Activity a) {
		if (!(a instanceof TreeIssuesQuariZaActivity)) {
			throw new UnsupportedOperationException();
		}

		TreeIssuesQuariZaActivity pba = (TreeIssuesQuariZaActivity) a;
		return pba.getController();
	}

	@Override
	public TreeIssuesState getState() {
		return getController().getState();
	}

	@Override
	public TreeNewsstandModel getTreeModel() {
		return Shared.getTreeModel(this);
	}

	/**
	 * Walks the tree depth-first from a folder the credentials may access, collecting leaves that
	 * are not folders. Subfolders recurse and check their own access, so a denied subfolder adds
	 * nothing. A null node, a non-folder node or a denied folder gives an empty list.
	 */
	private List<Tree<FileDesc>> searchVisibleNode(Tree<FileDesc> tItem) {
		List<Tree<FileDesc>> result = new ArrayList<Tree<FileDesc>>();

		Credentials credentials = getTreeModel().getCredentials();
		if (tItem != null && tItem.getContent() != null && tItem.getContent().isFolderDesc()
				&& tItem.getContent().isAllowed(credentials)) {
			for (Tree<FileDesc> t : tItem.getChildren()) {
				if (t.isLeaf() && !t.getContent().isFolderDesc()) {
					result.add(t);
				} else if (t.getContent().isFolderDesc()) {
					result.addAll(searchVisibleNode(t));
				}
			}
		}
		return result;
	}

	public List<Magazine> getIssuesForUpdate() {
		return getController().magazineToUpdate();
	}

	/**
	 * Maps the visible tree leaves to magazines by issue ID and drops leaves with no matching
	 * magazine; the order follows the tree walk.
	 */
	public List<Magazine> getAllMagsInNewsstand() {
		Tree<FileDesc> tree = getTreeModel().getTree();
		List<Tree<FileDesc>> result = searchVisibleNode(tree);
		List<Magazine> l = getTreeModel().getData();
		List<Magazine> resultM = new ArrayList<Magazine>();
		Magazine mag;
		for (Tree<FileDesc> m : result) {
			mag = findInMagList(m.getContent().getIssueId(), l);
			if (mag != null) {
				resultM.add(mag);
			}
		}
		return resultM;
	}
	
	/**
	 * Same mapping, but keeps only purchased or free magazines that are not both in the library
	 * database and on the filesystem; the first two library checks only log.
	 */
	public List<Magazine> getVisibleIssuesFromTree() {
		Tree<FileDesc> tree = getTreeModel().getTree();
		List<Tree<FileDesc>> result = searchVisibleNode(tree);
		List<Magazine> l = getTreeModel().getData();
		List<Magazine> resultM = new ArrayList<Magazine>();
		Magazine mag;
		for (Tree<FileDesc> m : result) {
			mag = findInMagList(m.getContent().getIssueId(), l);
			if (mag != null && ( mag.isPurchased() || mag.isFree()) ) {
				
				
				if (Library.getInstance(this).isMagazineInDB(mag)){
					DLog.d("RESMAG solo db", mag.getIssueID());
				}
				if (Library.getInstance(this).isMagazineOnFS(mag)) {
					DLog.d("RESMAG solo fs", mag.getIssueID());
				}
				if (!Library.getInstance(this).isMagazineInDBAndOnFS(mag)) {
					DLog.d("RESMAG non in entrambi", mag.getIssueID());
					resultM.add(mag);
				}
			}
		}
		return resultM;
	}

	/**
	 * Case-insensitive linear search by issue ID; the first match wins, and null is returned when
	 * nothing matches.
	 */
	private Magazine findInMagList(String issueId, List<Magazine> l) {
		for (Magazine magazine : l) {
			if (magazine.getIssueID().equalsIgnoreCase(issueId)) {
				return magazine;
			}
		}
		return null;
	}

	private static final String TAB_SELECTED_IDX = "TreeIssuesQuariZaActivity.TAB_SELECTED_IDX";
	private static final String TAB_SELECTED_TAG = "TreeIssuesQuariZaActivity.TAB_SELECTED_TAG";

	@Override
	public TreeIssuesController getController() {
		return controller;
	}

	/**
	 * Returns null when the newsstand fragment is absent or is not a NavigationDelegate; the two
	 * forwarding methods below would then throw NullPointerException.
	 */
	NavigationDelegate getNavigationDelegate() {
		NavigationDelegate result;
		Fragment f = getSupportFragmentManager().findFragmentByTag(NEWSSTAND_FRAGMENT_TAG);
		if (f instanceof NavigationDelegate) {
			result = (NavigationDelegate) f;
		} else {
			result = null;
		}

		return result;
	}

	@Override
	public void onFolderSelected(String folderId) {
		getNavigationDelegate().onFolderSelected(folderId);
	}

	@Override
	public boolean onFolderClose() {
		return getNavigationDelegate().onFolderClose();
	}

	/**
	 * Only the newsstand tab handles back, by closing a folder; on any other tab this returns
	 * false, so onKeyDown moves the task to the background.
	 */
	public boolean handleNavigateBackPressed() {
		boolean didHandle = false;
		Tab currentTab = getSupportActionBar().getSelectedTab();
		if (currentTab == newsstandTab) {
			didHandle = onFolderClose();
		}
		return didHandle;
	}

	/**
	 * Set through setCredentials and null until then; it is separate from the credentials restored
	 * for the controller in onCreate.
	 */
	private SubscriptionUserCredentials sub_credentials;

	@Override
	public SubscriptionUserCredentials getCredentials() {
		return sub_credentials;
	}

	public static Boolean isSubscriptionEnabled(Activity activity) {
		boolean subscriptionEnabled = false;
		Boolean subscriptionEnabledPref = (Boolean) AppSettingsManager.getInstance(
				activity).getPreferenceForKey("ext_subscriptions_enabled");
		if(subscriptionEnabledPref != null) {
			subscriptionEnabled = subscriptionEnabledPref.booleanValue();
		}
		return subscriptionEnabled;
	}

	/**
	 * True only when the registration form setting is a string starting with http or HTTP; a
	 * missing value, a non-string value or any other string gives false.
	 */
	public static Boolean isSubscriptionRegistrationEnabled(Activity activity) {
		boolean subscriptionRegistrationEnabled = false;
		try {
			String subscriptionEnabledPref = (String) AppSettingsManager.getInstance(
					activity).getPreferenceForKey("ext_subscription_reg_form");
			if(subscriptionEnabledPref != null) {
				if(subscriptionEnabledPref.startsWith("http") || subscriptionEnabledPref.startsWith("HTTP")) {
					subscriptionRegistrationEnabled = true;
				}
				else {
					subscriptionRegistrationEnabled = false;
				}
			}
		} catch (Exception e) { }
		return subscriptionRegistrationEnabled;
	}

	@Override
	public Boolean isSubEnabled() {
		return TreeIssuesQuariZaActivity.isSubscriptionEnabled(this);
	}
	
	@Override
	public void setCredentials(SubscriptionUserCredentials credentials) {
		this.sub_credentials = credentials;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		Dialog dlg = dialog.getDialog();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}
	
    @Override
    public void onDialogLoginPositiveClick(DialogFragment dialog) {        
        Dialog dlg = dialog.getDialog();

        EditText usernameText = (EditText) dlg.findViewById(R.id.username);
        EditText passwordText = (EditText) dlg.findViewById(R.id.password);

        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        // Only when both fields are non-empty is the trimmed username sent with the MD5 hash of
        // the untrimmed password, after which the dialog closes; otherwise the dialog stays open
        // with no message.
        if((username != null) && ! username.isEmpty() && (password != null) && ! password.isEmpty()) {
            controller.handleSubscriptionLoginEntered(username.trim(),
            			StringUtils.MD5Encode(password));

            dialog.dismiss();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput switches the keyboard's current state rather than always hiding it.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
        }
    }
	
    @Override
    public void onDialogLoginNegativeClick(DialogFragment dialog) {        
        dialog.dismiss();
    }

	@Override
	public void onDialogActivationPositiveClick(DialogFragment dialog, Boolean fromLogin) {
		Dialog dlg = dialog.getDialog();
		EditText code_text_edit = (EditText) dlg.findViewById(R.id.code);

		String code;
		// The code is trimmed before the empty check, so whitespace-only input keeps the dialog
		// open; fromLogin is passed on to the controller unchanged.
		code = code_text_edit.getText().toString().trim();
		if((code != null) && ! code.isEmpty()) {
            controller.handleSubscriptionActivationEntered(code, fromLogin);
            
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 

            dialog.dismiss();
		}
	}

	@Override
	public void onDialogActivationNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	public static boolean isDownloadAllEnabled(Activity activity) {
		boolean downloadAllEnabled = false;
		Boolean downloadAllEnabledPref = (Boolean) AppSettingsManager.getInstance(
				activity).getPreferenceForKey("download_all_contents");
		if(downloadAllEnabledPref != null) {
			downloadAllEnabled = downloadAllEnabledPref.booleanValue();
		}
		return downloadAllEnabled;
	}

	@Override
	public void didLoggedIn(String username) {
		// The login is sent to analytics when it is available, with value -1, and always to the
		// event tracker with the app name and username. A JSON error is only logged, and the event
		// is still sent with whichever properties were already set.
		Analytics analytics = QuariZaApplication.teldeViaApplication().getAnalytics();
		if( analytics != null ) {
			analytics.trackEvent("android", "login", username, -1L);
		}
		JSONObject props = new JSONObject();
		try {
			props.put("app", getApplicationContext().getString(R.string.app_name));
			props.put("user", username);
		} catch (JSONException e) {
			DLog.e("APPLICATION", "JSON-ERROR");
		}
		QuariZaApplication.trackMixpanelEvent(getApplicationContext(), "login", props);
	}

	public static boolean isUpgradeAllEnabled(Activity activity) {
		boolean upgradeAllEnabled = false;
		Boolean upgradeAllEnabledPref = (Boolean) AppSettingsManager.getInstance(
				activity).getPreferenceForKey("upgrade_all_contents");
		if(upgradeAllEnabledPref != null) {
			upgradeAllEnabled = upgradeAllEnabledPref.booleanValue();
		}
		return upgradeAllEnabled;
	}

	boolean from_on_create = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }	
}
