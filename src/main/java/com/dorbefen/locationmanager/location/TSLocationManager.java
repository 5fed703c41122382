/*
 * Asks the system LocationManager for the best enabled provider under empty Criteria, which gives
 * a provider name such as "gps", or null when none is enabled.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.*;

public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    public String getCurrentLocationProvider() {
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
