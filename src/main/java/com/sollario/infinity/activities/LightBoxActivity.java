package com.sollario.infinity.activities;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows a template as a light box over the previous, dimmed screen (the manifest gives it a
 * translucent, dimming theme). With the "lightBox" extra, ViewMaker sizes the template's root to
 * the "width" and "height" extras (dp, else the screen); this activity centres it.
 */
public class LightBoxActivity extends InfinityActivity {

    /**
     * The fragment's view is a full-size frame around the template's root, so the root is
     * centred in that frame (before ViewMaker sizes it, keeping the same parameters).
     */
    @Override
    protected void viewLoaded(final View v) {
        super.viewLoaded(v);
        try {
            View frame = templateFragment.getView();
            // Only the first child is centred. A frame without children, or a child without frame
            // parameters, is left as it is.
            if (frame instanceof ViewGroup && ((ViewGroup) frame).getChildCount() > 0) {
                ViewGroup.LayoutParams params = ((ViewGroup) frame).getChildAt(0).getLayoutParams();
                // Gravity applies only to FrameLayout parameters, so other kinds are skipped.
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
