/*
 * A determinate horizontal bar with a centred percent label stacked over it; neither updates the
 * other, so callers set progressBar and textView themselves.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A horizontal progress bar (0 to 100) with a centred text over it, e.g. "42%".
 */
public class ProgressBarTextView extends RelativeLayout {
    public ProgressBar progressBar;
    public TextView textView;

    public ProgressBarTextView(Context context) {
        super(context);
        // The horizontal style attribute gives a bar; without it ProgressBar draws a spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        // With a max of 100, setProgress takes the percent directly.
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the bar, so it is drawn over it.
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText("0%");
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
