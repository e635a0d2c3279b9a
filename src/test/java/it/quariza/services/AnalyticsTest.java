package it.quariza.services;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Analytics and crash reporting: at start the app gets its analytics account from the
 * server (stubs/server/data/app.json) and tracks the launch, and crash reporting starts. The
 * tracking of a download and of the page the reader shows is checked in FreeDownloadTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	/** Waits for a hit to the server's account carrying these parameters (key, value, ...). */
	public static boolean tracked(final String... params) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				for (Map<String, String> hit : EasyTracker.getInstance(AppHost.app()).getSentHits()) {
					boolean all = "UA-26000000-1".equals(hit.get("&tid"));
					for (int i = 0; i < params.length; i += 2)
						all &= params[i + 1].equals(hit.get(params[i]));
					if (all)
						return true;
				}
				return false;
			}
		});
	}

	@Test
	public void launchIsTracked() {
		TreeIssuesQuariZaActivity newsstand = newsstand();
		assertTrue("launch", tracked("&t", "appview", "&cd", "/android/Lombardia Verde/app_launched"));
		assertEquals("YOUR_CRITTERCISM_APP_ID", Crittercism.getAppId());
		assertEquals(newsstand.getPackageName(), Crittercism.getUsername());
	}
}
