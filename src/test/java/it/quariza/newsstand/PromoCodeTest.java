package it.quariza.newsstand;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.Shared;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A promo code entered from the menu is checked with the server; a valid one unlocks its issues, an unknown one shows the error. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void unlocksTheIssuesOfAValidCodeOnly() {
		TreeIssuesQuariZaActivity a = numeri2026();
		assertEquals("€2.99", button(cell(a, "Lombardia Verde n.2")));

		// An unknown code shows the error and unlocks nothing.
		assertEquals("This promo code is not valid.", enterPromoCode(a, "NOPE"));
		assertFalse(Shared.getNewsstand(a).magazineWithIssueID("lv2026n02").isFree());

		// A valid code names its issue, which can then be downloaded free.
		assertEquals("Unlocked:\nLombardia Verde n.2\n", enterPromoCode(a, "VERDE2"));
		assertTrue(labelled(a, "Lombardia Verde n.2", "Free"));
	}
}
