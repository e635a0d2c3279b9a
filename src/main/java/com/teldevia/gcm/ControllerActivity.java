/*
 * Opened from a push notification, logs an analytics event carrying the notification's trackingID
 * extra, then forwards to the app's entry screen and closes itself. In the previewer build the
 * target is the package's own launch intent; otherwise it is the splash screen on first use and
 * the starting activity once the splash has been shown.
 */
package com.teldevia.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.quariza.QuariZaApplication;
import it.quariza.StartingQuariZaActivity;
import it.quariza.services.Analytics;
import it.quariza.splashscreen.SplashScreenActivity;

import java.util.Set;

public class ControllerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analyticsTrackEvent(this.getIntent());

		Intent intent = new Intent();

		if (QuariZaApplication.PREVIEWER_VERSION) {
			intent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
		} else {
			if (!QuariZaApplication.splashScreenAlreadyShown) { // mostro la
																	// splashscreen
				intent.setClass(getApplicationContext(),
						SplashScreenActivity.class);
			} else {
				intent.setClass(getApplicationContext(), StartingQuariZaActivity.class);
			}
		}
		this.startActivity(intent);
		// Finishing keeps this redirect screen out of the back stack.
		finish();
	}

	private void analyticsTrackEvent(Intent intent) {
		try {
			String ID_SOURCE = "";

			// Any exception, for instance when the intent has no extras, ends tracking with no
			// event sent, and navigation still goes ahead.
			Set<String> keys = intent.getExtras().keySet();
			for (String key : keys) {
				if (key.equals("trackingID")) {
					ID_SOURCE = intent.getStringExtra(key);
				}
			}

			Analytics analytics = QuariZaApplication.teldeViaApplication()
					.getAnalytics();
			if (analytics != null) {
				if (ID_SOURCE == null) {
					ID_SOURCE = "";
				}
				analytics.trackEvent("android", "push_message_opened", ID_SOURCE, -1L);
			}
		} catch (Exception e) {

		}
	}
}
