/*
 * Each newHandlerScheduler call starts a named HandlerThread, records it, and wraps a Handler on
 * its looper in a HandlerScheduler, so every task given to one scheduler runs in posting order on
 * that single thread. Tasks run through runLogged, which logs and swallows any Throwable so one
 * failing task does not end the looper. Repeating work is a HandlerThreadTask that reposts itself
 * after each run until cancelled. shutdownNow quits every recorded thread and forgets it; tasks
 * later posted to schedulers made earlier are not run.
 */
package com.norratia.cordova.plugin.shared;

import android.os.Handler;
import android.os.HandlerThread;

import com.norratia.cordova.plugin.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Makes schedulers that each run their tasks one at a time on a handler thread of their own, and
 * quits all of their threads on shutdownNow.
 */
public class HandlerSchedulerManager {
    private static final String TAG = HandlerSchedulerManager.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    private final List<HandlerThread> mThreads = new ArrayList<>();

    public synchronized HandlerScheduler newHandlerScheduler(String prefix) {
        // The thread must be started before getLooper, which waits for the looper to exist and
        // returns null for a thread never started.
        HandlerThread thread = new HandlerThread(prefix);
        thread.start();
        mThreads.add(thread);
        return new HandlerScheduler(prefix, new Handler(thread.getLooper()));
    }

    public synchronized void shutdownNow() {
        for (HandlerThread thread : mThreads) {
            // quit drops every pending message, delayed repeats included; a task already running
            // finishes first.
            thread.quit();
        }
        mThreads.clear();
    }

    public static class HandlerScheduler {
        private final String mPrefix;
        private final Handler mHandler;

        HandlerScheduler(String prefix, Handler handler) {
            mPrefix = prefix;
            mHandler = handler;
        }

        public void schedule(String name, Runnable task) {
            schedule(name, task, 0L);
        }

        public void schedule(String name, Runnable task, long delayMs) {
            // A delay of 0 still queues behind whatever is already waiting on the thread.
            mHandler.postDelayed(() -> runLogged(name, task), delayMs);
        }

        public HandlerThreadTask scheduleAtFixedRate(String name, Runnable task, long initialDelayMs, long periodMs) {
            // The initial delay applies once; each run then reposts after periodMs counted from
            // the run's end, so the schedule drifts by each run's duration.
            HandlerThreadTask threadTask = new HandlerThreadTask(this, name, task, periodMs);
            mHandler.postDelayed(threadTask, initialDelayMs);
            return threadTask;
        }

        private void runLogged(String name, Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                log.error(mPrefix + " | " + name + " | " + t.getMessage(), t);
            }
        }
    }

    /**
     * A task that runs again every period until cancelled.
     */
    public static class HandlerThreadTask implements Runnable {
        private final HandlerScheduler mScheduler;
        private final String mName;
        private final Runnable mTask;
        private final long mPeriodMs;
        /**
         * Volatile so a cancel from another thread is seen by the handler thread before its next
         * run or repost.
         */
        private volatile boolean mCancelled = false;

        HandlerThreadTask(HandlerScheduler scheduler, String name, Runnable task, long periodMs) {
            mScheduler = scheduler;
            mName = name;
            mTask = task;
            mPeriodMs = periodMs;
        }

        @Override
        public void run() {
            if (mCancelled) {
                return;
            }
            mScheduler.runLogged(mName, mTask);
            // Checked again after the task, so a task cancelled while running, including by
            // itself, is not posted again.
            if (!mCancelled) {
                mScheduler.mHandler.postDelayed(this, mPeriodMs);
            }
        }

        public void cancel() {
            mCancelled = true;
            // removeCallbacks drops a repost already queued; the flag covers a run that is in
            // progress.
            mScheduler.mHandler.removeCallbacks(this);
        }
    }
}
