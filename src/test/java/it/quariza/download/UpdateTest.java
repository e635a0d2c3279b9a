package it.quariza.download;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** S5: Update fetches the list again and offers the library issues the server has newer; ticking one downloads it again. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	static String pubdate(TreeIssuesQuariZaActivity a, String issueId) {
		for (Magazine m : Library.getInstance(a).getOwnedMagazines())
			if (m.getIssueID().equals(issueId))
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.getInsertDate());
		return null;
	}

	@Test
	public void offersAndDownloadsNewerIssues() throws Exception {
		final TreeIssuesQuariZaActivity a = newsstand();
		// The server has n.1 of 2026-10-01 and n.2 of 2026-11-02: only n.1's library copy is older.
		addToLibrary(a, "lv2026n01", "Lombardia Verde n.1", "2026-09-15 08:00:00");
		addToLibrary(a, "lv2026n02", "Lombardia Verde n.2", "2026-11-02 08:00:00");
		final List<Magazine> listed = Shared.getNewsstand(a).getOnlineMagazines();
		choose(a, R.id.update);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return Shared.getNewsstand(a).getOnlineMagazines() != listed;
			}
		}));

		final Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.update_all_list);
		assertNotNull("no update dialog", list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Lombardia Verde n.1", ((TextView) row.findViewById(R.id.issue_title_view)).getText().toString());

		// A check box has no click listener of its own: the tap only ticks it.
		row.findViewById(R.id.checkBox).performClick();
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing() && "2026-10-01 08:00:00".equals(pubdate(a, "lv2026n01"));
			}
		}));
		assertTrue(Library.getInstance(a).isMagazineWithCodeInDBAndOnFS("lv2026n01"));
	}
}
