/*
 * Returns a fixed unknown activity at confidence 100, never a detected one.
 */
package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService {
    public static DetectedActivity getLastActivity() {
        return new DetectedActivity(DetectedActivity.UNKNOWN, 100);
    }
}
