/*
 * Scrolling never moves children directly. Gestures, flings, scrollTo and setSelection only change
 * mNextX, the scroller or mSelection and then request a layout. onLayout works out the target
 * offset, and layoutItems shifts the children by mCurrentX - mNextX. While doing so it recycles
 * views that leave the screen into mRemovedViews and passes them back to the adapter as
 * convertView for views that enter. While the scroller is still running, onLayout posts another
 * layout, which animates the motion frame by frame.
 */
package it.quariza.reader.overlay.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls sideways. Only the items on screen are
 * children; the scroll position is the content offset at the left edge.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position just left of the first child. */
	private int mLeftViewIndex = -1;
	/** Adapter position of the item that would follow the last child. */
	private int mRightViewIndex = 0;
	/** Content offset laid out now, and the one the next layout moves to. */
	private int mCurrentX, mNextX;
	/**
	 * This stays at Integer.MAX_VALUE until the last adapter item is laid out; until then nothing
	 * limits scrolling to the right.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/** Left of the first child, in view coordinates. */
	private int mDisplayOffset = 0;
	/**
	 * A pending position that onLayout consumes once it has scrolled the item into place or can go
	 * no further.
	 */
	private int mSelection = INVALID_POSITION;
	private boolean mDataChanged = false;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final Queue<View> mRemovedViews = new LinkedList<View>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A data change keeps the scroll offset, since the next layout rebuilds the children
			// at the old offset; an invalidation (below) resets to the start instead.
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling, so the finger catches the moving content.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// GestureDetector gives distance as the previous position minus the current one,
				// so dragging left increases the offset.
				mNextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated so that a leftward fling moves the offset up, within 0
				// to mMaxX.
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						// Example: with mLeftViewIndex 4, the child at index 2 is adapter position
						// 7.
						int position = mLeftViewIndex + 1 + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	private synchronized void reset() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		// Removing views in layout does not request another layout, so reset can run inside
		// onLayout.
		removeAllViewsInLayout();
		mRemovedViews.clear();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so that its changes no longer trigger layouts here.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Example: selection 7 with mLeftViewIndex 4 gives child index 2; an item that is off
		// screen gives null.
		int index = mSelection - mLeftViewIndex - 1;
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	/**
	 * Scrolls the item at position to the left edge, as far as the row allows.
	 */
	@Override
	public void setSelection(int position) {
		mSelection = position;
		requestLayout();
	}

	/**
	 * Scrolls smoothly so that content offset x is at the left edge.
	 */
	public synchronized void scrollTo(int x) {
		mScroller.startScroll(mNextX, 0, x - mNextX, 0);
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events go to the gesture detector first; super sees only events the detector did not
		// handle.
		return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) return;

		if (mDataChanged) {
			// reset sets mCurrentX to 0, so restoring mNextX makes layoutItems refill from item 0
			// with dx equal to -oldX. Example: for oldX 300 and width 500, items are added until
			// their total width reaches 800, then shifted left by 300, and the items left of 0 are
			// dropped.
			int oldX = mCurrentX;
			reset();
			mNextX = oldX;
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		layoutItems();

		// Steps a screen at a time towards a pending selection until it is laid out.
		int steps = mAdapter.getCount();
		// A width above 0 is needed for a screen step to make progress, and steps limits the loop
		// to count + 1 passes.
		while (mSelection != INVALID_POSITION && getWidth() > 0 && steps-- >= 0) {
			View selected = getSelectedView();
			if (selected != null) {
				// getLeft is relative to this view, so adding it to mCurrentX puts the item at the
				// left edge; layoutItems then clamps that offset to mMaxX.
				mNextX = mCurrentX + selected.getLeft();
				mSelection = INVALID_POSITION;
			} else if (mSelection > mLeftViewIndex && mCurrentX < mMaxX) {
				mNextX = mCurrentX + getWidth();
			} else if (mSelection <= mLeftViewIndex && mCurrentX > 0) {
				mNextX = mCurrentX - getWidth();
			} else {
				// The view is already at the end nearest the item, so the selection is dropped.
				mSelection = INVALID_POSITION;
			}
			// Any fling is stopped so that it cannot override this jump on the next layout.
			mScroller.forceFinished(true);
			layoutItems();
		}

		// Each posted layout reads the scroller's next position, which drives the animation until
		// it finishes.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void layoutItems() {
		if (mNextX <= 0) {
			mNextX = 0;
			// Reaching either end stops a fling, so it does not keep pressing against the bound.
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		// Example: mCurrentX 100 and mNextX 140 give dx -40, so children move 40 px left.
		int dx = mCurrentX - mNextX;
		// Children that will be off screen are removed before filling, so the fill can reuse their
		// views.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		// A second pass at the final positions drops children that end up off screen, such as the
		// leading items added when a rebuild starts from 0.
		removeNonVisibleItems(0);
		mCurrentX = mNextX;
	}

	private void addAndMeasureChild(View child, int viewPos) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, viewPos, params, true);
		// Explicit sizes are exact; MATCH_PARENT and WRAP_CONTENT are both negative and become
		// AT_MOST the view's size.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
		int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
	}

	private void fillList(int dx) {
		int edge = 0;
		// Edges are taken before the shift, so dx is added to them when comparing against the view
		// bounds.
		View child = getChildAt(getChildCount() - 1);
		if (child != null) edge = child.getRight();
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) edge = child.getLeft();
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
			View child = mAdapter.getView(mRightViewIndex, mRemovedViews.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			// Example: with mCurrentX 200, the last item's right edge at 900 and width 600, the
			// content is 1100 px wide, so mMaxX is 500.
			if (mRightViewIndex == mAdapter.getCount() - 1) {
				// the content ends here: the last item's right edge may reach the right border
				mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
			}
			mRightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		// A left index of -1 means item 0 is already the first child.
		while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViews.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			mLeftViewIndex--;
			// mDisplayOffset moves left by the width of the new first child, so positionItems
			// starts drawing from that child.
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The removed child's width is added to the offset, so the next child keeps its place.
			mDisplayOffset += child.getMeasuredWidth();
			mRemovedViews.offer(child);
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemovedViews.offer(child);
			removeViewInLayout(child);
			// The index steps back so that the item is fetched again when it scrolls back into
			// view.
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// Children are placed side by side from mDisplayOffset, each at its measured width and
			// height, starting from top 0.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}
}
