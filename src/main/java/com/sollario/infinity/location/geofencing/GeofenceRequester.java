package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.List;

/**
 * Registers geofences with location services (here: the app's register of geofences, as the
 * location service itself is a stand-in). One request at a time.
 */
public class GeofenceRequester {
    protected Activity activity;
    protected boolean inProgress;
    protected PendingIntent requestPendingIntent;

    public GeofenceRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * @throws UnsupportedOperationException while an earlier request is still running
     */
    public void addGeofences(List<Geofence> geofences) {
        // Busy only after setInProgressFlag(true); this call sets and clears the flag itself.
        if (inProgress) throw new UnsupportedOperationException();
        inProgress = true;
        for (Geofence geofence : geofences) {
            // Keyed by request id, so a fence whose id is already registered replaces the old one
            // and keeps its place in the map's order.
            GeofenceUtils.registeredGeofences.put(geofence.getRequestId(), geofence);
        }
        inProgress = false;
    }

    public void setInProgressFlag(boolean flag) {
        inProgress = flag;
    }

    /**
     * The intent location services fire on a transition.
     */
    public PendingIntent getRequestPendingIntent() {
        if (requestPendingIntent == null) {
            Intent intent = new Intent(GeofenceUtils.ACTION_GEOFENCE_TRANSITION).setPackage(activity.getPackageName());
            // Made once and cached. setPackage keeps the broadcast inside this app; FLAG_IMMUTABLE
            // stops holders of the intent from filling in or changing its extras.
            requestPendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return requestPendingIntent;
    }
}
