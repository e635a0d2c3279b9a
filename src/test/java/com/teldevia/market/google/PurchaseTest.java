package com.teldevia.market.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying an issue from the app's start, in its folder: the paid issue's button shows the
 * store's price; tapping it opens the store's purchase flow. Left unpaid, or answered with a
 * signature that is not the store's, the issue stays locked; once the user pays, its cell turns to
 * Download and the server sends it. (One app start a test class: the app keeps its state in statics.)
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void onlyAPaidPurchaseUnlocksTheIssueInItsFolder() {
		TreeIssuesQuariZaActivity newsstand = numeri2026();
		assertTrue("the store's price", labelled(newsstand, "Lombardia Verde n.2", "€2.99"));
		Magazine mag = Shared.getNewsstand(newsstand).magazineWithIssueID("lv2026n02");

		tapButton(newsstand, "Lombardia Verde n.2");
		Activity purchase = AppHost.next(5000);
		assertTrue(purchase instanceof GoogleV3Activity);
		assertNull(AppHost.nextIntent(2000)); // the store's purchase screen answers "user cancelled"
		assertTrue(purchase.isFinishing());
		assertFalse(mag.isPurchased());

		tapButton(newsstand, "Lombardia Verde n.2");
		purchase = AppHost.next(5000); // (its purchase screen stays unanswered)
		shadowOf(purchase).callOnActivityResult(GoogleV3Activity.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"lv2026n02\",\"purchaseState\":0}")
				.putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk"));
		assertFalse("a forged purchase unlocks nothing", mag.isPurchased());
		assertNull(mag.getReceipt());
		assertNull("no purchased-issue alert", alert());
		assertEquals("€2.99", button(cell(newsstand, "Lombardia Verde n.2")));
		assertFalse(Library.getInstance(newsstand).isMagazineInDB(mag));

		tapButton(newsstand, "Lombardia Verde n.2");
		assertTrue(AppHost.next(5000) instanceof GoogleV3Activity);
		String paid = AppHost.billing.markBought("lv2026n02"); // the user pays on the store's purchase screen
		assertNull(AppHost.nextIntent(2000));
		assertTrue("the open folder's cell", labelled(newsstand, "Lombardia Verde n.2", "Download"));
		assertEquals(paid, mag.getReceipt());
		int alerts = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			alerts += d instanceof AlertDialog ? 1 : 0;
		assertEquals("one purchased-issue alert", 1, alerts);

		tapButton(newsstand, "Lombardia Verde n.2");
		assertTrue("the server sent the issue", inLibrary(newsstand, "lv2026n02"));
	}
}
