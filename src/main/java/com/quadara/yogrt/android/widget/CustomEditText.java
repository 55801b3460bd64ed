/*
 * EditText that always shows its cursor and adds sentence capitalisation to its input type, unless
 * the type already has that flag or matches one of the three password masks tested here.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    private int mLastTypeFace = 0;

    public CustomEditText(Context context) {
        super(context);
        init(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Called from all three constructors after the superclass has read the XML attributes, so
     * getInputType reflects any inputType set in the layout.
     */
    protected void init(Context context, AttributeSet attrs) {
        setCursorVisible(true);
        int inputType = getInputType();
        // Each variation is tested as a bit mask rather than by comparing the whole variation
        // field, so an input type counts as a match whenever it contains all the bits of a listed
        // mask.
        if ((inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != InputType
                .TYPE_TEXT_FLAG_CAP_SENTENCES
                && (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) !=
                InputType.TYPE_TEXT_VARIATION_PASSWORD
                && (inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != InputType
                .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                && (inputType & InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) != InputType
                .TYPE_TEXT_VARIATION_WEB_PASSWORD) {
            setInputType(inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    public void setDefaultTypeface() {
    }

}
