package it.quariza.objects.fullscreenslideshow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view that can be pinched up to MAX_SCALE times and dragged while zoomed.
 * onLeftSide and onRightSide tell whether the zoomed image touches the view's left or right edge.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	public boolean onLeftSide = false, onRightSide = false;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final PointF mLast = new PointF();
	/** Zoom over the fitted image: 1 shows the whole image. */
	private float mScale = 1f;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
				mScale *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * The pager may take a swipe only while the whole image is shown.
	 */
	public boolean pagerCanScroll() {
		return mScale <= 1f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public void setImageBitmap(android.graphics.Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) return;
		mScale = 1f;
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	/**
	 * Keeps the image over the view: centred on an axis where it is smaller, edge to edge where it
	 * is larger; then records which side edges it touches.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(r);
			float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
					: (r.left > 0 ? -r.left : (r.right < getWidth() ? getWidth() - r.right : 0));
			float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
					: (r.top > 0 ? -r.top : (r.bottom < getHeight() ? getHeight() - r.bottom : 0));
			mMatrix.postTranslate(dx, dy);
			r.offset(dx, dy);
			onLeftSide = r.left >= -1;
			onRightSide = r.right <= getWidth() + 1;
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && mScale > 1f) {
				mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
				applyMatrix();
			}
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int other = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(other), event.getY(other));
			break;
		}
		return true;
	}
}
