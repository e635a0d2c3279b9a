/*
 * Wraps an OverScroller that is created only through getScroller. A caller starts a fling, then on
 * each frame calls computeScrollOffset and reads getCurrX and getCurrY while it returns true;
 * forceFinished stops the motion early.
 */
package it.quariza.reader;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The scroller used to fling a zoomed page.
 */
public class ScrollerProxy {

	private final OverScroller mScroller;

	public static ScrollerProxy getScroller(Context context) {
		return new ScrollerProxy(context);
	}

	private ScrollerProxy(Context context) {
		mScroller = new OverScroller(context);
	}

	public boolean computeScrollOffset() {
		return mScroller.computeScrollOffset();
	}

	/**
	 * overX and overY are how far the motion may run past the min and max bounds.
	 */
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
			int overX, int overY) {
		mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	public void forceFinished(boolean finished) {
		mScroller.forceFinished(finished);
	}

	public boolean isFinished() {
		return mScroller.isFinished();
	}

	public int getCurrX() {
		return mScroller.getCurrX();
	}

	public int getCurrY() {
		return mScroller.getCurrY();
	}
}
