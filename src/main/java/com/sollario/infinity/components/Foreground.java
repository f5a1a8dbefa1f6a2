package com.sollario.infinity.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Tracks whether any of the app's activities is started and tells its listeners when the app
 * goes to the background (the last started activity stops) or comes back to the foreground.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    protected int startedActivities;
    /**
     * This starts false, so the first activity start at launch does not count as coming back to
     * the foreground.
     */
    protected boolean wasBackground;
    protected ArrayList<Listener> listeners = new ArrayList<Listener>();

    protected Application application;

    /**
     * Makes the one instance, watching the given application's activities.
     */
    public static Foreground init(Application application) {
        // A repeat call with the same application returns the existing instance without
        // registering again, so callbacks are not doubled.
        if (instance == null || instance.application != application) {
            instance = new Foreground();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Returns null when init has not run.
     */
    public static Foreground get() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only the move from zero to one started activity after a background trip notifies; later
        // starts do not.
        if (startedActivities == 1 && wasBackground) {
            wasBackground = false;
            // This iterates a copy, so a listener may add listeners while being told. Each call is
            // guarded so one failing listener does not stop the rest.
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                try {
                    listener.onBecameForeground();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start.
        if (startedActivities > 0) startedActivities--;
        // A rotation stops and restarts the activity; that is not a trip to the background.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            wasBackground = true;
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                try {
                    listener.onBecameBackground();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
