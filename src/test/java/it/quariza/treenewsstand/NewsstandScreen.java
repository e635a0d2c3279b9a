package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeNewsstandFragment.PageNewsstandFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What a user sees and taps on the newsstand screen, for the newsstand and library tests. */
public class NewsstandScreen {

	/** Starts the app and waits on the newsstand tab until the server's folder shows. */
	public static TreeIssuesQuariZaActivity start() {
		TreeIssuesQuariZaActivity a = AppHost.startTo(TreeIssuesQuariZaActivity.class);
		tab(a, TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG);
		cell(a, "Numeri 2026");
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
			TreeNewsstandFragment tree = (TreeNewsstandFragment) f;
			String folder = tree.pageAdapter.getIdNavigationList().getLast();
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

	/** Taps a view that has a click listener. */
	public static void tap(View v) {
		assertTrue(v.performClick());
		AppHost.idle();
	}

	/** Taps the options menu item, as the action bar does: the app builds and prepares its menu, then the item runs. */
	public static void menu(final Activity a, int id) {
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
		MenuItem item = menu.findItem(id);
		assertTrue("menu item not shown", item.isVisible() && item.isEnabled());
		assertTrue(menu.performIdentifierAction(id, 0));
		AppHost.idle();
	}

	/** The message of the dialog shown last. */
	public static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing())
			return null;
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		tap(d.getButton(which));
	}

	public static boolean until(Callable<Boolean> condition) {
		return AppHost.waitFor(condition, 20000);
	}

	/** The main colour of an image's top-left corner ("red", "green" or "blue"), or null when it shows none. */
	public static String tint(ImageView v) {
		if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap() == null)
			return null;
		int p = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(2, 2);
		int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
		return r > g && r > b ? "red" : g > r && g > b ? "green" : b > r && b > g ? "blue" : "grey";
	}

	/** Puts the server's package of an issue in the library, as a download does, with the given publication date. */
	public static void addToLibrary(Activity a, String issueId, String title, String pubdate) throws Exception {
		final Magazine mag = new Magazine();
		mag.setIssueID(issueId);
		mag.setTitle(title);
		mag.setPubDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pubdate));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File f : new File("stubs/server/data/issues/" + issueId + "/package").listFiles()) {
			zip.putNextEntry(new ZipEntry(f.getName()));
			zip.write(Files.readAllBytes(f.toPath()));
		}
		zip.close();
		final Library library = Library.getInstance(a);
		library.extractAndInsertMagazine(mag, new ByteArrayInputStream(bytes.toByteArray()), null);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return library.isMagazineInDBAndOnFS(mag);
			}
		}));
	}
}
