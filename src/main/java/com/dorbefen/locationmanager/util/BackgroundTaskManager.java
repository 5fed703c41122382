/*
 * Process-wide registry of partial wake locks keyed by task id. Starting a task acquires a lock
 * and returns its id, and stopping with that id releases the lock and drops it.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.*;

public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager");
        wakeLock.acquire();
        // Ids start at 1 and rise by one each time, so none is reused; synchronization keeps the
        // counter and the map consistent across threads.
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // An unknown or already-stopped id does nothing, so stopping twice has no effect.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
