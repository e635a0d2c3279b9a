package it.quariza;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import it.quariza.preferences.AppSettingsManager;

/**
 * Base class for the shelf fragments. Subclasses supply the adapter and the shelf background. The
 * adapter is created once and re-attached whenever the view is recreated.
 */
public abstract class IssuesFragment extends Fragment {
	private IssuesAdapter mAdapter;

	/**
	 * @return the default separator color for newstand and library
	 */
	static public int defaultSeparatorColor(Context ctx) {
		float[] hsv = new float[3];
		int color_int;
		String color = (String) AppSettingsManager.getInstance(ctx).getPreferenceForKey(
				"newsstand_background_color");
		// A malformed color string falls back to the int color stored under the same key.
		try {
			/*
			 * try to parse a color string it the provided format, for example "#2E3B59"
			 */
			color_int = Color.parseColor(color);
		}
		catch (Exception e) {
			/*
			 * As a fallback, try to read the color as an int
			 */
			color_int = AppSettingsManager.getInstance(ctx).getColorForKey(
					"newsstand_background_color");
		}
		Color.colorToHSV(color_int, hsv);
		// Brightens the color by raising the HSV value by 0.1. For example, #2E3B59 has a value of
		// 89/255, about 0.35, which becomes about 0.45.
		hsv[2] += 0.1f;
		return Color.HSVToColor(hsv);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Creates the appropriate adapter for the giving fragment (for example,
	 * {@link NewsstandAdapter} for {@link NewsstandFragment}. It should read the status
	 * related to the type of the fragment, and return an adapter already initialized and
	 * ready to be used.
	 * 
	 * @param activity
	 * @param actionBar
	 * @return
	 */
	protected abstract IssuesAdapter createAdapter(Activity activity, ActionBar actionBar);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reusing an existing adapter keeps its state across view recreation.
		if (mAdapter == null) {
			mAdapter = createAdapter(getActivity(),
					((AppCompatActivity) getActivity()).getSupportActionBar());
		}
		// Must run after onCreateView, because getGridView looks the grid up in the fragment's
		// view.
		getGridView().setAdapter(mAdapter);
		setShelfBackground();
	}

	/**
	 * Change the background, in particular the top portion of the shelf, with the
	 * selected color
	 */
	abstract protected void setShelfBackground();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-run on every configuration change, so implementations must be safe to call
		// repeatedly.
		setShelfBackground();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.issue_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Return the adapter linked to the present view
	 * 
	 * @return the adapter linked to the present view
	 */
	protected IssuesAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// findItem returns null for a missing item, so the menu must already contain update,
		// edit_menu and restore_purchases.
		MenuItem menuItem = menu.findItem(R.id.update);
		menuItem.setVisible(false);

		MenuItem mi = menu.findItem(R.id.edit_menu);
		mi.setVisible(false);

		MenuItem miRestore = menu.findItem(R.id.restore_purchases);
		miRestore.setVisible(false);
	}

	/**
	 * @return the grid oon wich the view is placed
	 */
	protected GridView getGridView() {
		// Valid only while the fragment has a view; getView() is null outside that window.
		return (GridView) getView().findViewById(R.id.issuesGrid);
	}

	/**
	 * Returns if the current adapter can start a download process (for example:
	 * downloading) or now. The static instance {@link IssuesDownloadNotifier} is used for
	 * the purpose.
	 * 
	 * @return {@code true} if a new download is possible, {@code false} otherwise
	 */
	protected boolean canDownload() {
		// Goes through the shared notifier, so newsstand and library give the same answer.
		return IssuesDownloadNotifier.getInstance(QuariZaApplication.teldeViaApplication())
				.canDownload();
	}

	/**
	 * Calls {@link IssuesDownloadNotifier#setStatus(boolean, String)}, which sets the
	 * downlaoding status.
	 * 
	 * @param isDownloading
	 *          {@code true} if an issue is downloading, {@code false} otherwise
	 */
	protected void setDownloadStatus(boolean isDownloading, String issueID) {
		IssuesDownloadNotifier.getInstance(QuariZaApplication.teldeViaApplication())
				.setStatus(isDownloading, issueID);
	}
}
