/*
 * Process-wide singleton that remembers registered plugin ids and uploads stored locations on a
 * worker thread. sync snapshots every row from LocationDAO and puts them as a JSON array under
 * "location" in the configured params. It writes that body to the configured URL and deletes
 * exactly those rows only after a 2xx reply. Any exception, a non-2xx status included, leaves the
 * rows stored and reaches onFailure. Both callbacks run on the worker thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;

import java.io.IOException;
import java.net.*;
import java.util.*;

import org.json.*;

public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;
    private final Context context;
    /**
     * hasPlugin only asks whether any id was added; a repeated id collapses in the set.
     */
    private final Set<Integer> plugins = new HashSet<>();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so later Context arguments are ignored once the
            // instance exists.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public void registerPlugin(int plugin) {
        plugins.add(plugin);
    }

    public boolean hasPlugin() {
        return !plugins.isEmpty();
    }

    public void sync(TSSyncCallback callback) {
        new Thread(() -> {
            LocationDAO locationDAO = LocationDAO.getInstance(context);
            List<LocationModel> records = locationDAO.all();
            try {
                TSConfig config = TSConfig.getInstance(context);
                JSONArray locations = new JSONArray();
                for (LocationModel record : records) {
                    locations.put(new JSONObject(record.json()));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(config.getUrl()).openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.getOutputStream().write(config.getParams().put("location", locations).toString().getBytes());
                // Integer division maps 204 to 2 and 500 to 5, so only 200 to 299 count as
                // success.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // Deletes the snapshot read above, so rows inserted during the upload stay for the
                // next sync.
                locationDAO.destroy(records);
                callback.onSuccess(records);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }
}
