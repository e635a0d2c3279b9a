/*
 * Every event first goes to a ScaleGestureDetector, which reports pinches, and is then tracked by
 * pointer id. DOWN starts a VelocityTracker and records the finger's position; MOVE turns position
 * changes into drag deltas once the finger passes the touch slop; POINTER_UP hands tracking to a
 * remaining finger; UP may report a fling. The last touch position, the drag flag and the tracker
 * are shared across events and are valid only between one DOWN and the next UP or CANCEL.
 */
package it.quariza.reader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touches into drags, flings and pinches. Drags follow a single finger; while two are down
 * only the pinch counts, and when one lifts the other takes over without a jump. Fling velocities are reported negated, as scroller velocities
 * for content that moves with the finger.
 */
public class VersionedGestureDetector {

	public interface OnGestureListener {
		void onDrag(float dx, float dy);

		void onFling(float startX, float startY, float velocityX, float velocityY);

		void onScale(float scaleFactor, float focusX, float focusY);
	}

	private static final int INVALID_POINTER = -1;

	private final OnGestureListener mListener;
	private final ScaleGestureDetector mScaleDetector;
	private final float mTouchSlop;
	private final float mMinimumVelocity;

	private VelocityTracker mVelocityTracker;
	/**
	 * This is a pointer id, not an index; indexes shift as fingers go down and up, so each MOVE
	 * looks the index up again.
	 */
	private int mActivePointerId = INVALID_POINTER;
	private float mLastTouchX, mLastTouchY;
	private boolean mIsDragging;

	public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	private VersionedGestureDetector(Context context, OnGestureListener listener) {
		mListener = listener;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// When a factor is rejected, returning false makes the detector keep building the
				// scale from the same starting span until an event is handled.
				if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
				mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public boolean isScaling() {
		return mScaleDetector.isInProgress();
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// The scale detector sees every event, including those ignored below, so its own state
		// stays consistent.
		mScaleDetector.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
			mLastTouchX = ev.getX();
			mLastTouchY = ev.getY();
			// The flag is cleared, so each new gesture has to pass the slop again.
			mIsDragging = false;
			break;

		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(mActivePointerId);
			// The index is negative when the tracked pointer is gone, for example after CANCEL has
			// set the invalid id.
			if (index < 0) break;
			float x = ev.getX(index);
			float y = ev.getY(index);
			float dx = x - mLastTouchX, dy = y - mLastTouchY;
			if (ev.getPointerCount() > 1) {
				// two fingers pinch: the page must not move, nor its pager take the gesture
				mLastTouchX = x;
				mLastTouchY = y;
				break;
			}
			if (!mIsDragging) {
				// Example: with a slop of 8 px and a move of (6, 6), the distance is about 8.49,
				// so dragging starts. Because the last position was not updated while under the
				// slop, the first onDrag delivers the full (6, 6).
				mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
			}
			if (mIsDragging) {
				mListener.onDrag(dx, dy);
				mLastTouchX = x;
				mLastTouchY = y;
			}
			// Movements are added even before a drag starts, so the velocity covers the whole
			// gesture.
			if (mVelocityTracker != null) mVelocityTracker.addMovement(ev);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			int index = ev.getActionIndex();
			if (ev.getPointerId(index) == mActivePointerId) {
				// The lifted finger is at index, so the finger at index 0 or 1 that is not lifting
				// takes over.
				int newIndex = index == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(newIndex);
				mLastTouchX = ev.getX(newIndex);
				mLastTouchY = ev.getY(newIndex);
			}
			break;
		}

		case MotionEvent.ACTION_UP:
			if (mIsDragging && mVelocityTracker != null) {
				mVelocityTracker.addMovement(ev);
				// A unit of 1000 gives pixels per second, the same unit as the minimum fling
				// velocity.
				mVelocityTracker.computeCurrentVelocity(1000);
				float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker.getYVelocity();
				// Only the larger of the two components has to reach the minimum velocity.
				if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
					mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
				}
			}
			// Once a tracker is recycled it must not be used again, so the field is cleared as
			// well.
			releaseTracker();
			break;

		case MotionEvent.ACTION_CANCEL:
			releaseTracker();
			break;
		}
		return true;
	}

	private void releaseTracker() {
		mActivePointerId = INVALID_POINTER;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
