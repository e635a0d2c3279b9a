/*
 * Drives the newsstand into the settings screen and checks it against the local server. The
 * server's token set is polled through size() to confirm one registration at start, its removal,
 * and its return on the Notifications taps. The bundled issue lv2026n00 must be in the library
 * before, and gone once Clear contents and Back have handed over to the clearing screen.
 */
package it.quariza.preferences;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen: version and copyright lines; the notifications switch removes
 * and registers the push token on the server; clear contents wipes the library on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void theSettingsSwitchNotificationsAndClearContents() {
		TreeIssuesQuariZaActivity newsstand = Screen.newsstand();
		AppHost.nextService();
		// The set is captured once and read again on each poll, so the waits below depend on the
		// server changing this same set.
		final Set<String> tokens = AppHost.server().tokens();
		assertTrue(AppHost.waitFor(size(tokens, 1), 5000));
		// Only the issue ID is set; the same object is looked up again after clearing, so both
		// checks ask about the same issue.
		final Magazine bundled = new Magazine();
		bundled.setIssueID("lv2026n00");
		assertTrue(Library.getInstance(newsstand).isMagazineInDBAndOnFS(bundled));

		Screen.choose(newsstand, R.id.settings);
		final Activity settings = AppHost.next(5000);
		assertEquals(QuariZaPreferenceActivity.class, settings.getClass());
		assertTrue(Screen.shows(settings, "1.0 (1)"));
		// The year comes from the device clock at run time, so the expected line follows the
		// current calendar year.
		assertTrue(Screen.shows(settings, "© " + Calendar.getInstance().get(Calendar.YEAR) + " Lombardia Verde"));

		// The first tap must drop the token count to zero and the second bring it back to one,
		// each within five seconds.
		Screen.tapPreference(settings, "Notifications");
		assertTrue(AppHost.waitFor(size(tokens, 0), 5000));
		Screen.tapPreference(settings, "Notifications");
		assertTrue(AppHost.waitFor(size(tokens, 1), 5000));

		Screen.tapPreference(settings, "Clear contents");
		// Clearing starts only on leaving: Back after the tap is what must bring up
		// ClearingContentsActivity.
		settings.onBackPressed();
		final Activity clearing = AppHost.next(5000);
		assertEquals(ClearingContentsActivity.class, clearing.getClass());
		// Polled for up to ten seconds: the clearing screen must be finishing and the bundled
		// issue gone from both database and file system.
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return clearing.isFinishing() && !Library.getInstance(clearing).isMagazineInDBAndOnFS(bundled);
			}
		}, 10000));
	}

	/**
	 * Builds a condition for AppHost.waitFor that compares the set's current size on every call,
	 * so a later change is seen.
	 */
	private static Callable<Boolean> size(final Set<String> tokens, final int size) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return tokens.size() == size;
			}
		};
	}
}
