package it.quariza.newsstand;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.library.Library;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
import static it.quariza.services.AnalyticsTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Free on a free issue downloads its package with progress, puts it in the library and opens the reader on it; the download and the page shown are tracked. */
@RunWith(RobolectricTestRunner.class)
public class FreeDownloadTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void downloadsAndOpensAFreeIssue() {
		TreeIssuesQuariZaActivity a = numeri2026();
		View free = cell(a, "Lombardia Verde n.1");
		tap(free.findViewById(R.id.firstButton));

		Intent reader = AppHost.nextIntent(20000);
		assertNotNull("no reader opened", reader);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("lv2026n01", reader.getStringExtra(ReaderActivity.READERACTIVITY_ISSUE_ID_KEY));
		assertEquals("100%", ((TextView) free.findViewById(R.id.progressTextView)).getText().toString());
		assertTrue(Library.getInstance(a).isMagazineWithCodeInDBAndOnFS("lv2026n01"));
		assertEquals("Read", button(cell(a, "Lombardia Verde n.1")));

		// The download is tracked, and so is the page the reader shows.
		assertTrue("download", tracked("&t", "event", "&ec", "android", "&ea", "download_issue", "&el", "Lombardia Verde n.1"));
		AppHost.start(reader);
		assertTrue("page", tracked("&t", "appview", "&cd", "/android/Lombardia Verde/lv2026n01/Copertina"));
	}
}
