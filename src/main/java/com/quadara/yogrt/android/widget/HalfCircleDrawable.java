/*
 * Draws a rounded rectangle over its bounds with a corner radius of half the bounds height, so the
 * short ends are full semicircles. With padding above 0 it strokes an outline padding pixels wide
 * in outsideColor and, when insideColor is nonzero, fills the area inside that outline; with
 * padding 0 it fills the whole shape with outsideColor.
 */
package com.quadara.yogrt.android.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 这是一个画半圆（椭圆）形背景色的Drawable，可以让你的imageview直接设置背景色，且边角是切的圆形（而不是直角），当然也可能是包括其它控件
 */
public class HalfCircleDrawable extends Drawable {
    /**
     * Zero means no inner fill is drawn.
     */
    private int insideColor;

    private int outsideColor;

    /**
     * 边框的宽度。
     */
    private int padding;


    public HalfCircleDrawable(int outsideColor) {
        this.outsideColor = outsideColor;
    }


    /**
     * @param outsideColor 外围颜色
     * @param padding      边框的宽度
     * @param insideColor  内部颜色，不为0时才填充
     */
    public HalfCircleDrawable(int outsideColor, int padding, int insideColor) {
        this.insideColor = insideColor;
        this.outsideColor = outsideColor;
        this.padding = padding;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = this.getBounds();

        // A fresh Paint is built on every draw call, so no paint state carries over between draws.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(outsideColor);
        // E.g. bounds 120 by 40 give radius 20, so each end is a semicircle of diameter 40.
        int corners = rect.height() / 2;   // 圆角半径为高度的一半

        if (padding > 0) {

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(padding);

            RectF rectf = new RectF();
            // A stroke is centred on its path, so insetting by half the width keeps the outline
            // inside the bounds; padding 6 insets 3. Integer division drops odd halves, so padding
            // 5 insets 2.
            rectf.left = rect.left + padding / 2;
            rectf.top = rect.top + padding / 2;
            rectf.right = rect.right - padding / 2;
            rectf.bottom = rect.bottom - padding / 2;
            canvas.drawRoundRect(rectf, corners, corners, paint);

            // Filled only when insideColor != 0. The one-arg constructor leaves padding 0, so that
            // shape is filled solid with outsideColor.
            if (insideColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(insideColor);
                // Inset by the full padding so the fill starts where the stroke ends, while still
                // using the radius taken from the outer height.
                rectf.left = rect.left + padding;
                rectf.top = rect.top + padding;
                rectf.right = rect.right - padding;
                rectf.bottom = rect.bottom - padding;
                canvas.drawRoundRect(rectf, corners, corners, paint);
            }

        } else {
            RectF rectf = new RectF();
            rectf.left = rect.left;
            rectf.top = rect.top;
            rectf.right = rect.right;
            rectf.bottom = rect.bottom;
            canvas.drawRoundRect(rectf, corners, corners, paint);
        }
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, since the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Both overrides ignore their input, so alpha or a color filter set on this drawable has no
     * effect on drawing.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
