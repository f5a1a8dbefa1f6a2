package com.sollario.infinity.widgets;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container of a mini flip's tiles.
 */
public class MiniFlipView extends FrameLayout {

    public MiniFlipView(Context context) {
        // This class adds no layout or drawing of its own; tiles are placed by whoever fills it.
        super(context);
    }
}
