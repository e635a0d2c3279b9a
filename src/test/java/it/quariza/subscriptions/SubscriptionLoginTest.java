package it.quariza.subscriptions;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Subscriber login (job S12): a current subscription makes the paid issues it covers free, and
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
		final TreeIssuesQuariZaActivity newsstand = Screen.newsstand();
		newsstand.findViewById(R.id.folderButton).performClick();
		assertTrue(Screen.waitFor(newsstand, "Lombardia Verde n.2", 5000));
		assertEquals("€2.99", button(newsstand, "Lombardia Verde n.2").getText().toString());

		login(newsstand, "mario.rossi@example.com", "abbonato");
		assertTrue(Screen.alerted("You are logged in.", 5000));
		assertTrue(labelled(newsstand, "Lombardia Verde n.2", "Free"));

		button(newsstand, "Lombardia Verde n.2").performClick();
		final Magazine issue = new Magazine();
		issue.setIssueID("lv2026n02");
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Library.getInstance(newsstand).isMagazineInDBAndOnFS(issue);
			}
		}, 15000));
	}

	static void login(TreeIssuesQuariZaActivity newsstand, String email, String password) {
		Screen.choose(newsstand, R.id.login_subscription);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.ok).performClick();
	}

	/** Waits until the issue's first button shows this label. */
	static boolean labelled(final TreeIssuesQuariZaActivity newsstand, final String title, final String label) {
		return AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView button = button(newsstand, title);
				return button != null && button.getText().toString().equals(label);
			}
		}, 5000);
	}

	/** The first button of the issue block with this title, as shown. */
	static TextView button(TreeIssuesQuariZaActivity newsstand, String title) {
		TextView text = Screen.text(newsstand, title);
		return text == null ? null : (TextView) ((View) text.getParent()).findViewById(R.id.firstButton);
	}
}
