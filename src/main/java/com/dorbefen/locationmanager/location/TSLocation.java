/*
 * Wraps an Android Location and a detected activity with a random UUID, an optional provider name
 * and an optional geofence hit, and turns them into JSON or nested maps. setGeofence is the only
 * mutator. Once it sets a geofence, getEvent reports "geofence" and toJson adds a geofence block
 * whose extras text is parsed as JSON.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.util.Util;

import java.util.*;

import org.json.*;

public class TSLocation {
    /**
     * Generated per instance, so two wrappers of the same fix get different ids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    private TSGeofence geofence;
    private String action;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Gives an empty string, not null, when no geofence is set; TSConfig.shouldPersist compares
     * this value.
     */
    public String getEvent() {
        return geofence == null ? "" : "geofence";
    }

    public void setGeofence(TSGeofence geofence, String action) {
        this.geofence = geofence;
        this.action = action;
    }

    /**
     * putOpt skips nulls, so the provider and geofence keys are absent when unset; extras text
     * that is not valid JSON makes this throw JSONException.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("uuid", uuid).put("timestamp", location.getTime()).put("event", getEvent())
                .put("coords", new JSONObject().put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy()))
                .put("activity", new JSONObject().put("type", activity.getType()).put("confidence", activity.getConfidence()))
                .putOpt("provider", provider)
                .putOpt("geofence", geofence == null ? null : new JSONObject().put("identifier", geofence.identifier())
                        .put("action", action).put("extras", new JSONObject(geofence.extras())));
    }

    public Map<String, Object> toMap() throws JSONException {
        return Util.toMap(toJson());
    }
}
