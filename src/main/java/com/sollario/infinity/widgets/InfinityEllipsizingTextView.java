package com.sollario.infinity.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * A label that ellipsizes its text at its bounds, over as many lines as its height holds.
 */
public class InfinityEllipsizingTextView extends TextView {

    public InfinityEllipsizingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact height fixes the line count; wrap_content or at_most heights keep the
        // current maximum.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && getLineHeight() > 0) {
            // Whole lines that fit inside the padding: 100 px inside with a 22 px line height
            // gives 4.
            int lines = (MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom()) / getLineHeight();
            // At least one line, so a short view still shows an ellipsis.
            lines = Math.max(lines, 1);
            // setMaxLines requests a new layout, so it is called only when the count changes.
            if (lines != getMaxLines()) setMaxLines(lines);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
