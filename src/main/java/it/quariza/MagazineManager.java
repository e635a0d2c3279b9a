/*
 * Lazily created singleton that keeps only the application context of its first caller; later
 * callers' contexts are ignored.
 */
package it.quariza;

import android.content.Context;

public class MagazineManager {
	private static MagazineManager instance = null;
	private Context mContext;

	private MagazineManager(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public static MagazineManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new MagazineManager(ctx);
		}
		return instance;
	}
}
