/*
 * Stand-in for Trestle 0.0.3 (com.github.lawloretienne:trestle; 0.0.3 is not served and later
 * versions changed this API): joins Spans into one styled text, each piece with its relative size
 * and foreground colour when set.
 */
package com.etiennelawlor.trestle.library;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.List;

public class Trestle {

    public static CharSequence getFormattedText(Context context, List<Span> spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Span span : spans) {
            int start = builder.length();
            builder.append(span.text == null ? "" : span.text);
            int end = builder.length();
            if (span.relativeSize > 0) {
                builder.setSpan(new RelativeSizeSpan(span.relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span.foregroundColor != 0) {
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, span.foregroundColor)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
