package it.quariza.download;

import android.app.Dialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Download all fetches, one after the other, every issue the user may have and sees. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAllTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void downloadsEveryIssueTheUserMayHave() {
		final TreeIssuesQuariZaActivity a = newsstand();
		// A code that unlocks all issues: n.1 is free, n.2 unlocked, n.3 unlocked too but in the folder
		// the user may not see.
		assertEquals("Unlocked:\nall issues\n", enterPromoCode(a, "TUTTOVERDE"));

		choose(a, R.id.download_all);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.download_all_list));
		// The dialog closes when all are done.
		final Library library = Library.getInstance(a);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		}));
		assertTrue(library.isMagazineWithCodeInDBAndOnFS("lv2026n01"));
		assertTrue(library.isMagazineWithCodeInDBAndOnFS("lv2026n02"));
		assertFalse(library.isMagazineWithCodeOnFS("lv2026n03"));
	}
}
