package it.quariza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.TreeNewsstandFragment;
import it.quariza.treenewsstand.TreeNewsstandFragment.PageAdapter;
import it.quariza.treenewsstand.TreeNewsstandFragment.PageNewsstandFragment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What a user sees and taps: the newsstand's tabs and cells, the options menu, settings rows, the texts shown, the last alert. */
public class Screen {

	/** Starts the app and waits on the newsstand tab until the server's folder shows. */
	public static TreeIssuesQuariZaActivity newsstand() {
		TreeIssuesQuariZaActivity a = AppHost.startTo(TreeIssuesQuariZaActivity.class);
		tab(a, TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG);
		cell(a, "Numeri 2026");
		return a;
	}

	/** Starts the app and opens the newsstand's folder "Numeri 2026" (issues n.1 free, n.2 paid), once its issues show. */
	public static TreeIssuesQuariZaActivity numeri2026() {
		TreeIssuesQuariZaActivity a = newsstand();
		tap(cell(a, "Numeri 2026").findViewById(R.id.folderButton));
		cell(a, "Lombardia Verde n.2");
		return a;
	}

	/** Taps the tab with the given tag. */
	public static void tab(TreeIssuesQuariZaActivity a, String tag) {
		ActionBar bar = a.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if (tag.equals(bar.getTabAt(i).getTag()))
				bar.selectTab(bar.getTabAt(i));
		AppHost.idle();
	}

	/** The grid on screen: the library's, or the newsstand's page of the open folder. */
	public static GridView grid(TreeIssuesQuariZaActivity a) {
		String tag = String.valueOf(a.getSupportActionBar().getSelectedTab().getTag());
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		if (f instanceof TreeNewsstandFragment) {
			PageAdapter pages = (PageAdapter) ((ViewPager) f.getView().findViewById(R.id.pager)).getAdapter();
			String folder = pages.getIdNavigationList().getLast();
			Fragment tree = f;
			f = null;
			for (Fragment page : tree.getChildFragmentManager().getFragments())
				if (page instanceof PageNewsstandFragment && folder.equals(((PageNewsstandFragment) page).getCurrentFolderId()) && page.getView() != null)
					f = page;
		}
		return f == null ? null : (GridView) f.getView().findViewById(R.id.issuesGrid);
	}

	/** The cell of the shown grid whose title reads so, or null. */
	public static View find(TreeIssuesQuariZaActivity a, String title) {
		GridView grid = grid(a);
		if (grid == null)
			return null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			TextView t = (TextView) cell.findViewById(R.id.titleTextView);
			if (t != null && title.equals(t.getText().toString()))
				return cell;
		}
		return null;
	}

	/** Waits for the cell with this title to show and returns it. */
	public static View cell(final TreeIssuesQuariZaActivity a, final String title) {
		final View[] found = new View[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = find(a, title);
				return found[0] != null;
			}
		}, 15000);
		assertNotNull("no cell '" + title + "' shown", found[0]);
		return found[0];
	}

	/** The label of a cell's first button (Read, Free, Download or a price). */
	public static String button(View cell) {
		return ((Button) cell.findViewById(R.id.firstButton)).getText().toString();
	}

	/** Taps the first button of the issue's cell, once it shows. */
	public static void tapButton(TreeIssuesQuariZaActivity a, String title) {
		tap(cell(a, title).findViewById(R.id.firstButton));
	}

	/** Waits until the issue's cell shows this label on its button. */
	public static boolean labelled(final TreeIssuesQuariZaActivity a, final String title, final String label) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				View cell = find(a, title);
				return cell != null && label.equals(button(cell));
			}
		});
	}

	/** Waits until the issue is in the library: in its database and its files on disk. */
	public static boolean inLibrary(final Activity a, final String issueId) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return Library.getInstance(a).isMagazineWithCodeInDBAndOnFS(issueId);
			}
		});
	}

	/** Taps a view that has a click listener. */
	public static void tap(View v) {
		assertTrue(v.performClick());
		AppHost.idle();
	}

	/** Taps the options menu item, as the action bar does: the app builds and prepares its menu, then the item runs. */
	public static void choose(final Activity a, int itemId) {
		MenuBuilder menu = new MenuBuilder(a);
		menu.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue("menu item not shown", item.isVisible() && item.isEnabled());
		assertTrue(menu.performIdentifierAction(itemId, 0));
		AppHost.idle();
	}

	/** Taps the preference with this title on a settings screen, as a tap on its row does. */
	public static void tapPreference(Activity settings, String title) {
		ListView list = (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content).getView()
				.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				AppHost.idle();
				return;
			}
		}
		fail("no preference " + title);
	}

	/** The message of the dialog shown last, when it is a showing alert. */
	public static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing())
			return null;
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Waits until the dialog shown last is an alert with this message. */
	public static boolean alerted(final String message) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(alert());
			}
		});
	}

	/** Enters the code in the menu's promo code dialog, waits for the answer's alert, dismisses it and returns its message. */
	public static String enterPromoCode(TreeIssuesQuariZaActivity a, String code) {
		choose(a, R.id.use_promocode);
		final Dialog entry = ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.promocode_edit)).setText(code);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != entry && alert() != null;
			}
		}));
		String message = alert();
		press(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		tap(d.getButton(which));
	}

	/** Runs the app until the condition holds, for 20 seconds at the most. */
	public static boolean until(Callable<Boolean> condition) {
		return AppHost.waitFor(condition, 20000);
	}

	/** Lets the app run for a while. */
	public static void pause(long millis) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, millis);
	}

	/** Whether a shown text view of the activity reads so. */
	public static boolean shows(Activity activity, String text) {
		return text(activity, text) != null;
	}

	/** The shown text view with this text, or null. */
	public static TextView text(Activity activity, String text) {
		return text(activity.getWindow().getDecorView(), text);
	}

	private static TextView text(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = text(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first view of this type in the view's tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The main colour of an image's top-left corner ("red", "green" or "blue"), or null when it shows none. */
	public static String tint(ImageView v) {
		if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap() == null)
			return null;
		int p = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(2, 2);
		int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
		return r > g && r > b ? "red" : g > r && g > b ? "green" : b > r && b > g ? "blue" : "grey";
	}
}
