/*
 * Reads plugin settings from the private "TSConfig" SharedPreferences file, each getter supplying
 * its own default when the key is unset. No value is cached here: every getter reads the
 * preferences when it is called, and getInstance builds a new wrapper each time.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.*;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.*;

public class TSConfig {
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    /**
     * Malformed JSON gives an empty object instead of an exception; each call parses anew, so
     * callers can add keys without changing the stored setting.
     */
    public JSONObject getParams() {
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        // Mode 2, the default, keeps everything; 1 keeps only non-geofence locations; -1 keeps
        // only geofence ones; any other value, such as 0, keeps none.
        int mode = prefs.getInt("persistMode", 2);
        boolean geofence = location.getEvent().equals("geofence");
        return mode == 2 || (mode == 1 && !geofence) || (mode == -1 && geofence);
    }
}
