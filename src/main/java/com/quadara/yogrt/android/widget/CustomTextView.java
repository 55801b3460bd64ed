/*
 * AppCompatTextView that gets a rounded-rectangle background in the normal colour, but only when
 * the XML sets both a nonzero normalColor and showRounded. There are no pressed or disabled
 * states. The constructor without attributes skips the background entirely.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.quadara.yogrt.android.sdk.R;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontPatch(context, attrs);
        applyButtonBackground(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontPatch(context, attrs);
        applyButtonBackground(context, attrs);
    }

    public CustomTextView(Context context) {
        super(context);
        applyFontPatch(context, null);
    }


    private void applyButtonBackground(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.customLinearLayout);
        int normalColor = 0;
        boolean useRounded = false;

        if (arr != null && arr.length() > 0) {
            normalColor = arr.getColor(R.styleable.customLinearLayout_normalColor, normalColor);
            useRounded = arr.getBoolean(R.styleable.customLinearLayout_showRounded, useRounded);
        }

        float[] roundRadii = null;
        // Both conditions are required; a normal colour without showRounded leaves the existing
        // background untouched.
        if (useRounded && normalColor != 0) {
            int cornerRadius = getResources().getDimensionPixelSize(R.dimen.button_corner_radius);
            roundRadii = new float[8];
            for (int i = 0; i <= 7; i++) {
                roundRadii[i] = cornerRadius;
            }
            ShapeDrawable sd = new ShapeDrawable();
            sd.setShape(new RoundRectShape(roundRadii, null, null));
            sd.getPaint().setColor(normalColor);
            // The shape copies the view's current padding so that setting the background keeps it.
            sd.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            // Applied only on API 16 and up, where setBackground exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(sd);
            }
        }

        // Recycled whether or not a background was built.
        if (arr != null) {
            arr.recycle();
        }

    }

    private void applyFontPatch(Context context, AttributeSet attrs) {
    }

}
