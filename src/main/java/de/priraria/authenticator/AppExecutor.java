/*
 * Keeps one lazily created, process-wide executor. Its single background thread runs submitted
 * tasks one at a time in submission order, so database work queued through getDiskIO never
 * overlaps.
 */
package de.priraria.authenticator;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the database work off the main thread.
 */
public class AppExecutor {

    private static final Object LOCK = new Object();
    private static AppExecutor sInstance;
    private final Executor diskIO;

    private AppExecutor(Executor diskIO) {
        this.diskIO = diskIO;
    }

    public static AppExecutor getInstance() {
        // The lock makes concurrent first calls share one instance rather than each starting its
        // own thread.
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new AppExecutor(Executors.newSingleThreadExecutor());
            }
            return sInstance;
        }
    }

    public Executor getDiskIO() {
        return diskIO;
    }
}
