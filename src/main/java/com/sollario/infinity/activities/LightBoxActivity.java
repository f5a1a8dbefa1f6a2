package com.sollario.infinity.activities;

/**
 * Shows a template as a light box over the previous, dimmed screen (the manifest gives it a
 * translucent, dimming theme). With the "lightBox" extra, ViewMaker sizes the template's root to
 * the "width" and "height" extras (dp, else the screen), and activity_infinity centres it.
 */
public class LightBoxActivity extends InfinityActivity {
}
