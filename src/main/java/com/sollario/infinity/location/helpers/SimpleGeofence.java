/*
 * Keeps one geofence's values, set by the constructor, and builds a Play services Geofence from
 * them on demand.
 */
package com.sollario.infinity.location.helpers;

import com.google.android.gms.location.Geofence;

/**
 * A geofence's values, turned into a location-services Geofence by toGeofence().
 */
public class SimpleGeofence {
    protected String id;
    protected double latitude;
    protected double longitude;
    protected float radius;
    protected long expiration;
    protected int transitionType;

    /**
     * @param expiration milliseconds, -1 for never
     * @param transitionType Geofence.GEOFENCE_TRANSITION_ENTER and/or _EXIT
     */
    public SimpleGeofence(String id, double latitude, double longitude, float radius, long expiration, int transitionType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.transitionType = transitionType;
    }

    /**
     * The id becomes the request id that GeofenceRequester keys registeredGeofences by.
     * Geofence.Builder.build rejects a null request id or unset transition types, so id and
     * transitionType must be valid before calling. An expiration of -1 matches
     * Geofence.NEVER_EXPIRE.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expiration)
                .build();
    }
}
