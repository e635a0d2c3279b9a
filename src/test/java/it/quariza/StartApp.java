package it.quariza;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.splashscreen.SplashScreenActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: the launcher's activity, then each activity the app starts, printed
 * and saved as a PNG under target/screens, until the newsstand shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void startsFromTheLauncherOnTheNewsstand() {
		Activity activity = AppHost.launch();
		assertTrue(activity instanceof SplashScreenActivity);
		int step = 0;
		while (activity != null) {
			System.out.println("Started " + activity.getClass().getName());
			System.out.println("Saved " + AppHost.screenshot(activity, ++step + "-" + activity.getClass().getSimpleName()));
			if (activity instanceof TreeIssuesQuariZaActivity)
				break;
			activity = AppHost.next(10000);
		}
		assertTrue(activity instanceof TreeIssuesQuariZaActivity);
	}
}
