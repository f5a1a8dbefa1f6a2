/*
 * Base activity that runs a fixed start-up order for its subclasses. onCreate caches the
 * application object, applies the rotation lock, runs the preContentSetup hook and inflates the
 * layout from getLayout. After that it either closes the activity when the application is null,
 * or, when the application reports isAppRunning, runs setupViews and sets the action bar up for up
 * navigation with no title or icon. onResume repeats the null check. Subclasses must supply
 * getLayout and may override the empty hooks.
 */
package com.sollario.infinity.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.sollario.infinity.InfinityApplication;

public abstract class BasicActivity extends FragmentActivity {
    protected InfinityApplication application;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (InfinityApplication) getApplication();
        // The orientation request and preContentSetup both run before setContentView, so they take
        // effect before the layout is inflated.
        setRotationLock();
        preContentSetup();
        setContentView(getLayout());
        // When the application is present but isAppRunning is false, both setupViews and the
        // action-bar setup are skipped.
        if (application == null) {
            relaunchApp();
        } else if (application.isAppRunning) {
            setupViews();
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayShowTitleEnabled(false);
                // A transparent colour resource is used as the icon, which hides it while the home
                // button stays enabled.
                getActionBar().setIcon(android.R.color.transparent);
                getActionBar().setDisplayUseLogoEnabled(false);
            }
        }
    }

    protected void setRotationLock() {
        // Every screen except an extra-large tablet is held in portrait.
        if (!application.isXLargeTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected abstract int getLayout();

    protected void preContentSetup() {
    }

    protected void setupViews() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getApplication() == null) {
            relaunchApp();
        }
    }

    /**
     * Makes the window pan rather than resize when the soft keyboard opens, and keeps the keyboard
     * hidden when the window first gains focus.
     */
    protected void setKeyboardConfig() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing but close the activity, and skips the call if it is already finishing, so the
     * checks in onCreate and onResume do not finish it twice.
     */
    protected void relaunchApp() {
        if (!isFinishing()) {
            finish();
        }
    }
}
