package it.quariza.utils;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base Application: gives the bundle ID sent to the web services and a shared thread pool for
 * background work.
 */
public class UtilsApplication extends Application {

	private ExecutorService mExecutor;

	/**
	 * The bundle ID is the application's package name.
	 */
	public static String getBundleId(Context ctx) {
		return ctx.getApplicationContext().getPackageName();
	}

	/**
	 * Created on first use and kept for the life of the process.
	 */
	public synchronized ExecutorService getExecutor() {
		if (mExecutor == null) {
			mExecutor = Executors.newCachedThreadPool();
		}
		return mExecutor;
	}
}
