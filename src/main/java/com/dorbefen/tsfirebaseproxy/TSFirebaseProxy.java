/*
 * Sends persisted location records to Cloud Firestore as an EventBus subscriber. A single shared
 * instance loads its collection names and write mode from SharedPreferences. The chained setters
 * change those values in memory, and save writes them back. register adds the plugin to
 * BackgroundGeolocation and subscribes to EventBus. From then on each PersistEvent reaches
 * onPersist, which builds a record from the event params and the location. It either overwrites
 * one document or adds a new one.
 */
package com.dorbefen.tsfirebaseproxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class TSFirebaseProxy {
    /**
     * Created once by getInstance and then kept for the process, so its settings come from the
     * preferences of the first context passed in.
     */
    private static TSFirebaseProxy mInstance;

    public static String TAG = "TSFirebaseProxy";
    private static final String DEFAULT_LOCATIONS_COLLECTION    = "locations";
    private static final String DEFAULT_GEOFENCES_COLLECTION    = "geofences";

    public static final String FIELD_LOCATIONS_COLLECTION = "locationsCollection";
    public static final String FIELD_GEOFENCES_COLLECTION = "geofencesCollection";
    public static final String FIELD_UPDATE_SINGLE_DOCUMENT = "updateSingleDocument";

    private String mLocationsCollection;
    private String mGeofencesCollection;
    /**
     * The constructor always replaces this initializer; its default, used when nothing is saved,
     * is false, so adding new documents is the default mode.
     */
    private Boolean mUpdateSingleDocument = true;

    /**
     * Get singleton instance
     */
    public static TSFirebaseProxy getInstance(Context context) {
        // Checks once without the lock and again inside the synchronized method, so concurrent
        // first calls build only one instance.
        if (mInstance == null) {
            mInstance = getInstanceSynchronized(context);
        }
        return mInstance;
    }

    private static synchronized TSFirebaseProxy getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new TSFirebaseProxy(context);
        }
        return mInstance;
    }

    public TSFirebaseProxy(Context context) {
        // Reads the values that save writes, from the preferences file named after TAG; missing
        // keys fall back to the defaults.
        SharedPreferences prefs = context.getSharedPreferences(TSFirebaseProxy.TAG, Context.MODE_PRIVATE);
        mLocationsCollection = prefs.getString(FIELD_LOCATIONS_COLLECTION, DEFAULT_LOCATIONS_COLLECTION);
        mGeofencesCollection = prefs.getString(FIELD_GEOFENCES_COLLECTION, DEFAULT_GEOFENCES_COLLECTION);
        mUpdateSingleDocument = prefs.getBoolean(FIELD_UPDATE_SINGLE_DOCUMENT, false);
    }

    public String getGeofencesCollection() {
        return mGeofencesCollection;
    }

    public String getLocationsCollection() {
        return mLocationsCollection;
    }

    public Boolean getUpdateSingleDocument() {
        return mUpdateSingleDocument;
    }

    /**
     * Runs on an EventBus background thread so the Firestore calls don't block the poster. It
     * receives events only after subscribe has registered this object.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPersist(PersistEvent event) {
        final TSLocation location = event.getLocation();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        final String collection;

        // A location whose event is "geofence", in any letter case, goes to the geofences
        // collection; every other one goes to the locations collection.
        if (location.getEvent().equalsIgnoreCase("geofence")) {
            collection = mGeofencesCollection;
        } else {
            collection = mLocationsCollection;
        }

        try {
            // The params form the base record and the location is nested under one key, replacing
            // any param of the same name.
            Map<String,Object> record = Util.toMap(event.getParams());
            record.put("location", location.toMap());

            // Single-document mode writes to the path named by the collection value and replaces
            // its contents each time, so only the latest record remains. Otherwise each event adds
            // a document with a generated id. In both modes results arrive asynchronously and
            // failures are only logged.
            if (mUpdateSingleDocument) {
                firestore.document(collection).set(record)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            public void onSuccess(Void result) {
                                TSLog.logger.info(TSLog.ok("Firestore UPDATE: " + location.getUUID() + " -> " + collection));
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            public void onFailure(Exception exception) {
                                TSLog.logger.error(TSLog.error(exception.getMessage()));
                            }
                        });
            } else {
                firestore.collection(collection).add(record)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            public void onSuccess(DocumentReference ref) {
                                TSLog.logger.info(TSLog.ok("Firestore INSERT: " + location.getUUID() + " -> " + ref.getId()));
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            public void onFailure(Exception exception) {
                                TSLog.logger.error(TSLog.error(exception.getMessage()));
                                exception.printStackTrace();
                            }
                        });
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * The setters change only this instance and affect the next onPersist at once; save is needed
     * to keep the values across restarts.
     */
    public TSFirebaseProxy setLocationsCollection(String value) {
        mLocationsCollection = value;
        return this;
    }

    public TSFirebaseProxy setGeofencesCollection(String value) {
        mGeofencesCollection = value;
        return this;
    }

    public TSFirebaseProxy setUpdateSingleDocument(Boolean updateSingleDocument) {
        mUpdateSingleDocument = updateSingleDocument;
        return this;
    }

    /**
     * Uses the application context for BackgroundGeolocation, then subscribes. Once subscribed,
     * LocationResultHandler hands locations to this object instead of storing them locally.
     * Repeated calls add no second EventBus subscription, because subscribe checks first.
     */
    public TSFirebaseProxy register(Context context) {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context.getApplicationContext());
        bgGeo.registerPlugin(1);
        this.subscribe();
        return this;
    }

    /**
     * Does nothing when this object is not subscribed.
     */
    public void unregister() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    public void subscribe() {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * apply commits in the background and returns at once; values set afterwards need another
     * save.
     */
    public TSFirebaseProxy save(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(TSFirebaseProxy.TAG, Context.MODE_PRIVATE).edit();
        prefs.putString(FIELD_LOCATIONS_COLLECTION, mLocationsCollection);
        prefs.putString(FIELD_GEOFENCES_COLLECTION, mGeofencesCollection);
        prefs.putBoolean(FIELD_UPDATE_SINGLE_DOCUMENT, mUpdateSingleDocument);
        prefs.apply();
        return this;
    }
}
