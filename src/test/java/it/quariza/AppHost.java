package it.quariza;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.billing.BillingStandIn;
import stubs.server.PublisherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: the stand-in server up, the launcher's intent, and
 * each activity the app asks for started as Android would start it. The app does the rest.
 */
public class AppHost {

	public static final int PORT = 8089;
	private static PublisherServer server;
	/** The billing service the device has; set up anew for each run, as Robolectric resets its shadows. */
	public static BillingStandIn billing;
	/** The activity started last. */
	public static Activity current;

	public static synchronized PublisherServer server() {
		if (server == null)
			server = PublisherServer.start(PORT);
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity the launcher would start for this package, on a device with an id and a billing service. */
	public static Activity launch() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
		billing = BillingStandIn.register(app());
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launcher);
	}

	/** Starts the app from the launcher and follows it to the activity of the given class. */
	public static <T extends Activity> T startTo(Class<T> target) {
		Activity activity = launch();
		while (activity != null && !target.isInstance(activity))
			activity = next(10000);
		if (activity == null)
			throw new AssertionError("the app never reached " + target.getName());
		return target.cast(activity);
	}

	/** Starts the activity that answers the intent, through its whole start-up. */
	public static Activity start(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		try {
			Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return current;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the next activity the app starts and starts it; null when none comes in time. */
	public static Activity next(long timeoutMillis) {
		Intent intent = nextIntent(timeoutMillis);
		return intent == null ? null : start(intent);
	}

	/** Starts the next service the app asked for, as Android would; null when it asked for none. */
	public static Service nextService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null)
			return null;
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			idle();
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Intent nextIntent(long timeoutMillis) {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = shadowOf(app()).getNextStartedActivity();
				// The Play Store's purchase screen is the billing stand-in's to answer.
				if (found[0] != null && BillingStandIn.isPurchaseScreen(found[0])) {
					billing.answerPurchase(current);
					found[0] = null;
				}
				return found[0] != null;
			}
		}, timeoutMillis);
		return found[0];
	}

	/** Runs what the main looper has due, letting its clock move on a little so delayed posts run too. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper while background work goes on, until the condition holds or time is up. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (true) {
				idle();
				if (condition.call())
					return true;
				if (System.currentTimeMillis() > end)
					return false;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saves what the activity shows as target/screens/<name>.png. */
	public static File screenshot(Activity activity, String name) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
