package it.quariza.treenewsstand.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the main looper. Being a top-level class it holds no reference to the object
 * that creates it, so a pending message cannot keep an activity alive.
 */
public class WeakHandler extends Handler {

	public WeakHandler() {
		super(Looper.getMainLooper());
	}
}
