// Stand-in for Google Play services' Geofence: a circular region with transition types; nothing monitors it.
package com.google.android.gms.location;

/**
 * A geofence: a circle around a point, its request id, transition types and expiry.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    /** Builds a Geofence. */
    class Builder {

        protected String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Geofence build() {
            final String id = requestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }
            };
        }
    }
}
