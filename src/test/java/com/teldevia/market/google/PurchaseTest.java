package com.teldevia.market.google;

import android.app.Activity;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.NewsstandScreen;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static it.quariza.treenewsstand.NewsstandScreen.button;
import static it.quariza.treenewsstand.NewsstandScreen.cell;
import static it.quariza.treenewsstand.NewsstandScreen.tap;
import static it.quariza.treenewsstand.NewsstandScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Buying an issue (job S13) from the app's start: the paid issue's button shows the store's price;
 * tapping it opens the store's purchase flow, the store answers unpaid, and the issue stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	/** Starts the app and opens the newsstand's folder "Numeri 2026" (issues n.1 free, n.2 paid). */
	public static TreeIssuesQuariZaActivity numeri2026() {
		TreeIssuesQuariZaActivity newsstand = NewsstandScreen.start();
		tap(cell(newsstand, "Numeri 2026").findViewById(R.id.folderButton));
		return newsstand;
	}

	/** Whether the issue's cell shows this label on its button. */
	public static Callable<Boolean> labelled(final TreeIssuesQuariZaActivity a, final String title, final String label) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View cell = NewsstandScreen.find(a, title);
				return cell != null && label.equals(button(cell));
			}
		};
	}

	@Test
	public void unpaidPurchaseLeavesTheIssueLocked() {
		TreeIssuesQuariZaActivity newsstand = numeri2026();
		assertTrue("the store's price", until(labelled(newsstand, "Lombardia Verde n.2", "€2.99")));

		tap(cell(newsstand, "Lombardia Verde n.2").findViewById(R.id.firstButton));
		Activity purchase = AppHost.next(5000);
		assertTrue(purchase instanceof GoogleV3Activity);
		assertNull(AppHost.nextIntent(2000)); // the store's purchase screen answers "user cancelled"
		assertTrue(purchase.isFinishing());

		Magazine mag = Shared.getNewsstand(newsstand).magazineWithIssueID("lv2026n02");
		assertFalse(mag.isPurchased());
		assertNull(mag.getReceipt());
		assertNull("no purchased-issue alert", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("€2.99", button(cell(newsstand, "Lombardia Verde n.2")));
		assertFalse(Library.getInstance(newsstand).isMagazineInDB(mag));
	}
}
