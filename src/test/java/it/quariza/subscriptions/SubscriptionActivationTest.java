package it.quariza.subscriptions;

import android.app.AlertDialog;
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

import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The refused and error paths of subscriber login: a wrong password, an expired subscription that covers
 * nothing and asks for an activation code, a code that does not exist, one already used, a server
 * error, and then a good one that covers the issues until the subscriber logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivationTest {

	static final String ISSUE = "Lombardia Verde n.2";

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void anExpiredSubscriberActivatesACode() {
		TreeIssuesQuariZaActivity newsstand = numeri2026();

		SubscriptionLoginTest.login(newsstand, "anna.verdi@example.com", "sbagliata");
		assertTrue(alerted("Wrong username or password."));

		SubscriptionLoginTest.login(newsstand, "anna.verdi@example.com", "scaduto");
		activate("LV-NESSUNO-2026");
		assertTrue(alerted("This activation code does not exist."));
		assertEquals("€2.99", button(cell(newsstand, ISSUE)));

		press(AlertDialog.BUTTON_POSITIVE);
		activate("LV-USATO-2026");
		assertTrue(alerted("This activation code is already active."));

		// The server failing the activation (an error status) is a connection error: nothing is unlocked.
		choose(newsstand, R.id.activation_subscription);
		activate("LV-GUASTO-2026");
		assertTrue(alerted("Connection error. Please try again."));
		assertEquals("€2.99", button(cell(newsstand, ISSUE)));

		choose(newsstand, R.id.activation_subscription);
		activate("LV-ANNO-2026");
		assertTrue(labelled(newsstand, ISSUE, "Free"));

		choose(newsstand, R.id.logout_subscription);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(labelled(newsstand, ISSUE, "€2.99"));
	}

	/** Enters the code in the activation dialog, once it shows. */
	static void activate(String code) {
		Dialog dialog = activationDialog();
		((EditText) dialog.findViewById(R.id.code)).setText(code);
		dialog.findViewById(R.id.ok).performClick();
	}

	static Dialog activationDialog() {
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.code) != null;
			}
		}, 5000));
		return ShadowDialog.getLatestDialog();
	}
}
