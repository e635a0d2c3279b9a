package it.quariza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.WindowManager;

import it.quariza.library.LibraryFragment;
import it.quariza.newsstand.NewsstandFragment;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.services.WebServices;
import it.quariza.utils.UtilsApplication;

/**
 * Main screen with Newsstand and Library tabs. Each tab's fragment is created once and reused.
 */
public class IssuesQuariZaActivity extends BaseQuariZaActivity implements ActionBar.TabListener {

	/**
	 * Tabs of the application
	 */
	public enum IssuesQuariZaActivityTabs {
		/**
		 * Newsstand is the first tab, the default one
		 */
		NEWSSTAND_TAB,
		/**
		 * Library is the second tab
		 */
		LIBRARY_TAB,
		/**
		 * A dummy tab, for instance for error rappresentation
		 */
		INVALID_TAB
	}

	/**
	 * The {@link it.quariza.newsstand.NewsstandFragment} object
	 */
	IssuesFragment newsstandFragment;

	/**
	 * The {@link it.quariza.library.LibraryFragment} object
	 */
	IssuesFragment libraryFragment;

	/**
	 * Tag to search for the NEWSSTAND fragment
	 */
	private static final String NEWSSTAND_FRAGMENT_TAG = "newsstand_fragment";

	/**
	 * Tag to search for the LIBRARY fragment
	 */
	private static final String LIBRARY_FRAGMENT_TAG = "library_fragment";

	/**
	 * The Newsstand tab in the tab bar
	 */
	ActionBar.Tab newsstandTab;

	/**
	 * The Library tab in the tab bar
	 */
	ActionBar.Tab libraryTab;

	/**
	 * Reference to the Shared Prefernece Manager
	 */
	AppSettingsManager sManager;

	/**
	 * Check if it is necessary to disable the lock of the screen
	 */
	private void screen_idle() {
		Object screen_can_idle_obj = sManager.getPreferenceForKey(AppSettingsManager.SCREEN_CAN_IDLE);
		if ((screen_can_idle_obj != null) && (screen_can_idle_obj instanceof Boolean)) {
			boolean screen_can_idle = (Boolean) screen_can_idle_obj;
			if (screen_can_idle == false) {
				// Only an explicit false keeps the screen on; a missing or non-Boolean preference
				// leaves the default.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sManager = AppSettingsManager.getInstance(this);
		screen_idle();
		setContentView(R.layout.issues_activity_layout);
		customizeActionBar();
		appRegistration();
		Shared.getNewsstand(this).checkOnlineMagazines();
	}

	/**
	 * Customize the ActionBar: add the Newsstand and Library tabs and hide the logo and
	 * the title
	 */
	private void customizeActionBar() {
		ActionBar bar = getSupportActionBar();

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		newsstandTab = bar.newTab().setText(R.string.newsstand)
				.setIcon(R.drawable.newsstand).setTabListener(this);
		libraryTab = bar.newTab().setText(R.string.library)
				.setIcon(R.drawable.library).setTabListener(this);
		// with bundled magazines the library tab is selected, otherwise the newsstand one
		boolean singleTab = PXBFilesystem.getInstance(this)
				.numberOfBundledMagazinesInAssets() > 0;
		// The second argument marks the initially selected tab, and exactly one of the two is
		// true. Adding a selected tab triggers onTabSelected, which adds its fragment.
		bar.addTab(newsstandTab, singleTab ? false : true);
		bar.addTab(libraryTab, singleTab ? true : false);
		// The mask clears both the logo and title flags and leaves the other display options
		// unchanged.
		bar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselecting a tab does nothing.
		if (tab.equals(newsstandTab)) {
		}
		else if (tab.equals(libraryTab)) {
		}

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.equals(newsstandTab)) {
			// Unselecting a tab removes its fragment from the container, so every selection adds
			// the same instance back under its tag, unless a restored one is still in place.
			if (newsstandFragment == null) {
				newsstandFragment = (IssuesFragment) getSupportFragmentManager().findFragmentByTag(NEWSSTAND_FRAGMENT_TAG);
			}
			if (newsstandFragment == null) {
				newsstandFragment = new NewsstandFragment();
			}
			if (!newsstandFragment.isAdded()) {
				ft.add(R.id.fragmentContainer, newsstandFragment, NEWSSTAND_FRAGMENT_TAG);
			}
		}
		else if (tab.equals(libraryTab)) {
			if (libraryFragment == null) {
				libraryFragment = (IssuesFragment) getSupportFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);
			}
			if (libraryFragment == null) {
				libraryFragment = new LibraryFragment();
			}
			if (!libraryFragment.isAdded()) {
				ft.add(R.id.fragmentContainer, libraryFragment, LIBRARY_FRAGMENT_TAG);
			}
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.equals(newsstandTab)) {
			ft.remove(newsstandFragment);
		}
		else if (tab.equals(libraryTab)) {
			ft.remove(libraryFragment);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final boolean handled;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back sends the task to the background instead of finishing the activity, so the tabs
			// and fragments survive.
			this.moveTaskToBack(true);
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * It performs a registration of the app at QuariZa server.
	 */
	private void appRegistration() {
		final Context context = getApplicationContext();
		final String bundleID = UtilsApplication.getBundleId(context);
		// Registration is retried on every launch until it succeeds. Any stored value other than
		// "NOT" (case-insensitive) skips it.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getString("app_registration", "NOT").equalsIgnoreCase("NOT")) {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			AsyncTask<Void, Void, Boolean> registrationTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					WebServices ws = Shared.getWebServices(IssuesQuariZaActivity.this);
					return ws.appRegistration(context, bundleID);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Runs on the main thread. The flag is written only when the server call
					// returned true, so a failure triggers another attempt on the next launch.
					if (result) {
						editor.putString("app_registration", "OK").commit();
					}
				}
			};
			registrationTask.execute();
		}
	}

}
