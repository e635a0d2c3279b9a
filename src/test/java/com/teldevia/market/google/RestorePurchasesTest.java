package com.teldevia.market.google;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.NewsstandScreen;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static com.teldevia.market.google.PurchaseTest.labelled;
import static it.quariza.treenewsstand.NewsstandScreen.cell;
import static it.quariza.treenewsstand.NewsstandScreen.tap;
import static it.quariza.treenewsstand.NewsstandScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Restoring purchases (job S13): once the store holds a purchase of the issue (the test's own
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
		TreeIssuesQuariZaActivity newsstand = PurchaseTest.numeri2026();
		assertTrue(until(labelled(newsstand, "Lombardia Verde n.2", "€2.99")));

		String purchase = AppHost.billing.markBought("lv2026n02");
		NewsstandScreen.menu(newsstand, R.id.restore_purchases);
		assertTrue("unlocked", until(labelled(newsstand, "Lombardia Verde n.2", "Download")));
		final Magazine mag = Shared.getNewsstand(newsstand).magazineWithIssueID("lv2026n02");
		assertEquals(purchase, mag.getReceipt());

		tap(cell(newsstand, "Lombardia Verde n.2").findViewById(R.id.firstButton));
		final Library library = Library.getInstance(newsstand);
		assertTrue("the server sent the issue", until(new Callable<Boolean>() {
			public Boolean call() {
				return library.isMagazineInDBAndOnFS(mag);
			}
		}));
	}
}
