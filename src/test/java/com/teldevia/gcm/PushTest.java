/*
 * One test drives the whole flow in order: the app starts and registers its token, two pushes
 * arrive, the last notification is opened, and notifications are switched off before a third push.
 * shown() requires exactly one posted notification at a time. The last check therefore shows that
 * the third push posted nothing, because the previous text is still there.
 */
package com.teldevia.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.StartingQuariZaActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the app registers its token with the server at start; each message shows a
 * notification whose tap opens the app and tracks that push's own id; with notifications switched
 * off in the settings none is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The server is started once, before the app launches, so the token registration made at start
	 * has somewhere to go.
	 */
	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void messagesShowNotificationsThatOpenTheApp() throws Exception {
		TreeIssuesQuariZaActivity newsstand = Screen.newsstand();
		// The service must be the first one the app starts.
		assertEquals(MessageReceivingService.class, AppHost.nextService().getClass());
		// Waits up to 5000 ms for the server to hold exactly one token.
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.server().tokens().size() == 1;
			}
		}, 5000));

		push("Nuovo numero", "È uscito il numero 3", "news-3");
		assertEquals("È uscito il numero 3", shown().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Nuovo numero", shown().extras.getString(Notification.EXTRA_TITLE));
		// With a null title no "title" extra is sent, and the notification falls back to the app's
		// name, as checked below.
		push(null, "Abbonati per il 2027", "promo-2027");
		assertEquals("Abbonati per il 2027", shown().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Lombardia Verde", shown().extras.getString(Notification.EXTRA_TITLE));

		// This opens the promo-2027 notification, so the tracked label must be that push's id and
		// not news-3.
		shown().contentIntent.send();
		assertEquals(ControllerActivity.class, AppHost.next(5000).getClass());
		assertEquals("promo-2027", lastHit().get("&el"));
		assertEquals("push_message_opened", lastHit().get("&ea"));
		assertEquals(StartingQuariZaActivity.class, AppHost.next(5000).getClass());
		// The newsstand gets the longest wait, 10000 ms, after the controller and starting
		// screens.
		assertEquals(TreeIssuesQuariZaActivity.class, AppHost.next(10000).getClass());

		Screen.choose(newsstand, R.id.settings);
		Activity settings = AppHost.next(5000);
		// This tap switches notifications off, so the news-4 push below must post nothing.
		Screen.tapPreference(settings, "Notifications");
		push("Nuovo numero", "È uscito il numero 4", "news-4");
		assertEquals("Abbonati per il 2027", shown().extras.getString(Notification.EXTRA_TEXT));
	}

	/** A message from the push service, as it reaches the app. */
	private static void push(String title, String message, String trackingId) {
		String pkg = AppHost.app().getPackageName();
		// Mimics a GCM delivery: the RECEIVE action, with the app's package as both category and
		// target.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg).setPackage(pkg)
				.putExtra("message", message).putExtra("trackingID", trackingId);
		if (title != null)
			intent.putExtra("title", title);
		AppHost.app().sendBroadcast(intent);
		// Lets the broadcast finish on the main looper before the caller's assertions run.
		AppHost.idle();
	}

	/** The analytics hit sent last. */
	private static Map<String, String> lastHit() {
		List<Map<String, String>> hits = EasyTracker.getInstance(AppHost.app()).getSentHits();
		// Takes the last element; if no hit has been sent, this throws.
		return hits.get(hits.size() - 1);
	}

	/** The notification shown, the one posted last. */
	private static Notification shown() {
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Each push replaces the earlier notification, so the count stays at one.
		assertEquals(1, all.size());
		return all.get(0);
	}
}
