/*
 * Clickable text span that draws its text bold in a fixed colour without the default underline,
 * and forwards clicks to an optional listener that takes no arguments.
 */
package com.quadara.yogrt.android.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {

    private int mColor;
    private OnSpanClickListener mListener;

    public ClickSpan(OnSpanClickListener listener, int color) {
        mListener = listener;
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies the link colour and underline first; the lines after this
        // override both, so they must come after this call.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        // set the color of text
        ds.setColor(mColor);
        ds.setFakeBoldText(true);
    }

    @Override public void onClick(View view) {
        // With a null listener, a click does nothing.
        if (mListener != null) {
            mListener.onClick();
        }
    }

    public interface OnSpanClickListener {
        void onClick();
    }
}
