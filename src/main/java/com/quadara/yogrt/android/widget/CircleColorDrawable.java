/*
 * Draws a circle centred in the drawable's bounds, with a radius of half the shorter side. With a
 * positive padding it draws a ring in the outside colour whose stroke width is the padding, then
 * fills the inner disc with the inside colour if one is set. Otherwise it draws a solid disc in
 * the outside colour. The alpha given to setAlpha scales each colour's own alpha at draw time
 * rather than replacing it.
 */
package com.quadara.yogrt.android.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class CircleColorDrawable extends Drawable {
    protected Paint paint;
    protected float radius;
    private int outsideColor;
    private int insideColor;
    private int padding;
    /**
     * Overall alpha multiplier in the 0–255 range; the default of 255 leaves each colour's own
     * alpha unchanged.
     */
    private int alpha = 255;

    public CircleColorDrawable(int outsideColor) {
        this.outsideColor = outsideColor;
        paint = new Paint();

    }

    public CircleColorDrawable(int outsideColor, int padding, int insideColor) {
        this.insideColor = insideColor;
        this.outsideColor = outsideColor;
        this.padding = padding;
        paint = new Paint();
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();

        paint.setAntiAlias(true);
        paint.setColor(outsideColor);
        // Scales the colour's alpha by the drawable alpha with integer division: colour alpha 200
        // and drawable alpha 128 give 200*128/255 = 100.
        paint.setAlpha(Color.alpha(outsideColor) * alpha / 255);

        float r;
        if (b.width() < b.height()) {
            r = b.width() / 2f;
        } else {
            r = b.height() / 2f;
        }
        if (padding > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(padding);
            // The stroke is centred on the circle's path, so a radius of r - padding/2 keeps the
            // ring inside the bounds; padding/2 is integer division, so a padding of 5 subtracts
            // 2.
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r - padding / 2, paint);
            // An inside colour of 0, which is fully transparent, skips the fill and leaves the
            // ring hollow.
            if (insideColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(insideColor);
                paint.setAlpha(Color.alpha(insideColor) * alpha / 255);
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r - padding, paint);
            }
        } else {
            // The paint style is only switched to STROKE in the padded branch, so here the Paint's
            // default FILL style draws a solid disc.
            paint.setColor(outsideColor);
            paint.setAlpha(Color.alpha(outsideColor) * alpha / 255);
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
        }

    }

    @Override public void setAlpha(int alpha) {
        // Only stored; it is applied at the next draw call.
        this.alpha = alpha;
    }

    @Override public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override public int getOpacity() {
        // Reported as translucent because the area outside the circle is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
