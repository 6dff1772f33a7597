/*
 * Creates ScheduledThreadPoolWithTimeout pools, optionally with a repeating task that logs active,
 * queued and completed counts, and records each pool so shutdownNow can stop them all together.
 * Stopping a pool cancels its queued tasks, interrupts running ones, then blocks the caller up to
 * one second for them to end, so stopping every pool can take one second per recorded pool.
 */
package com.norratia.cordova.plugin.shared;

import com.norratia.cordova.plugin.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Makes scheduled thread pools and shuts all of them down on shutdownNow.
 */
public class ScheduledThreadPoolManager {
    private static final String TAG = ScheduledThreadPoolManager.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    private final List<ScheduledThreadPoolWithTimeout> mPools = new ArrayList<>();

    /**
     * @param debugIntervalSeconds when not null, the pool logs its state at this interval
     */
    public synchronized ScheduledThreadPoolWithTimeout newScheduledThreadPool(int threads, Integer debugIntervalSeconds) {
        ScheduledThreadPoolWithTimeout pool = new ScheduledThreadPoolWithTimeout(threads);
        if (debugIntervalSeconds != null) {
            // The debug task is itself a scheduled task, so it appears in its own counts: active
            // while it runs, queued while it waits.
            pool.scheduleAtFixedRate(() -> log.debug("pool | active: " + pool.getActiveCount()
                            + ", queued: " + pool.getQueue().size() + ", completed: " + pool.getCompletedTaskCount()),
                    debugIntervalSeconds, debugIntervalSeconds, TimeUnit.SECONDS);
        }
        mPools.add(pool);
        return pool;
    }

    public synchronized void shutdownNow() {
        // Pools are stopped one after another while the manager's lock is held, so
        // newScheduledThreadPool waits meanwhile.
        for (ScheduledThreadPoolWithTimeout pool : mPools) {
            pool.shutdownNow();
        }
        mPools.clear();
    }

    /**
     * A scheduled pool whose shutdownNow waits a short time for running tasks to end.
     */
    public static class ScheduledThreadPoolWithTimeout extends ScheduledThreadPoolExecutor {
        private static final long SHUTDOWN_TIMEOUT_MS = 1000L;

        ScheduledThreadPoolWithTimeout(int threads) {
            super(threads);
        }

        @Override
        public List<Runnable> shutdownNow() {
            // Returns the tasks that never started, such as queued delayed or periodic ones.
            List<Runnable> pending = super.shutdownNow();
            try {
                if (!awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    log.warn("shutdownNow | tasks still running after " + SHUTDOWN_TIMEOUT_MS + " ms");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it; the never-started tasks
                // are still returned.
                Thread.currentThread().interrupt();
            }
            return pending;
        }
    }
}
