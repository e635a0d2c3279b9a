package com.teldevia.market.google;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Restoring purchases: once the store holds a purchase of the issue (the test's own
 * call), the menu's restore unlocks it, and its download, carrying the purchase as receipt, is
 * accepted by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void restoreUnlocksABoughtIssueAndItsDownloadCarriesTheReceipt() {
		TreeIssuesQuariZaActivity newsstand = numeri2026();
		assertTrue(labelled(newsstand, "Lombardia Verde n.2", "€2.99"));

		String purchase = AppHost.billing.markBought("lv2026n02");
		choose(newsstand, R.id.restore_purchases);
		assertTrue("unlocked", labelled(newsstand, "Lombardia Verde n.2", "Download"));
		Magazine mag = Shared.getNewsstand(newsstand).magazineWithIssueID("lv2026n02");
		assertEquals(purchase, mag.getReceipt());

		tapButton(newsstand, "Lombardia Verde n.2");
		assertTrue("the server sent the issue", inLibrary(newsstand, "lv2026n02"));
	}
}
