// Stand-in for Google Analytics' Tracker: nothing is sent anywhere; the hits are kept so they can be read back.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracker of one analytics property. Every hit sent to it is kept, in order, in {@link #hits}.
 */
public class Tracker {

    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> params) {
        hits.add(new HashMap<String, String>(params));
    }
}
