package com.sollario.infinity.activities;

/**
 * Shows a template over the previous screen in a see-through window (the manifest gives it a
 * translucent theme), so whatever the template leaves empty shows the screen beneath.
 */
public class TransparentInfinityActivity extends InfinityActivity {
}
