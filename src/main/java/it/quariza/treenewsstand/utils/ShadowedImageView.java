/*
 * Draws a blurred, offset rectangle behind the picture an ImageView displays. The constructor
 * reads the offsets, blur radius and color from the ShadowedImageView styled attributes into a
 * fill Paint. onDraw works out where the image lies on screen, shifts that rectangle by the
 * offsets, paints it, and then lets ImageView draw the image over it.
 */
package it.quariza.treenewsstand.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import it.quariza.R;

public class ShadowedImageView extends ImageView {

    private int shadowLeftOffset = 0;
    private int shadowTopOffset = 0;
    private int shadowRadius = 0;
    private int shadowColor = 0;
    private Paint blurredRectPaint;

    public ShadowedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShadowedImageView, 0, 0);
        // A failure in setup is only printed. If it happens before the Paint is built, onDraw
        // draws no shadow.
        try {
            setup(typedArray);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }

    }

    private void setup(TypedArray typedArray) throws Exception {

        // A BlurMaskFilter has no effect on a hardware accelerated view, so draw in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Dimensions are converted to whole pixels. Unset attributes give an offset and radius of
        // 0, and the color defaults to black.
        shadowLeftOffset = typedArray.getDimensionPixelOffset(R.styleable.ShadowedImageView_shadowLeftOffset, 0);
        shadowTopOffset = typedArray.getDimensionPixelOffset(R.styleable.ShadowedImageView_shadowTopOffset, 0);
        shadowRadius = typedArray.getDimensionPixelOffset(R.styleable.ShadowedImageView_shadowRadius, 0);
        shadowColor = typedArray.getColor(R.styleable.ShadowedImageView_shadowColor, Color.BLACK);

        blurredRectPaint = new Paint();
        blurredRectPaint.setStyle(Paint.Style.FILL);
        blurredRectPaint.setAntiAlias(true);
        blurredRectPaint.setColor(shadowColor);

        blurredRectPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
    }

    private Rect getContentRect() {
        // This is the padded view area, used as is when there is no drawable.
        Rect contentRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (getDrawable() != null) {
            float[] imageMatrix = new float[9];
            getImageMatrix().getValues(imageMatrix);
            // Only scale and translation are read from the image matrix. For example, a 200x100
            // drawable at scale 0.5 with translation (10,20) and 8px padding gives (10,20,110,70),
            // then (18,28,118,78).
            float scaleX = imageMatrix[Matrix.MSCALE_X];
            float scaleY = imageMatrix[Matrix.MSCALE_Y];
            Drawable d = getDrawable();
            int origW = d.getIntrinsicWidth();
            int origH = d.getIntrinsicHeight();

            int actW = Math.round(origW * scaleX);
            int actH = Math.round(origH * scaleY);
            int actLeft = Math.round(imageMatrix[Matrix.MTRANS_X]);
            int actTop = Math.round(imageMatrix[Matrix.MTRANS_Y]);

            // image rectangle in view coordinates, not bitmap coordinates
            contentRect = new Rect(actLeft, actTop, actLeft + actW, actTop + actH);

            // add the inset
            contentRect.offset(getPaddingLeft(), getPaddingTop());
        }

        return contentRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect contentRect = getContentRect();
        contentRect.offset(shadowLeftOffset, shadowTopOffset);
        if (blurredRectPaint != null) {
            canvas.drawRect(contentRect, blurredRectPaint);
        }
        // The shadow is painted first so the image covers it, leaving only the offset part and the
        // blur spread visible.
        super.onDraw(canvas);
    }

}
