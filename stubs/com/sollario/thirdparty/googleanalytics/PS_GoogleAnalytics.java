// Stand-in for the Google Analytics wrapper: gives the tracker of a property; nothing is sent anywhere.
package com.sollario.thirdparty.googleanalytics;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Wraps the analytics tracker of one property. Every wrapper initialised with the same tracking
 * id shares one Tracker, so the hits sent through any of them can be read back from one place.
 */
public class PS_GoogleAnalytics {

    protected static final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

    /** Null until {@link #initialize} is called. */
    public Tracker tracker;

    public PS_GoogleAnalytics() {
    }

    public void initialize(String trackingId, Context app) {
        synchronized (trackers) {
            tracker = trackers.get(trackingId);
            if (tracker == null) {
                tracker = new Tracker();
                trackers.put(trackingId, tracker);
            }
        }
    }
}
