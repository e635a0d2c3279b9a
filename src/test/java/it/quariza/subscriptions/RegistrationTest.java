/*
 * Submits the sign-up dialog three times. The first time it is empty and must list every missing
 * field under a titled alert. The second time the e-mail already exists on the server and must be
 * refused. The third time the form is valid and must close with a confirmation. It then logs in as
 * the new account through SubscriptionLoginTest.login and requires the activation-code dialog from
 * SubscriptionActivationTest, because the new subscriber has no subscription yet.
 */
package it.quariza.subscriptions;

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
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up: an empty form lists the missing fields, a taken e-mail is refused, a valid form
 * signs up and the new subscriber, who has no subscription yet, is asked for a code at login.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void theFormIsValidatedThenSignsUp() {
		TreeIssuesQuariZaActivity newsstand = newsstand();
		choose(newsstand, R.id.signin_subscription);
		Dialog form = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.ok).performClick();
		// An empty submit lists each missing field on its own "- " line, in form order.
		assertTrue(alerted("- First name is required\n- Last name is required\n- E-mail is required\n"
				+ "- Password is required\n"));
		assertEquals("Please check these fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		fill(form, R.id.first_name, "Luca");
		fill(form, R.id.last_name, "Galli");
		fill(form, R.id.email, "mario.rossi@example.com");
		fill(form, R.id.password, "segreta");
		form.findViewById(R.id.ok).performClick();
		// Every field is valid, so the refusal can come only from the e-mail already being taken.
		assertTrue(alerted("A user with this e-mail already exists."));

		// Only the e-mail changes; the other fields keep the values already typed into the same
		// form.
		fill(form, R.id.email, "luca.galli@example.com");
		form.findViewById(R.id.ok).performClick();
		assertTrue(alerted("Registration complete. Check your e-mail."));
		// The form closes only on success; it stayed open through both refusals.
		assertFalse(form.isShowing());

		SubscriptionLoginTest.login(newsstand, "luca.galli@example.com", "segreta");
		// activationDialog fails unless a dialog with a code field shows within 5000 ms.
		SubscriptionActivationTest.activationDialog();
	}

	private static void fill(Dialog form, int field, String value) {
		((EditText) form.findViewById(field)).setText(value);
	}
}
