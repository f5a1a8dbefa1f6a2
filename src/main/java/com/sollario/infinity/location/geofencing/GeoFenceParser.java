/*
 * Turns the fence-list text into PS_GeoFence objects with org.json, one per array element, in
 * array order.
 */
package com.sollario.infinity.location.geofencing;

import com.sollario.infinity.location.models.PS_GeoFence;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the downloaded fence list: a JSON array of objects whose keys are PS_GeoFence's field
 * names. Gives an empty list when the text does not parse.
 */
public class GeoFenceParser {

    public ArrayList<PS_GeoFence> parse(String json) {
        ArrayList<PS_GeoFence> fences = new ArrayList<PS_GeoFence>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PS_GeoFence fence = new PS_GeoFence();
                // Missing keys do not throw: absent strings become empty, absent coordinates and
                // radius NaN, and absent expiration 0, which PS_GeoFence reads as never expiring.
                fence.locationID = item.optString("locationID");
                fence.title = item.optString("title");
                fence.latitude = item.optDouble("latitude");
                fence.longitude = item.optDouble("longitude");
                fence.radius = (float) item.optDouble("radius");
                fence.expiration = item.optLong("expiration");
                // has() makes a missing key give null rather than the empty string optString would
                // return.
                fence.entryPush = item.has("entryPush") ? item.optString("entryPush") : null;
                fence.exitPush = item.has("exitPush") ? item.optString("exitPush") : null;
                fences.add(fence);
            }
        } catch (Exception ex) {
            // A failure partway, such as an element that is not an object, keeps the fences parsed
            // before it.
            ex.printStackTrace();
        }
        return fences;
    }
}
