package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.View;

/**
 * A drawing surface for shapes, keylines and circles: holds the values the template binds, and
 * the code that makes it draws from them in its own onDraw.
 */
public class ShapeView extends View {
    /**
     * Colours and opacities are kept as the template's strings; parsing is left to the drawing
     * code.
     */
    public String foregroundColour;
    public String foregroundOpacity;
    /** null when the template did not set it. */
    public Boolean keepAspectRatio;
    /** 0 when the template did not set it. */
    public float cornerRadius;
    public String backgroundColour;
    public String opacity;
    public String objectOpacity;
    /**
     * The state name, as bound, that the drawing code reads.
     */
    public String currentStateName;

    public ShapeView(Context context) {
        super(context);
    }
}
