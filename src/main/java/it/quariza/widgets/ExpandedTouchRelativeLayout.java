/*
 * Makes this RelativeLayout decide which child a touch hits using only that child's hit rect, in
 * this layout's coordinates.
 */
package it.quariza.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ExpandedTouchRelativeLayout extends RelativeLayout {

    public ExpandedTouchRelativeLayout(Context context) {
        super(context);
    }

    public ExpandedTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Hit-test against the child's hit rect only, ignoring transforms
    @Override
    public boolean isTransformedTouchPointInView(float x, float y, View child, PointF outLocalPoint) {
        Rect frame = new Rect();
        child.getHitRect(frame);

        // Coordinates are truncated and the right and bottom edges are exclusive: with a hit rect
        // of (0,0,100,50), (99.7, 10) hits but (100, 10) does not.
        return frame.contains((int) x, (int) y);
    }
}
