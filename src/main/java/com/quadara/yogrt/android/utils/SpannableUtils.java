/*
 * Colors the first case-insensitive occurrence of one string inside another and returns a
 * SpannableString of the original text.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SpannableUtils {

    public static SpannableString genSpannableLow(Context context, String textTotal, String textStrip, int colorId) {
        ForegroundColorSpan stripSpan = new ForegroundColorSpan(
            ContextCompat.getColor(context, colorId));
        String total = textTotal.toLowerCase();
        String strip = textStrip.toLowerCase();
        SpannableString spannable = SpannableString.valueOf(textTotal);
        // The positions come from lowercased copies, but the span covers the original text.
        // textStrip must occur in textTotal, because otherwise indexOf gives -1, which is not a
        // valid span start.
        spannable.setSpan(stripSpan, total.indexOf(strip),
                total.indexOf(strip) + textStrip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

}
