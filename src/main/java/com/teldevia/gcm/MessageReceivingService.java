/*
 * Registers the device for Google Cloud Messaging and turns incoming push messages into system
 * notifications. Starting the service, which GCMInfo does after storing the bundle id, runs
 * onCreate, which registers in the background and sends the token to the web service. Incoming
 * broadcasts reach sendToApp, which keeps only regular messages and prepares an intent for
 * ControllerActivity carrying the trackingID. It passes that intent to postNotification together
 * with the message's title and text.
 */
package com.teldevia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.quariza.R;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.IOException;

public class MessageReceivingService extends Service {

	private GoogleCloudMessaging gcm;

	/**
	 * Static so the broadcast receiver can call it with its own context; GCM message types other
	 * than a regular message, such as deleted or send-error notices, are dropped.
	 */
	public static void sendToApp(Intent intent, Context activity) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			DLog.d("NOTIFICHE", "step 1");

			// notifica

			Intent ctr_intent = new Intent();
			ctr_intent.setClass(activity, ControllerActivity.class);

			DLog.d("NOTIFICHE", "step 2");
			Bundle b = intent.getExtras();
			try {
				String word_source = b.getString("trackingID");
				ctr_intent.putExtra("trackingID", word_source);

				DLog.d("NOTIFICHE", "step 3 " + word_source);
			} catch (Exception e) {
				DLog.d("NOTIFICHE", "eccezione 1" + e.getMessage());
			}
			// mostro la notifica che apre la ControllerActivity
			postNotification(b, ctr_intent, activity);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		gcm = GoogleCloudMessaging.getInstance(getBaseContext());

		// GCMInfo.getAndSendInfo sets bundleId before starting this service, and gcm is assigned
		// first because register reads it from its background task.
		register(getBaseContext(), GCMInfo.bundleId);
	}

	protected static void postNotification(Bundle extras, Intent intentAction,
			Context activity) {
		if (extras != null) {
			String title = "";
			try {
				title = extras.getString("title");
			} catch (Exception e1) {

			}
			// A missing or empty title falls back to the app name, but a missing or empty message
			// means no notification is posted at all.
			if (title == null || title.isEmpty()) {
				title = activity.getString(R.string.app_name);
			}

			String message = "";
			try {
				message = extras.getString("message");
			} catch (Exception e) {

			}

			if (message == null || message.isEmpty())
				return;

			NotificationManager mNotificationManager;
			PendingIntent contentIntent;

			if (intentAction == null) {
				intentAction = new Intent();
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so the newest
			// notification's trackingID replaces the extras of any earlier one.
			contentIntent = PendingIntent
					.getActivity(activity, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);

			int icon_id = getIconRes(activity);

			Notification notification = new NotificationCompat.Builder(activity)
					.setSmallIcon(icon_id)
					.setLargeIcon(
							BitmapFactory.decodeResource(activity
									.getResources(), R.drawable.ic_launcher))
					.setTicker(message)
					.setContentTitle(title)
					.setDefaults(
							Notification.DEFAULT_LIGHTS
									| Notification.DEFAULT_VIBRATE)
					.setSound(
							RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentText(message).setContentIntent(contentIntent)
					.setAutoCancel(true).getNotification();

			// A fixed id means each new notification replaces the previous one instead of
			// stacking.
			mNotificationManager.notify(R.string.notification_number,
					notification);
		}
	}

	/**
	 * Looks up a drawable named small_icon by reflection and falls back to the launcher icon when
	 * it is absent or the lookup fails.
	 */
	private static int getIconRes(Context ctx) {
		int res;
		try {
			Integer res_ = Utils.Reflection.getResource(ctx, "small_icon",
					Utils.Reflection.ReflectionResourceType.DRAWABLE);
			if (res_ == null)
				throw new NullPointerException();
			res = res_;
		} catch (Exception e) {
			res = R.drawable.ic_launcher;
		}
		return res;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Skipped when the user has disabled notifications (on by default). gcm.register blocks on the
	 * network, hence the AsyncTask; the token is stored under token_gcm only after it has been
	 * sent to the server, and an IOException is only logged and leaves the stored token unchanged.
	 */
	private void register(final Context context, final String bundleID) {
		Boolean enable_notification = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						"notification_enabled", true);
		if (enable_notification) {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					try {
						String registrationId = gcm
								.register(getString(R.string.project_number));

						WebServices wsi = new WebServicesImpl();

						wsi.sendNotificationTokenInfo(context,
								registrationId, bundleID);

						final SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(context);
						SharedPreferences.Editor spe = sp.edit();
						spe.putString("token_gcm", registrationId);
						spe.commit();

						Log.i("registrationId", "token registrato");

					} catch (IOException ex) {
						Log.i("Registration Error", ex.getMessage());
					}
					return true;
				}
			}.execute(null, null, null);
		}
	}

}
