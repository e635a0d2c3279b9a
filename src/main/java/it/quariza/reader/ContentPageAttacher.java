package it.quariza.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import it.quariza.objects.ObjectTouchEventsManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.ContentPageView;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;

/**
 * The attacher which adds zoom/drag capabilities to a ContentPageView. This
 * class is just responsible for receiving touch events (through the OnTouch
 * method) and then interpreting them with the "scroll" Scroller or with
 * the gesture detectors.
 */
public class ContentPageAttacher implements IContentPageView, View.OnTouchListener,
		VersionedGestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * Horizontal edge of the parent the content currently touches; EDGE_BOTH when the content fits
	 * the parent's width.
	 */
	static final int EDGE_NONE = -1;
	static final int EDGE_LEFT = 0;
	static final int EDGE_RIGHT = 1;
	static final int EDGE_BOTH = 2;

	private final float mMinScale = 1;
	/**
	 * Replaced by ReaderViewPager.MAX_ZOOM in the constructor when that is non-zero; a value of
	 * exactly 1 disables zoom (see canZoom).
	 */
	private float mMaxScale = 5.0f;
	private float mScale = 1.f;

	// use global settings for scroll parent vs. edge ...
	private boolean mAllowParentInterceptOnEdge = true;

	private RelativeLayout.LayoutParams mLayoutParams;
	private int mScrollEdge = EDGE_BOTH;

	private Point mParentSize;
	// storing the minimum dimensions in pixel to zoom to 100%
	private int mMinWidth;
	private int mMinHeight;

	// The view that should update to show zoom/pan
	private WeakReference<RichContentPageView> mRichContentPageView;
	private VersionedGestureDetector mScaleDragDetector;
	private GestureDetector mGestureDetector;
	private FlingRunnable mCurrentFlingRunnable;

	private final float durationMs = 250f;

	public ContentPageAttacher(RichContentPageView view) {
		if (ReaderViewPager.MAX_ZOOM != 0.0f) {
			mMaxScale = ReaderViewPager.MAX_ZOOM;
		}

		// Held weakly so the attacher does not keep the page alive; get() may return null, which
		// is why many paths catch NullPointerException.
		mRichContentPageView = new WeakReference<RichContentPageView>(view);

		view.setOnTouchListener(this);
		mScaleDragDetector = VersionedGestureDetector.newInstance(view.getContext(), this);
		mGestureDetector = new GestureDetector(view.getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public void onLongPress(MotionEvent e) {

					}
				});
		mGestureDetector.setOnDoubleTapListener(this);
	}

	public void setParentSize(Point parentSize) {
		this.mParentSize = parentSize;
	}

	/**
	 * Pre-calculate width/height for the view when zoomed to 100%.
	 * 
	 * @param view
	 */
	public void measureView(View view) {
		// UNSPECIFIED on both axes gives the natural size.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		float initialScale = 1;
		// The base size is the size at 100%; onScale multiplies this base by mScale.
		int measured_width = (int) (view.getMeasuredWidth() * initialScale);
		int measured_height = (int) (view.getMeasuredHeight() * initialScale);
		// OR-ing EXACTLY into the size builds a MeasureSpec, so the size must fit the spec's size
		// bits.
		int measured_width_or = View.MeasureSpec.EXACTLY | measured_width;
		int measured_height_or = View.MeasureSpec.EXACTLY | measured_height;
		mMinWidth = measured_width;
		mMinHeight = measured_height;
		
		view.measure(measured_width_or, measured_height_or);
	}

	/**
	 * @return The ContentPageView which is currently attached to our
	 *         RichContentPageView
	 */
	public final ContentPageView getContentPageView() {
		RichContentPageView richContentPageV = null;
		if (mRichContentPageView != null)
			richContentPageV = mRichContentPageView.get();
		return richContentPageV == null ? null : richContentPageV.getContentPageView();
	}

	/**
	 * Sets the view's margins and size according to the image
	 * dimensions
	 */
	public void preserveScreenBounds() {
		// Precondition: setParentSize has been called; mParentSize is read below without a null
		// check.
		mLayoutParams = mRichContentPageView.get().getParams();
		if (mLayoutParams == null) {
			return;
		}

		// scrolling content goes to center
		adjustRightBottomMargin();

		// Right/bottom margins were just derived from the current left/top, so they show which
		// side is exposed. Content narrower than the parent is centred: width 800 in 1000 gives
		// leftMargin 100. Wider content is snapped so no gap shows: parent 1000, width 1200,
		// leftMargin -300 gives rightMargin 100, so leftMargin becomes -200.
		if (this.mLayoutParams.width <= mParentSize.x) {
			this.mLayoutParams.leftMargin = (this.mParentSize.x - this.mLayoutParams.width) / 2;
		} else {
			if (this.mLayoutParams.leftMargin > 0) {
				this.mLayoutParams.leftMargin = 0;

			} else if (this.mLayoutParams.rightMargin > 0) {
				this.mLayoutParams.leftMargin = -(this.mLayoutParams.width - this.mParentSize.x);

			}
		}

		if (this.mLayoutParams.height <= mParentSize.y) {
			this.mLayoutParams.topMargin = (this.mParentSize.y - this.mLayoutParams.height) / 2;
		} else {
			if (this.mLayoutParams.topMargin > 0) {
				this.mLayoutParams.topMargin = 0;

			} else if (this.mLayoutParams.bottomMargin > 0) {
				this.mLayoutParams.topMargin = -(this.mLayoutParams.height - this.mParentSize.y);

			}
		}
		// Recomputed because left/top may have changed above.
		adjustRightBottomMargin();
	}

	/**
	 * adjust right bottom margins to reflect the current dimensions and margins
	 * 
	 * right bottom margins are negative if the image is bigger than the screen
	 */
	private void adjustRightBottomMargin() {
		try {
			int width = this.mLayoutParams.width;
			int leftMargin = this.mLayoutParams.leftMargin;
			int parentWidth = this.mParentSize.x;

			int height = this.mLayoutParams.height;
			int topMargin = this.mLayoutParams.topMargin;
			int parentHeight = this.mParentSize.y;

			// Example: parent 1000, leftMargin -200, width 1200 gives rightMargin 0, the right
			// edge flush.
			this.mLayoutParams.rightMargin = parentWidth - leftMargin - width;
			this.mLayoutParams.bottomMargin = parentHeight - topMargin - height;
		} catch (NullPointerException e) {
			// in case layout params are not set, don't mind
		}
	}

	/**
	 * find which edge the view has reached after a scroll
	 */
	private void detectEdge() {

		// Reset on every call; with no layout params no edge is reported, so onDrag never hands
		// the gesture to the parent.
		mScrollEdge = EDGE_NONE;
		if (mLayoutParams == null) {
			return;
		}

		// Only horizontal edges are detected; vertical position does not affect parent
		// interception.
		if ((mLayoutParams.leftMargin >= 0 && mLayoutParams.rightMargin >= 0)) {
			mScrollEdge = EDGE_BOTH;
		} else {
			if (this.mLayoutParams.leftMargin == 0) {
				mScrollEdge = EDGE_LEFT;
			}
			if (this.mLayoutParams.rightMargin == 0) {
				mScrollEdge = EDGE_RIGHT;
			}
		}

	}

	private void cancelFling() {
		if (mCurrentFlingRunnable != null) {
			mCurrentFlingRunnable.cancelFling();
			mCurrentFlingRunnable = null;
		}
	}

	/**
	 * zoom to minimum scale which gives 100% of the image
	 */
	public void autoZoomToMinScale() {
		float targetScale = mMinScale;
		mRichContentPageView.get().loseFocus(true,false);
		zoomTo(targetScale, 0, 0);
	}

	// animated zoom to the given scale around the given focal point
	public void zoomTo(float scale, float focalX, float focalY) {
		DLog.d("zooom!!!", "Xfactor: " + focalX + "Yfactor: " + focalY);
		final long startTime = System.currentTimeMillis();

		// Linear ramp over 250 ms: from scale 1 to 3 is 0.008 per ms.
		final float incrementPerMs = (scale - mScale) / durationMs;
		final float oldScale = mScale;

		mRichContentPageView.get().post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// Clamped so the last frame lands exactly on the requested scale.
				float currentMs = Math.min(durationMs, now - startTime);
				float target = currentMs < durationMs ? oldScale + (incrementPerMs * currentMs) : scale;
				// The factor, target over current, moves the content around the focal point; the
				// scale is set to the target itself, which the product would miss by a float step.
				// A rejected step leaves mScale unchanged and the next frame retries.
				float factor = target / mScale;
				try {
					scaleTo(target, factor, focalX, focalY);

					if (currentMs < durationMs) {
						// Reposted each frame until the duration elapses; focusPatch runs once,
						// after the final frame.
						mRichContentPageView.get().post(this);
					} else {
						new Handler().post(new Runnable() {
							public void run() {
								try {
									mRichContentPageView.get().focusPatch("ContentPageAttacher.zoomTo",false);
								} catch (NullPointerException e) {
									// in case the view is suddenly destroyed,
									// catch the exception
								}
							}
						});

					}

				} catch (NullPointerException e) {
					DLog.e("ContentPageAttacher", "rich content page null");
				}
			}
		});
	}

	@Override
	public boolean canZoom() {
		return 1 != mMaxScale;
	}

	@Override
	public float getMinScale() {
		return mMinScale;
	}

	@Override
	public float getMaxScale() {
		return mMaxScale;
	}

	@Override
	public float getScale() {
		return mScale;
	}

	@Override
	public void setAllowParentInterceptOnEdge(boolean allow) {
		mAllowParentInterceptOnEdge = allow;
	}

	@Override
	public void setMaxScale(float maxScale) {

		mMaxScale = maxScale;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;

		// Both detectors always see the event; it counts as handled if either consumed it.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			handled = true;
		}

		if (mScaleDragDetector != null && mScaleDragDetector.onTouchEvent(event)) {
			handled = true;
		}

		// Precondition: the view's context is an Activity, otherwise the cast throws.
		Context ctx = mRichContentPageView.get().getContext();
		Activity a = ((Activity) ctx);
		if (a instanceof ReaderActivity)
			((ReaderActivity) a).restartScreenSaverTimer();

		switch (event.getAction()) {
		// Stops the pager stealing the gesture; onDrag gives it back when an edge is reached.
		case MotionEvent.ACTION_DOWN:
			// First, disable the Parent from intercepting the touch
			// event
			v.getParent().requestDisallowInterceptTouchEvent(true);

			// If we're flinging, and the user presses down, cancel
			// fling
			cancelFling();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// report the tap to the reader after a short delay
			final MotionEvent event2 = MotionEvent.obtain(event);
	        Handler hn = new Handler();
	        hn.postDelayed(new Runnable(){
	        	@Override
	        	public void run() {
	        		ObjectTouchEventsManager.getInstance().setLastTapReceiverType(
							ObjectTouchEventsManager.TapEventReceiverType.READER, event2);
				}
	        }, 500);
			
			
			
			if (!pass) {
				
				try {
					// focusPatch runs only when no fling exists or the current fling has finished,
					// so it is not called mid-fling.
					if (mCurrentFlingRunnable != null) {
						if (mCurrentFlingRunnable.scrollIsFinished())
							mRichContentPageView.get().focusPatch("ContentPageAttacher.onTouch - true",false);
					} else
						mRichContentPageView.get().focusPatch("ContentPageAttacher.onTouch - false",false);
				} catch (NullPointerException e) {
					// could be NullPointerException when detecting long pressed
					// (1st touch change it status to LOW, RichContentPageView
					// ends up null)
				}
			}
			pass = false;
			break;
		}
		return handled;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		float scale;
		// Midpoint between 1 and the maximum: max 5 gives 3. Below it a double tap zooms to it,
		// otherwise back to 1.
		float mediumScale = (mMaxScale + 1) / 2;
		if (mScale < mediumScale) {
			scale = mediumScale;

		} else {
			scale = 1;

		}
		mRichContentPageView.get().loseFocus(true,false);
		zoomTo(scale, e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (mRichContentPageView!=null && mRichContentPageView.get()!=null && mRichContentPageView.get().getParent()!=null) {
			ReaderViewPager rvp =  (ReaderViewPager) mRichContentPageView.get().getParent();
			 if (rvp!=null)
				 rvp.onSingleTapConfirmed(e);
		}
		// Returns false so the tap is not consumed here.
		return false;
	}

	private boolean pass = false;

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// Decouple scaling from scrolling: do not pan when scaling
		try {
			// The page drops to LOW on every drag, including drags reported while scaling.
			mRichContentPageView.get().setStatus(FocusManager.Status.LOW);
			if (!mScaleDragDetector.isScaling()) {

				if (!mScaleDragDetector.isScaling()) {

					// Only parent interception depends on this flag; panning always happens.
					if (mAllowParentInterceptOnEdge) {
						// At the left edge a rightward drag, or at the right edge a leftward one,
						// lets the pager take over; the 1 px threshold ignores jitter.
						if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
								|| (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
							ReaderViewPager rvp = (ReaderViewPager) mRichContentPageView.get()
									.getParent();
							if (rvp != null)
								rvp.requestDisallowInterceptTouchEvent(false);
						}
					}

					// Compound assignment to an int truncates the float delta, so sub-pixel
					// movement is dropped each call.
					this.mLayoutParams.leftMargin += dx;
					this.mLayoutParams.topMargin += dy;

					preserveScreenBounds();
					detectEdge();
					mRichContentPageView.get().requestLayout();

				}
			}
		} catch (NullPointerException e) {
			// in case rich content page is destoyed don't do anything
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		ContentPageView cpv = getContentPageView();
		mCurrentFlingRunnable = new FlingRunnable(mRichContentPageView.get().getContext());
		mCurrentFlingRunnable.fling(cpv.getWidth(), cpv.getHeight(), (int) velocityX,
				(int) velocityY);
		cpv.post(mCurrentFlingRunnable);

	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		scaleTo(mScale * scaleFactor, scaleFactor, focusX, focusY);
	}

	private void scaleTo(float tmpScale, float scaleFactor, float focusX, float focusY) {
		DLog.d("onScale!!!", "Xfactor: " + focusX + "Yfactor: " + focusY);
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// A step that would leave [mMinScale, mMaxScale] is dropped entirely, not clamped. With
		// videos present, zoom is allowed only from API 18.
		if (canZoom()
				&& (!getContentPageView().hasVideoObjects() || currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				// only enable zoom for API >=18 if videos are present
				&& tmpScale >= mMinScale && tmpScale <= mMaxScale
				&& getContentPageView() != null && mRichContentPageView.get() != null
				&& mLayoutParams != null) {

			mRichContentPageView.get().loseFocus(true,false);
			mScale = tmpScale;
			// Focus point relative to the content's top-left corner.
			int Xfactor = (int) (focusX - mLayoutParams.leftMargin);
			int Yfactor = (int) (focusY - mLayoutParams.topMargin);
			// multiply with the new scale the minimum size
			this.mLayoutParams.width = (int) (mMinWidth * mScale);
			this.mLayoutParams.height = (int) (mMinHeight * mScale);
			// Shifts the content so the focus point stays under the fingers: Xfactor 100 at factor
			// 1.5 moves leftMargin by -50.
			this.mLayoutParams.leftMargin += Xfactor - Xfactor * scaleFactor;
			this.mLayoutParams.topMargin += Yfactor - Yfactor * scaleFactor;

			// keep the desktop in the maximum available area
			preserveScreenBounds();
			// detect which edge are we touching
			detectEdge();
			// draw the layout changes adjusting the margins
			mRichContentPageView.get().requestLayout();

			// refresh objects
			mRichContentPageView.get().refreshObjects();
			mRichContentPageView.get().getContentPageView().setMyScaleFactor(mScale);
		}
	}

	/**
	 * Class which manages the basic scroller and the current position for
	 * panning it.
	 */
	private class FlingRunnable implements Runnable {

		private final ScrollerProxy mScroller;
		private int mCurrentX, mCurrentY;

		public boolean scrollIsFinished() {
			return mScroller.isFinished();
		}

		public FlingRunnable(Context context) {
			mScroller = ScrollerProxy.getScroller(context);
		}

		public void cancelFling() {
			mScroller.forceFinished(true);
		}

		public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {

			if (ContentPageAttacher.this.mLayoutParams == null ||mParentSize == null)
				return;

			Point rect = mParentSize;
			if (rect == null) {
				return;
			}

			int minX = 0, maxX = 0;
			int minY = 0, maxY = 0;

			// consider the case in which the image is smaller than the window
			
			int startX = Math.round(-mLayoutParams.leftMargin);
			// Scroller coordinates are the negated margins. Wider content scrolls over [0,
			// viewWidth - parentWidth], e.g. 1500 in 1000 gives 0..500; narrower content is locked
			// at its start.
			if (viewWidth > rect.x) {
				minX = 0;
				maxX = Math.abs(rect.x - viewWidth);
			}
			else {
				maxX = startX;
				minX = startX;

			}
			
			int startY = Math.round(-mLayoutParams.topMargin);
			if (viewHeight > rect.y) {
				minY = 0;
				maxY = Math.abs(rect.y - viewHeight);
			}
			else {
				maxY = startY;
				minY = startY;

			}

			mCurrentX = startX;
			mCurrentY = startY;

			// If we actually can move, fling the scroller
			if (startX != maxX || startY != maxY) {
				mScroller.fling(startX, startY, // int startX, int startY
						velocityX, velocityY, // int velocityX, int velocityY
						minX, maxX, // int minX, int maxX
						minY, maxY, // int minY, int maxY
						0, 0); // int overX, int overY
			}
		}

		@Override
		public void run() {

			try {
				RichContentPageView rpv = mRichContentPageView.get();

				if (rpv != null && mScroller.computeScrollOffset()) {

					final int newX = mScroller.getCurrX();
					final int newY = mScroller.getCurrY();

					// Old minus new, because scroller positions are negated margins.
					ContentPageAttacher.this.onDrag((float) (mCurrentX - newX), (float) (mCurrentY - newY));

					mCurrentX = newX;
					mCurrentY = newY;

					// Post On animation
					Compat.postOnAnimation(rpv, this);
				} else {
					// Reached when the fling ends or the page is gone; in the latter case the
					// NullPointerException is caught below.
					mRichContentPageView.get().focusPatch("FlingRunnable.run",false);

				}
			} catch (NullPointerException e) {
				// FocusPatch could result in Null pointer exception actually
			}
		}
	}

}
