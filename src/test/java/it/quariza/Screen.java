package it.quariza;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a user sees and taps: the action bar's menu, the texts shown, the last alert. */
public class Screen {

	/** Starts the app and opens its Newsstand tab, once the newsstand shows its folders. */
	public static TreeIssuesQuariZaActivity newsstand() {
		TreeIssuesQuariZaActivity newsstand = AppHost.startTo(TreeIssuesQuariZaActivity.class);
		newsstand.getSupportActionBar().getTabAt(0).select();
		assertTrue(waitFor(newsstand, "Numeri 2026", 10000));
		return newsstand;
	}

	/** Taps a visible item of the activity's action bar menu (overflow included). */
	public static void choose(Activity activity, int itemId) {
		Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
		assertTrue("menu item not shown", menu.findItem(itemId).isVisible());
		menu.performIdentifierAction(itemId, 0);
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

	/** The texts of the shown text views under the view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	public static boolean shows(Activity activity, String text) {
		return texts(activity.getWindow().getDecorView()).contains(text);
	}

	public static boolean waitFor(final Activity activity, final String text, long timeoutMillis) {
		return AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(activity, text);
			}
		}, timeoutMillis);
	}

	/** The message of the last alert shown, once one with this message shows. */
	public static boolean alerted(final String message, long timeoutMillis) {
		return AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		}, timeoutMillis);
	}

	public static void pause(long millis) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, millis);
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

	private static void collect(View view, List<String> out) {
		if (view instanceof TextView && view.isShown())
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
