/*
 * TextView whose background is built from customLinearLayout styleable attributes: separate
 * colours for the disabled, pressed and normal states, with optional rounded corners sized by a
 * dimension resource. Only the two constructors that take attributes build this background.
 * setBackgroundColor later replaces it at runtime with a single-state shape built from a colour
 * resource.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.TextView;

import com.quadara.yogrt.android.sdk.R;

public class CustomButton2View extends TextView {

    public CustomButton2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontPatch(context, attrs);
        applyButtonBackground(context, attrs);

    }

    public CustomButton2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontPatch(context, attrs);
        applyButtonBackground(context, attrs);
    }

    public CustomButton2View(Context context) {
        super(context);
    }

    private void applyButtonBackground(Context context, AttributeSet attrs) {
        // The TypedArray is recycled at the end of this method. Each colour uses 0 to mean
        // "unset", so an explicitly transparent colour attribute is treated as absent.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.customLinearLayout);
        int pressedColor = 0;
        int normalColor = 0;
        int disabledColor = 0;
        boolean useRounded = false;

        if (arr != null && arr.length() > 0) {
            pressedColor = arr.getColor(R.styleable.customLinearLayout_pressedColor, pressedColor);
            normalColor = arr.getColor(R.styleable.customLinearLayout_normalColor, normalColor);
            disabledColor = arr.getColor(R.styleable.customLinearLayout_disabledColor, disabledColor);
            useRounded = arr.getBoolean(R.styleable.customLinearLayout_showRounded, useRounded);
        }

        float[] roundRadii = null;
        if (useRounded) {
            int cornerRadius = getResources().getDimensionPixelSize(R.dimen.button_corner_radius);
            // Eight radii give one x/y pair for each of the four corners, all set to the same
            // value.
            roundRadii = new float[8];
            for (int i = 0; i <= 7; i++) {
                roundRadii[i] = cornerRadius;
            }
        }

        // A StateListDrawable picks the first entry that matches, so the disabled entry is added
        // first, then pressed, and the wildcard normal entry last, because the wildcard matches
        // every state.
        StateListDrawable d = null;
        if (disabledColor != 0) {
            ShapeDrawable sd = new ShapeDrawable();
            if (useRounded) {
                sd.setShape(new RoundRectShape(roundRadii, null, null));
            } else {
                sd.setShape(new RectShape());
            }
            sd.getPaint().setColor(disabledColor);
            // The shape copies the view's current padding, so the view keeps its padding when the
            // background's padding is applied.
            sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            d = new StateListDrawable();
            // A negated attribute id matches when the view is not enabled.
            d.addState(new int[]{-android.R.attr.state_enabled}, sd);
        }

        if (pressedColor != 0) {
            ShapeDrawable sd = new ShapeDrawable();
            if (useRounded) {
                sd.setShape(new RoundRectShape(roundRadii, null, null));
            } else {
                sd.setShape(new RectShape());
            }
            sd.getPaint().setColor(pressedColor);
            sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            if (d == null) {
                d = new StateListDrawable();
            }
            d.addState(new int[]{android.R.attr.state_pressed}, sd);
        }

        // This runs whenever a disabled or pressed entry exists, even if normalColor is 0, so
        // other states still get an entry. With normalColor 0 that entry paints colour 0, which is
        // transparent.
        if ((normalColor != 0) || (d != null)) {
            ShapeDrawable sd = new ShapeDrawable();
            if (useRounded) {
                sd.setShape(new RoundRectShape(roundRadii, null, null));
            } else {
                sd.setShape(new RectShape());
            }
            sd.getPaint().setColor(normalColor);
            sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            if (d == null) {
                d = new StateListDrawable();
            }
            d.addState(StateSet.WILD_CARD, sd);

        }

        if (d != null) {
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(d);
            } else {
                setBackgroundDrawable(d);
            }
        }

        if (arr != null) {
            arr.recycle();
        }
    }

    /**
     * colorInt is a colour resource id resolved through ContextCompat, not a packed colour value.
     * useRounded applies the same corner radius resource as the XML path, and the single wildcard
     * entry shows this colour in every state.
     */
    public void setBackgroundColor(int colorInt, boolean useRounded) {
        float[] roundRadii = null;
        if (useRounded) {
            int cornerRadius = getResources().getDimensionPixelSize(R.dimen.button_corner_radius);
            roundRadii = new float[8];
            for (int i = 0; i <= 7; i++) {
                roundRadii[i] = cornerRadius;
            }
        }
        ShapeDrawable sd = new ShapeDrawable();
        if (useRounded) {
            sd.setShape(new RoundRectShape(roundRadii, null, null));
        } else {
            sd.setShape(new RectShape());
        }
        sd.getPaint().setColor(ContextCompat.getColor(getContext(), colorInt));
        sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        StateListDrawable d = new StateListDrawable();
        d.addState(StateSet.WILD_CARD, sd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(d);
        } else {
            setBackgroundDrawable(d);
        }

    }

    private void applyFontPatch(Context context, AttributeSet attrs) {
    }

}
