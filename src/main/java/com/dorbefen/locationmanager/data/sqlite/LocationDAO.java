/*
 * Singleton SQLiteOpenHelper for tslocationmanager.db that creates the locations and geofences
 * tables on first open. Locations are inserted as serialized TSLocation JSON, read back all at
 * once as LocationModel rows and deleted by id. GeofenceDAO reads the geofences table through this
 * same helper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.*;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.*;

import org.json.JSONException;

public class LocationDAO extends SQLiteOpenHelper {
    private static LocationDAO instance;

    private LocationDAO(Context context) {
        super(context, "tslocationmanager.db", null, 1);
    }

    public static synchronized LocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDAO(context.getApplicationContext());
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, extras TEXT NOT NULL DEFAULT '{}')");
    }

    /**
     * Called only when the version given to super rises above the stored one, so at version 1 it
     * does not run.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        try {
            values.put("json", location.toJson().toString());
        } catch (JSONException e) {
            return false;
        }
        // insert returns -1 when it fails, so false covers both a JSON error and a failed insert.
        return getWritableDatabase().insert("locations", null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Reads every row in no set order; an empty table gives an empty list.
        try (Cursor cursor = getWritableDatabase().rawQuery("SELECT id, json FROM locations", null)) {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        for (LocationModel record : records) {
            // One delete per record; an id that is already gone deletes nothing and raises no
            // error.
            getWritableDatabase().delete("locations", "id = ?", new String[] {String.valueOf(record.id())});
        }
    }
}
