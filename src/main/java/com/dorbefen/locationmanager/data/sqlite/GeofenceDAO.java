/*
 * Looks up a geofence's extras text by identifier in the geofences table, reading through the
 * shared LocationDAO helper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

public class GeofenceDAO {
    private final LocationDAO database;

    private GeofenceDAO(Context context) {
        database = LocationDAO.getInstance(context);
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT extras FROM geofences WHERE identifier = ?", new String[] {identifier})) {
            // An unknown identifier gives null; extras is the stored text, which is '{}' when a
            // row was inserted without extras.
            return cursor.moveToFirst() ? new TSGeofence(identifier, cursor.getString(0)) : null;
        }
    }
}
