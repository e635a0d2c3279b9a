package it.quariza.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The refused and error paths of S12: a wrong password, an expired subscription that covers
 * nothing and asks for an activation code, a code that does not exist, one already used, and then
 * a good one that covers the issues until the subscriber logs out.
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
		TreeIssuesQuariZaActivity newsstand = Screen.newsstand();
		newsstand.findViewById(R.id.folderButton).performClick();
		assertTrue(Screen.waitFor(newsstand, ISSUE, 5000));

		SubscriptionLoginTest.login(newsstand, "anna.verdi@example.com", "sbagliata");
		assertTrue(Screen.alerted("Wrong username or password.", 5000));

		SubscriptionLoginTest.login(newsstand, "anna.verdi@example.com", "scaduto");
		activate("LV-NESSUNO-2026");
		assertTrue(Screen.alerted("This activation code does not exist.", 5000));
		assertEquals("€2.99", SubscriptionLoginTest.button(newsstand, ISSUE).getText().toString());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activate("LV-USATO-2026");
		assertTrue(Screen.alerted("This activation code is already active.", 5000));

		Screen.choose(newsstand, R.id.activation_subscription);
		activate("LV-ANNO-2026");
		assertTrue(SubscriptionLoginTest.labelled(newsstand, ISSUE, "Free"));

		Screen.choose(newsstand, R.id.logout_subscription);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(SubscriptionLoginTest.labelled(newsstand, ISSUE, "€2.99"));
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
