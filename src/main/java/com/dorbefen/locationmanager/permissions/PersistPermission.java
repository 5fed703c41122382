/*
 * Reports persistence as granted only once some plugin id is registered on the
 * BackgroundGeolocation singleton.
 */
package com.dorbefen.locationmanager.permissions;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

public class PersistPermission {
    public static PersistPermission getInstance() {
        return new PersistPermission();
    }

    public boolean isGranted(Context context) {
        return BackgroundGeolocation.getInstance(context).hasPlugin();
    }
}
