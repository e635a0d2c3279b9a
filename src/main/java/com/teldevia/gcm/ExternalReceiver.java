/*
 * Receives incoming push broadcasts and, unless the user has switched notifications off, hands
 * them to MessageReceivingService.sendToApp to be shown.
 */
package com.teldevia.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ExternalReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// no informazioni aggiuntive?
		if (intent == null)
			return;
		// notifiche abilitate?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The setting defaults to true, so notifications stay on until the preference is saved as
		// false.
		String notEnable = String.valueOf(prefs.getBoolean("notification_enabled", true));
		if (notEnable.equalsIgnoreCase("true")) {
			// gestiamo l'intent
			MessageReceivingService.sendToApp(intent, context);
		}
	}
}
