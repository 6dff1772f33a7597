/*
 * Android service that, once created, runs in the foreground with a notification and a partial
 * wake lock, and owns a worker HandlerThread whose looper receives GPS updates. Binding starts the
 * ELD device helper and the GPS helper, and unbinding stops both. Destroying the service leaves
 * the foreground state, releases the wake lock and quits the worker looper. The handler is created
 * in onCreate, so getLooper and onBind depend on onCreate having run first.
 */
package com.norratia.cordova.plugin;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.shared.NotificationHelper;

import org.slf4j.Logger;

public class ForegroundService extends Service {

    /**
     * Binder returned to each client from onBind; it hands back this service instance.
     */
    private final IBinder mBinder = new ForegroundBinder();

    private static final String TAG = ForegroundService.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    private Handler mServiceHandler;

    private PowerManager.WakeLock wakeLock;

    /**
     * Tracks whether a client is bound: true after onBind, false after onUnbind.
     */
    private boolean mIsServiceStarted;

    @Override
    public void onCreate() {

        log.info("onCreate");
        super.onCreate();

        // Runs before the worker thread is set up, so the foreground notification and wake lock
        // are in place as soon as the service is created.
        keepAwake();

        // Create a handler linked to worker thread. Use its handler in order to work off the main thread
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        // Create a handler with the Looper of the worker thread
        mServiceHandler = new Handler(handlerThread.getLooper());

    }

    @Override
    public void onDestroy() {
        log.info("onDestroy");
        stopBackgroundMode();
        // Drops any messages still queued for the worker thread, then ends the thread.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind");
        mIsServiceStarted = true;
        EldDeviceHelper.getEldDeviceHelper().start(this);
        // GPS callbacks are delivered on the worker thread's looper, which keeps location handling
        // off the main thread.
        GpsHelper.getGpsHelper().start(getLooper());
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.info("onUnbind");
        mIsServiceStarted = false;
        // Stop failures are logged and swallowed so that the base onUnbind still runs.
        try {
            EldDeviceHelper.getEldDeviceHelper().stop();
            GpsHelper.getGpsHelper().stop();
        } catch (Throwable ex) {
            log.error("onUnbind | " + ex.getMessage(), ex);
        }
        return super.onUnbind(intent);
    }

    class ForegroundBinder extends Binder {
        ForegroundService getService() {
            log.debug("getService");
            return ForegroundService.this;
        }
    }

    // Looper of the worker thread, on which GPS updates are delivered
    Looper getLooper() {
        return mServiceHandler.getLooper();
    }

    private void keepAwake() {
        int notificationId = NotificationHelper.getNotificationHelper().getForegroundServiceNotificationId();
        Notification notification = NotificationHelper.getNotificationHelper().makeForegroundServiceNotification();
        startForeground(notificationId, notification);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            // Without a PowerManager the service still runs in the foreground, only without a wake
            // lock; the new exception exists only to log a stack trace.
            log.error("keepAwake | unable to acquire new wake lock, could not get PowerManager system service", new RuntimeException());
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hos:HOS247CordovaPlugin");
        wakeLock.acquire();
    }

    private void stopBackgroundMode() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        // wakeLock is null when keepAwake got no PowerManager or after an earlier release, so
        // release is called at most once per acquired lock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
