/*
 * Checks that a current subscriber's login turns a paid issue's price into Free and that tapping
 * its button puts the issue in the library. login is shared with the activation and registration
 * tests.
 */
package it.quariza.subscriptions;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Subscriber login: a current subscription makes the paid issues it covers free, and
 * their download, which the server grants only to a covering subscription's token, succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionLoginTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void aCurrentSubscriptionCoversThePaidIssues() {
		TreeIssuesQuariZaActivity newsstand = numeri2026();
		// The price is asserted before login, so the later Free label can only come from the
		// subscription.
		assertEquals("€2.99", button(cell(newsstand, "Lombardia Verde n.2")));

		login(newsstand, "mario.rossi@example.com", "abbonato");
		assertTrue(alerted("You are logged in."));
		assertTrue(labelled(newsstand, "Lombardia Verde n.2", "Free"));

		tapButton(newsstand, "Lombardia Verde n.2");
		// The issue is found by its id, lv2026n02, not by its title.
		assertTrue(inLibrary(newsstand, "lv2026n02"));
	}

	/**
	 * Opens the subscriber login, fills the latest Dialog's username and password and presses ok.
	 * It asserts nothing, so each caller checks the outcome itself.
	 */
	static void login(TreeIssuesQuariZaActivity newsstand, String email, String password) {
		choose(newsstand, R.id.login_subscription);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.ok).performClick();
	}
}
