package com.teldevia.gcm;

import android.content.Context;
import android.content.Intent;

import it.quariza.info.Info;

/**
 * Memorizza l'identificativo ID per le notifiche e avvia il servizio di
 * registrazione GCM
 */
public class GCMInfo extends Info {

	protected static interface GCMDelegate {
		public void doAction(String s);
	}

	public static String bundleId = "";

	@Override
	public void getAndSendInfo(String bundleID, Context ctx) {
		bundleId = bundleID;

		super.getAndSendInfo(bundleID, ctx);

		ctx.startService(new Intent(ctx, MessageReceivingService.class));
	}

}
