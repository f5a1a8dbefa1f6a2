package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;

import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.List;

/**
 * Removes registered geofences, by id or all those of a request's intent. One request at a
 * time.
 */
public class GeofenceRemover {
    protected Activity activity;
    protected boolean inProgress;

    public GeofenceRemover(Activity activity) {
        this.activity = activity;
    }

    /**
     * @throws IllegalArgumentException for no ids
     * @throws UnsupportedOperationException while an earlier request is still running
     */
    public void removeGeofencesById(List<String> geofenceIds) {
        // Checked before the busy flag, so an empty or null list is rejected even while idle.
        if (geofenceIds == null || geofenceIds.isEmpty()) throw new IllegalArgumentException();
        if (inProgress) throw new UnsupportedOperationException();
        // Set and cleared within this call, so the busy check above only trips after
        // setInProgressFlag(true).
        inProgress = true;
        for (String id : geofenceIds) {
            GeofenceUtils.registeredGeofences.remove(id);
        }
        inProgress = false;
    }

    /**
     * Removes every geofence registered with that intent (the app registers all with one).
     */
    public void removeGeofencesByIntent(PendingIntent requestIntent) {
        if (inProgress) throw new UnsupportedOperationException();
        // requestIntent is not used and inProgress is not set; every registered geofence goes.
        GeofenceUtils.registeredGeofences.clear();
    }

    /**
     * Marks a request as running or finished from outside.
     */
    public void setInProgressFlag(boolean flag) {
        inProgress = flag;
    }
}
