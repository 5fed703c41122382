/*
 * A geofence identifier with its extras kept as unparsed JSON text.
 */
package com.dorbefen.locationmanager.geofence;

public record TSGeofence(String identifier, String extras) {
}
