/*
 * Walks the newsstand's login menu through a refused account, an accepted one and a logout. After
 * each step it checks the alert text and whether the folder named by FOLDER is shown. The login
 * helper picks the menu item, fills the latest AlertDialog's username and password fields and
 * presses its positive button. The host server is started once for the class before any test.
 */
package it.quariza.security;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The private area: its folder shows only while a user whose permission its ACL holds
 * is logged in; a disabled user is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateAreaTest {

	static final String FOLDER = "Area riservata";

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void loginShowsTheReservedFolderAndLogoutHidesIt() {
		TreeIssuesQuariZaActivity newsstand = newsstand();
		assertFalse(shows(newsstand, FOLDER));

		login(newsstand, "sospeso", "sospeso2026");
		assertTrue(alerted("Wrong username or password."));
		// A refused login must leave the folder hidden, not just show the error alert.
		assertFalse(shows(newsstand, FOLDER));

		login(newsstand, "lettore", "verde2026");
		assertTrue(alerted("You are logged in."));
		assertNotNull(cell(newsstand, FOLDER));

		choose(newsstand, R.id.logout);
		assertTrue(alerted("You are logged out."));
		// pause(500) separates the logout alert from the final check that the folder is hidden
		// again.
		pause(500);
		assertFalse(shows(newsstand, FOLDER));
	}

	private static void login(TreeIssuesQuariZaActivity newsstand, String user, String password) {
		choose(newsstand, R.id.login);
		// Takes the newest AlertDialog, so it must run right after choose opens the login dialog;
		// otherwise an older alert would be filled.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
