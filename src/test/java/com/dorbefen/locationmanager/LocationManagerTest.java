/*
 * Robolectric tests that drive the plugin through the EventBus, geofence entries and HTTP sync,
 * and check the results in FirebaseFirestore's in-memory document map and in the local database.
 * setUp resets both singletons and that map, stores params {"device":"a"}, seeds a "home" geofence
 * row and subscribes this class, so every posted TSLocation or GeofenceEvent adds its UUID to
 * posted. Helpers build locations, post PersistEvents, poll for asynchronous writes and simulate
 * geofence entries.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.location.Location;
import android.os.*;

import com.dorbefen.locationmanager.adapter.*;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.handler.LocationResultHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tsfirebaseproxy.TSFirebaseProxy;
import com.google.android.gms.location.*;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;

import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    /**
     * The live map kept by FirebaseFirestore, so tests read its writes directly; it is static and
     * must be cleared per test.
     */
    private final Map<String, Object> firestore = FirebaseFirestore.getInstance().getDocuments();
    private final TSFirebaseProxy proxy = new TSFirebaseProxy(context);
    private final List<String> posted = new ArrayList<>();

    @Before
    public void setUp() {
        // Nulling the static singletons forces new instances bound to this test's application
        // context.
        ReflectionHelpers.setStaticField(LocationDAO.class, "instance", null);
        ReflectionHelpers.setStaticField(BackgroundGeolocation.class, "instance", null);
        firestore.clear();
        config.edit().putString("params", "{\"device\":\"a\"}").commit();
        LocationDAO.getInstance(context).getWritableDatabase().execSQL("INSERT INTO geofences VALUES ('home', '{}')");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // After unregister, posted events no longer reach Firestore, as the second test checks.
        proxy.unregister();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLocation(TSLocation location) {
        posted.add(location.getUUID());
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        posted.add(event.getLocation().getUUID());
    }

    private TSLocation location() {
        // A blank gps Location paired with the fixed unknown activity.
        return new TSLocation(context, new Location("gps"), ActivityRecognitionService.getLastActivity());
    }

    private String post() {
        TSLocation location = location();
        // Posts with empty params and returns the UUID so callers can look for it in Firestore.
        EventBus.getDefault().post(new PersistEvent(context, location, new JSONObject()));
        return location.getUUID();
    }

    private String stored(int count) throws Exception {
        // Polls up to 100 × 50 ms, about 5 s, for at least count documents, then returns the map's
        // text either way, so callers assert on content rather than timing.
        for (int i = 0; i < 100 && firestore.size() < count; i++) {
            Thread.sleep(50);
        }
        return firestore.toString();
    }

    private void enter(String... identifiers) throws Exception {
        List<Geofence> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            geofences.add(new Geofence.Builder().setRequestId(identifier).setCircularRegion(45.5, -73.6, 200)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        }
        // Mock reporting an ENTER transition for the given identifiers, at a blank gps Location.
        GeofencingEvent event = mock(GeofencingEvent.class);
        when(event.getGeofenceTransition()).thenReturn(Geofence.GEOFENCE_TRANSITION_ENTER);
        when(event.getTriggeringGeofences()).thenReturn(geofences);
        when(event.getTriggeringLocation()).thenReturn(new Location("gps"));
        // The handler gets a new task id; the loop below waits up to about 5 s, advancing the main
        // looper one second per step, until that task's wake lock is released.
        new LocationResultHandler(context, event, BackgroundTaskManager.getInstance().startBackgroundTask(context));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        for (int i = 0; i < 100 && wakeLock.isHeld(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void proxySettingsAreSavedAndReadBack() {
        // Setters chain and save stores all three, so a new proxy on the same context reads them
        // back.
        proxy.setLocationsCollection("devices/a").setGeofencesCollection("fences").setUpdateSingleDocument(true).save(context);
        TSFirebaseProxy saved = new TSFirebaseProxy(context);
        assertEquals("devices/a fences true", saved.getLocationsCollection() + " " + saved.getGeofencesCollection() + " " + saved.getUpdateSingleDocument());
    }

    @Test
    public void registeredProxyWritesPersistedLocationsToFirestore() throws Exception {
        proxy.register(context);
        String uuid = post();
        // The default collection is "locations": the first key starts with "locations/" and the
        // record holds the UUID.
        assertTrue(stored(1).matches("\\{locations/.*" + uuid + ".*"));
        // In single-document mode the next write goes to the fixed path devices/a instead of a
        // generated id.
        proxy.setUpdateSingleDocument(true).setLocationsCollection("devices/a");
        uuid = post();
        stored(2);
        assertTrue(String.valueOf(firestore.get("devices/a")).contains(uuid));
        proxy.unregister();
        post();
        // stored(3) waits the full 5 s here, since after unregister the count must stay at 2.
        stored(3);
        assertEquals(2, firestore.size());
    }

    @Test
    public void geofenceEnterIsPostedPersistedAndItsTaskStopped() throws Exception {
        proxy.subscribe();
        enter("home");
        proxy.register(context);
        enter("home", "unknown");
        // Four UUIDs are expected across both calls, but only the second entry, made after
        // register, yields one geofences document: it holds the last posted UUID, the stored
        // device param and the home ENTER action.
        assertEquals(4, posted.size());
        String record = stored(1);
        assertEquals(1, firestore.size());
        for (String part : new String[] {"{geofences/", posted.get(3), "device=a", "identifier=home", "action=ENTER"}) {
            assertTrue(record.contains(part));
        }
        // An identifier with no geofence row must still end with the task stopped inside enter.
        enter("unknown");
    }

    @Test
    public void shouldPersistFollowsPersistMode() {
        TSLocation geofence = location();
        geofence.setGeofence(new TSGeofence("home", "{}"), "EXIT");
        String result = "";
        // Each mode is checked against a plain and a geofence location; 0 stands for any unlisted
        // mode and keeps neither.
        for (int mode : new int[] {2, 1, -1, 0}) {
            config.edit().putInt("persistMode", mode).commit();
            result += TSConfig.getInstance(context).shouldPersist(location()) + " " + TSConfig.getInstance(context).shouldPersist(geofence) + ", ";
        }
        assertEquals("true true, true false, false true, false false, ", result);
    }

    @Test
    public void storedLocationsAreKeptUntilTheServerTakesThem() throws Exception {
        config.edit().putBoolean("persist", false).commit();
        enter("home");
        // With persist off, a geofence entry leaves the locations table empty.
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        List<String> bodies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            // The first request gets 500 and later ones 200, so the first sync must fail and keep
            // its row.
            exchange.sendResponseHeaders(bodies.size() == 1 ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        config.edit().putBoolean("persist", true).putString("url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        enter("home");
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        enter("home");
        server.stop(0);
        // The second upload carries the kept row plus the new one and the stored params; its
        // success then empties the table.
        assertEquals(2, new JSONObject(bodies.get(1)).getJSONArray("location").length());
        assertTrue(bodies.get(1).contains(posted.get(3)));
        assertTrue(bodies.get(1).contains("\"device\":\"a\""));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        // With autoSync off, another entry must still finish and release its task even though the
        // server is stopped.
        config.edit().putBoolean("autoSync", false).commit();
        enter("home");
    }
}
