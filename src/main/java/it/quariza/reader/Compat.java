package it.quariza.reader;

import android.view.View;

/**
 * Contains common functionality which may be absent in older versions of
 * Android.
 */
public class Compat {

	/**
	 * Integer division gives 16 ms, roughly one frame at 60 fps, used as a fixed delay.
	 */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

	public static void postOnAnimation(View view, Runnable runnable) {

		view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
	}

}
