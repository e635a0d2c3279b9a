package com.teldevia.market.google;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quariza.AppHost;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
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

	@Test
	public void unpaidPurchaseLeavesTheIssueLocked() {
		TreeIssuesQuariZaActivity newsstand = numeri2026();
		assertTrue("the store's price", labelled(newsstand, "Lombardia Verde n.2", "€2.99"));

		tapButton(newsstand, "Lombardia Verde n.2");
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
