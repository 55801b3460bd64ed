/*
 * Draws a rounded rectangle over its bounds with the fixed corner radius rounded, in pixels. With
 * padding above 0 it strokes an outline padding pixels wide in outsideColor and, when insideColor
 * is nonzero, fills the area inside; with padding 0 it fills the whole shape with outsideColor.
 */
package com.quadara.yogrt.android.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedColorDrawable extends Drawable {
    /**
     * Zero means no inner fill is drawn.
     */
    private int insideColor;

    private int outsideColor;

    /**
     * 圆角的多少
     */
    private int rounded;


    /**
     * 边框的宽度。
     */
    private int padding;

    /**
     * Leaves padding at 0, so the whole shape is filled solid in outsideColor.
     */
    public RoundedColorDrawable(int outsideColor, int rounded) {
        this.outsideColor = outsideColor;
        this.rounded = rounded;
    }

    public RoundedColorDrawable(int outsideColor,
                               int padding, int rounded, int insideColor) {
        this.insideColor = insideColor;
        this.outsideColor = outsideColor;
        this.rounded = rounded;
        this.padding = padding;
    }

    protected float radius;
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = this.getBounds();

        // A new Paint is made each draw, so no settings carry over from a previous call.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(outsideColor);

        if (padding > 0) {

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(padding);

            RectF rectf = new RectF();
            // Half the stroke lies outside its path, so insetting by padding / 2 keeps the outline
            // within the bounds; padding 6 insets 3, padding 5 insets 2.
            rectf.left = rect.left + padding / 2;
            rectf.top = rect.top + padding / 2;
            rectf.right = rect.right - padding / 2;
            rectf.bottom = rect.bottom - padding / 2;
            canvas.drawRoundRect(rectf, rounded, rounded, paint);

            // Filled only when insideColor != 0. The two-arg constructor leaves padding 0, so it
            // takes the solid branch.
            if (insideColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(insideColor);
                // The fill is inset by the full padding so it begins where the stroke ends, and it
                // reuses the same radius rounded.
                rectf.left = rect.left + padding;
                rectf.top = rect.top + padding;
                rectf.right = rect.right - padding;
                rectf.bottom = rect.bottom - padding;
                canvas.drawRoundRect(rectf,rounded , rounded, paint);
            }

        } else {
            RectF rectf = new RectF();
            rectf.left = rect.left;
            rectf.top = rect.top;
            rectf.right = rect.right;
            rectf.bottom = rect.bottom;
            // Radius values larger than half the width or height produce the same shape as half,
            // so an oversized rounded gives a pill shape.
            canvas.drawRoundRect(rectf, rounded, rounded, paint);
        }
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Both overrides ignore their input, so alpha or a color filter set on this drawable is not
     * applied.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
