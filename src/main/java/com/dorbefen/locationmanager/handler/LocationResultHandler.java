/*
 * Turns one geofence transition into logged, enriched and stored location data, all from inside
 * the constructor. It plays a debug sound for the transition and logs the triggering geofence ids.
 * It then adds extras to the triggering location and posts a TSLocation on EventBus. Next, for
 * each triggering geofence that GeofenceDAO knows, it builds a GeofenceEvent, persists its
 * location and posts the event. Persisting goes to a PersistEvent subscriber when one exists and
 * to LocationDAO otherwise. The background task taskId is stopped one second after the work ends,
 * through the main looper.
 */
package com.dorbefen.locationmanager.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.permissions.PersistPermission;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationResultHandler {
    public static String logPrefix = Application.decodeString("");
    /**
     * Identifies the background task that each delayed stop ends; set once in the constructor.
     */
    private int taskId;
    private Context context;

    /**
     * All work runs inside the constructor on the calling thread, so building the object is the
     * whole call; the context is kept because the delayed stops still use it.
     */
    public LocationResultHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;

        this.handleLocationResult(geofencingEvent);
    }

    /**
     * Posts to the main looper instead of stopping directly, so the task ends one delay later on
     * the main thread. Each call schedules its own stop, so two persisted geofences schedule two
     * stops of the same task id.
     */
    private void stopBackgroundTaskDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                TSLog.logger.debug(LocationResultHandler.logPrefix + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        // A location without extras gets a fresh bundle, which setExtras attaches at the end.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // Sticky broadcast: registering a null receiver returns the last intent, if any.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));

        // With no sticky intent, the ratio and the flag are not written at all.
        if (stickyIntent != null) {
            int value = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            int total = stickyIntent.getIntExtra(Application.decodeString(""), -1);

            // The cast makes this a float division: value 45 with total 100 gives 0.45, where
            // integer division would give 0.
            float ratio = value / (float) total;
            extras.putFloat(Application.decodeString(""), ratio);

            int state = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            // True only for state 2 or 5; a missing extra (-1) or any other value gives false.
            boolean stateMatches = state == 2 ||
                    state == 5;
            extras.putBoolean(Application.decodeString(""), stateMatches);
        }

        location.setExtras(extras);
    }

    private void handleLocationResult(GeofencingEvent geofencingEvent) {
        String transitionLabel = Application.decodeString("");
        String debugSound;

        // Unknown transitions play no sound and keep the label's initial value.
        switch(geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                debugSound = Application.decodeString("");
                transitionLabel = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                debugSound = Application.decodeString("");
                transitionLabel = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                debugSound = Application.decodeString("");
                transitionLabel = Application.decodeString("");
                break;
            default:
                debugSound = "";
                break;
        }
        TSMediaPlayer.getInstance().debug(context, debugSound);

        StringBuilder sb = new StringBuilder();

        sb.append(TSLog.header(Application.decodeString("") + transitionLabel));
        // One boxed row per triggering geofence id, between the header and the closing string.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();

        // Must run before the extras are read back below, because it attaches a non-null bundle
        // that the following puts write into.
        addExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        Bundle extras    = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decodeString(""), isMoving);

        float odometer   = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // Posted once per transition, before any per-geofence work, and the only post that carries
        // the current location provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        boolean persisted = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // With a limit of 0 nothing is persisted, persisted stays false, and the stop is
            // scheduled after the loop.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsfence = geofenceDAO.find(geofence.getRequestId());
                // A geofence unknown to the DAO is logged and skipped; no GeofenceEvent is posted
                // for it.
                if (tsfence == null) {
                    TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                    continue;
                }

                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                GeofenceEvent event = new GeofenceEvent(geofencingEvent, tsfence, tsLocation);
                // Each known geofence persists its own TSLocation, so one transition that triggers
                // two stored geofences writes two records.
                persistLocation(event.getLocation());
                persisted = true;

                EventBus.getDefault().post(event);
            }
        }
        // Only when nothing reached persistLocation, since persistLocation schedules its own stop.
        if (!persisted) {
            stopBackgroundTaskDelayed(1000);
        }
    }

    /**
     * Sends a location either to a PersistEvent subscriber, which takes priority, or to the local
     * LocationDAO. Every branch ends by scheduling the task stop. In the auto-sync branch the stop
     * comes from the sync callbacks, so the task lives until the sync reports back.
     */
    private void persistLocation(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            stopBackgroundTaskDelayed(1000);
            return;
        }

        // When any PersistEvent subscriber is registered, the location goes only to it and is
        // never written to LocationDAO.
        boolean foundPersistSubscriber = EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class);
        if (foundPersistSubscriber) {
            if (PersistPermission.getInstance().isGranted(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // Local storage is skipped when days to persist is 0 or persistence is off.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopBackgroundTaskDelayed(1000);
                return;
            }
            LocationDAO locationDAO = LocationDAO.getInstance(context);

            // A successful write returns early so the final stop is not scheduled twice; a false
            // result falls through to the error log and that stop.
            if (locationDAO.persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        public void onSuccess(List<LocationModel> records) {
                            stopBackgroundTaskDelayed(1000);
                        }
                        public void onFailure(String error) {
                            stopBackgroundTaskDelayed(1000);
                        }
                    });
                } else {
                    stopBackgroundTaskDelayed(1000);
                }
                return;
            }
            TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
        }
        stopBackgroundTaskDelayed(1000);
    }
}
