package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        location.setGeofence(geofence, new String[] {"", "ENTER", "EXIT", "", "DWELL"}[geofencingEvent.getGeofenceTransition()]);
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
