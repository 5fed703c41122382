/*
 * Tags a TSLocation with the geofence that fired and the name of its transition, then carries it.
 * The constructor changes the location it is given, so that location and getLocation are the same
 * object.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.*;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        location.setGeofence(geofence, switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT";
            // Any transition other than enter or exit, dwell included, becomes "DWELL".
            default -> "DWELL";
        });
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
