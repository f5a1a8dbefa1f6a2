package com.sollario.infinity.location.models;

/**
 * One geofence from the downloaded fence list: a circle (metres) around a point, with the push
 * messages to show on entering and leaving it (null when there is none).
 */
public class PS_GeoFence {
    public String locationID;
    public String title;
    public double latitude;
    public double longitude;
    /**
     * A float, as location services' circular regions take the radius in metres.
     */
    public float radius;
    /** Milliseconds; 0 or less means it never expires. */
    public long expiration;
    public String entryPush;
    public String exitPush;
}
