/*
 * A ViewPager that lets a page swipe through only when the current zoomable image allows it. Each
 * event, whether it comes while intercepting or while handling, is first turned into an offset
 * from the last ACTION_DOWN point. The pager's own handling then runs in three cases: mCurrentView
 * says it can scroll, the image sits at its right edge and the finger moves left, or the image
 * sits at its left edge and the finger moves right. mCurrentView must be set before any touch
 * arrives, because both handlers read it.
 */
package it.quariza.objects.fullscreenslideshow;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {


    /**
     * Position of pointer 0 at the latest ACTION_DOWN; move and up events measure their offset
     * from it.
     */
    PointF last;
    public TouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Returns null for a down event or any action other than up or move, and {dx, dy} of pointer 0
     * otherwise. For example, a down at x=300 and then a move to x=250 gives d[0]=-50, a leftward
     * drag.
     */
    private float[] handleMotionEvent(MotionEvent event) {
        float[] difference = null;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                last = new PointF(event.getX(0), event.getY(0));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                PointF curr = new PointF(event.getX(0), event.getY(0));
                difference = new float[] {curr.x - last.x, curr.y - last.y};
                break;
        }
        return difference;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;

        // Every ACTION_UP reaches the base pager here, whatever the checks below decide.
        if ((event.getAction() & MotionEvent.ACTION_MASK)  == MotionEvent.ACTION_UP) super.onTouchEvent(event);

        float[] d = handleMotionEvent(event);

        // When d is null, as on a down event, the base still sees the event whenever the image
        // touches either edge, so the pager can track a gesture that may become a page swipe.
        if (mCurrentView.pagerCanScroll()) res = super.onTouchEvent(event);
        else if (( d != null ) && (mCurrentView.onRightSide) && (d[0] < 0)) res = super.onTouchEvent(event);
        else if (( d != null ) && (mCurrentView.onLeftSide) && (d[0] > 0)) res = super.onTouchEvent(event);
        else if (( d == null ) && ((mCurrentView.onLeftSide) || (mCurrentView.onRightSide) )) res = super.onTouchEvent(event);

        return res;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean res = false;

        // Same rules as onTouchEvent, here deciding whether the pager takes the gesture from the
        // child image; returning false leaves panning to the image.
        if ((event.getAction() & MotionEvent.ACTION_MASK)  == MotionEvent.ACTION_UP) super.onInterceptTouchEvent(event);

        float[] d = handleMotionEvent(event);

        if (mCurrentView.pagerCanScroll()) res = super.onInterceptTouchEvent(event);
        else if (( d != null ) && (mCurrentView.onRightSide) && (d[0] < 0)) res = super.onInterceptTouchEvent(event);
        else if (( d != null ) && (mCurrentView.onLeftSide) && (d[0] > 0)) res = super.onInterceptTouchEvent(event);
        else if (( d == null ) && ((mCurrentView.onLeftSide) || (mCurrentView.onRightSide) )) res = super.onInterceptTouchEvent(event);

        return res;
    }

}
