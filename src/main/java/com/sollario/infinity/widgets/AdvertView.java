package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for an advert: advert networks are a service not rebuilt here, so the view shows a
 * plain placeholder naming the advert it would show.
 */
public class AdvertView extends FrameLayout {
    /**
     * All values are kept as the template's strings. Width and height are shown as given, without
     * parsing.
     */
    public String adType, adNetwork, adUnit, adWidth, adHeight, adImageUrl;

    protected TextView placeholder;

    public AdvertView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setText("Advert");
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Called after each advert field is set, in any order: shows what is known so far.
     */
    public void loadAdvert() {
        // The text is rebuilt on every call, so repeated calls never pile up text.
        String text = "Advert";
        if (adType != null) text += " (" + adType + ")";
        // The size is shown only once both width and height are known.
        if (adWidth != null && adHeight != null) text += "\n" + adWidth + " x " + adHeight;
        placeholder.setText(text);
    }
}
