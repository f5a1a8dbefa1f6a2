/*
 * Holds the transition action, the request and removal kinds, and one process-wide map of
 * registered geofences.
 */
package com.sollario.infinity.location.helpers;

import com.google.android.gms.location.Geofence;

import java.util.LinkedHashMap;

/**
 * Geofencing constants, and the geofences currently registered (by request id).
 */
public class GeofenceUtils {

    public enum REQUEST_TYPE { ADD, REMOVE }

    public enum REMOVE_TYPE { LIST, INTENT }

    public static final String ACTION_GEOFENCE_TRANSITION = "com.sollario.infinity.ACTION_GEOFENCE_TRANSITION";

    /**
     * Insertion ordered and keyed by request id, so adding an id again replaces its geofence.
     */
    public static final LinkedHashMap<String, Geofence> registeredGeofences = new LinkedHashMap<String, Geofence>();
}
