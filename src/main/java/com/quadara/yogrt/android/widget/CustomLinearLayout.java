/*
 * LinearLayout whose background is built from customLinearLayout styleable attributes: colours for
 * the disabled, pressed and normal states, with optional rounded corners sized by a dimension
 * resource. Only the constructors that take attributes build this background. setBackgroundColor
 * replaces it at runtime with one shape, in a colour resource, for all states.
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
import android.widget.LinearLayout;

import com.quadara.yogrt.android.sdk.R;

public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyButtonBackground(context, attrs);

    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyButtonBackground(context, attrs);
    }

    public CustomLinearLayout(Context context) {
        super(context);
    }

    private void applyButtonBackground(Context context, AttributeSet attrs) {
        // The TypedArray is recycled at the end. Each colour uses 0 to mean "unset", so a fully
        // transparent colour attribute counts as absent.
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
            // Four x/y radius pairs, one pair per corner, all equal.
            roundRadii = new float[8];
            for (int i = 0; i <= 7; i++) {
                roundRadii[i] = cornerRadius;
            }
        }

        // Entries are matched in the order they are added, so disabled goes first, then pressed,
        // and the catch-all wildcard last.
        StateListDrawable d = null;
        if (disabledColor != 0) {
            ShapeDrawable sd = new ShapeDrawable();
            if (useRounded) {
                sd.setShape(new RoundRectShape(roundRadii, null, null));
            } else {
                sd.setShape(new RectShape());
            }
            sd.getPaint().setColor(disabledColor);
            sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            d = new StateListDrawable();
            // A negative attribute id matches the state where the view is not enabled.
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
            // The shape keeps the view's current padding so that applying the background does not
            // change the layout's padding.
            sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            if (d == null) {
                d = new StateListDrawable();
            }
            d.addState(new int[]{android.R.attr.state_pressed}, sd);
        }

        // The wildcard entry is added only when normalColor is set. With only disabled or pressed
        // colours, the background draws nothing in the other states.
        if (normalColor != 0) {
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
            // setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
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
     * colorInt is a colour resource id resolved through ContextCompat. The single wildcard entry
     * drops any state colours that came from XML.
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

}
