/*
 * Builds Drawable objects from color and dimension resource ids, resolving them through the
 * application context and handing plain color ints and pixel sizes to RoundedColorDrawable,
 * HalfCircleDrawable, CircleColorDrawable or a StateListDrawable. A shared instance comes from
 * getInstance, though the public constructor also allows separate ones. Several methods treat a
 * resource id of 0 as not given: in the circle and half-circle builders a fill of 0 falls back to
 * R.color.primary, and a stroke of 0 is passed on as the color int 0.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;

import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.widget.CircleColorDrawable;
import com.quadara.yogrt.android.widget.HalfCircleDrawable;
import com.quadara.yogrt.android.widget.RoundedColorDrawable;

public class DrawableColorUtil {
    private static DrawableColorUtil mInstance;
    /**
     * Only the application context is stored, so the cached instance keeps no reference to the
     * Activity or other context passed in.
     */
    protected Context mApplicationContext;

    public DrawableColorUtil(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call without locking; later calls return it and ignore
     * their context argument.
     */
    public static DrawableColorUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DrawableColorUtil(context);
        }
        return mInstance;
    }

    /**
     * radiusDimen is a dimension resource id converted to whole pixels by getDimensionPixelSize.
     */
    public Drawable getRoundColorDrawable(int colorResId, int radiusDimen) {
        RoundedColorDrawable drawable = new RoundedColorDrawable(ContextCompat.getColor(mApplicationContext, colorResId),
                mApplicationContext.getResources().getDimensionPixelSize(radiusDimen));
        return drawable;
    }

    public Drawable getRoundColorDrawable(int colorResId) {
        // Uses a corner radius of 0.
        RoundedColorDrawable drawable = new RoundedColorDrawable(ContextCompat.getColor(mApplicationContext, colorResId), 0);
        return drawable;
    }

    /**
     * Fill and stroke ids of 0 skip the lookup and pass color int 0, which is fully transparent in
     * Android's ARGB encoding; widthResId and radiusDimen are always resolved, so they must be
     * valid dimension ids.
     */
    public Drawable getHollowRoundColorDrawable(int colorResId, int widthResId, int radiusDimen, int strokeColor) {
        int color = 0;
        int stcolor = 0;
        if (colorResId != 0) {
            color = ContextCompat.getColor(mApplicationContext, colorResId);
        }

        if (strokeColor != 0) {
            stcolor = ContextCompat.getColor(mApplicationContext, strokeColor);
        }

        RoundedColorDrawable drawable = new RoundedColorDrawable(color,
                mApplicationContext.getResources().getDimensionPixelSize(widthResId),
                mApplicationContext.getResources().getDimensionPixelSize(radiusDimen),
                stcolor);
        return drawable;
    }

    public Drawable getHalfCircleDrawable(int colorResId) {
        HalfCircleDrawable circle = new HalfCircleDrawable(ContextCompat.getColor(mApplicationContext, colorResId));
        return circle;
    }

    public StateListDrawable getClickableDrawable(int normalcolorResId, int pressedcolorResId) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable shows the first entry whose state matches, and WILD_CARD matches every
        // state, so the pressed entry must be added first or it would never be shown.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(mApplicationContext, pressedcolorResId)));
        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(ContextCompat.getColor(mApplicationContext, normalcolorResId)));
        return stateListDrawable;
    }

    public StateListDrawable getClickableDrawable(Drawable normal, Drawable disable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The drawable named disable is the one shown while pressed.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, disable);
        stateListDrawable.addState(StateSet.WILD_CARD, normal);
        return stateListDrawable;
    }

    public Drawable getHalfCircleDrawable(int colorResId, int radius, int strokeColor) {
        int color = colorResId == 0 ? ContextCompat.getColor(mApplicationContext, R.color.primary) :
                ContextCompat.getColor(mApplicationContext, colorResId);

        int stcolor = strokeColor == 0 ? 0 : ContextCompat.getColor(mApplicationContext, strokeColor);
        HalfCircleDrawable circle = new HalfCircleDrawable(color,
                mApplicationContext.getResources().getDimensionPixelSize(radius),
                stcolor);
        return circle;
    }

    /**
     * Differs from getHalfCircleDrawable(int, int, int) only in taking the radius from
     * getDimensionPixelOffset, which truncates the scaled value, where getDimensionPixelSize
     * rounds it and makes any nonzero size at least one pixel.
     */
    public Drawable getHalfCircleDrawableOffset(int colorResId, int radius, int strokeColor) {
        int color = colorResId == 0 ? ContextCompat.getColor(mApplicationContext, R.color.primary) :
                ContextCompat.getColor(mApplicationContext, colorResId);

        int stcolor = strokeColor == 0 ? 0 : ContextCompat.getColor(mApplicationContext, strokeColor);
        HalfCircleDrawable circle = new HalfCircleDrawable(color,
                mApplicationContext.getResources().getDimensionPixelOffset(radius),
                stcolor);
        return circle;
    }

    public Drawable getHollowCircleColorDrawable(int colorResId, int radius, int strokeColor) {
        int color = colorResId == 0 ? ContextCompat.getColor(mApplicationContext, R.color.primary) :
                ContextCompat.getColor(mApplicationContext, colorResId);

        int stcolor = strokeColor == 0 ? 0 : ContextCompat.getColor(mApplicationContext, strokeColor);
        CircleColorDrawable circle = new CircleColorDrawable(color,
                mApplicationContext.getResources().getDimensionPixelSize(radius),
                stcolor);
        return circle;
    }



}
