/*
 * Static helpers that reach the Android host through HOS247CordovaPlugin.getPlugin(), so the
 * activity, context, system services, permission checks and files all need a live plugin and
 * activity. fireEvent hands events to the plugin, and the status senders turn current Bluetooth
 * and GPS state into DeviceUpdateEvent values sent that way. One process-wide flag is set and read
 * from any thread. Pacer lets a task run at most once per interval.
 */
package com.norratia.cordova.plugin.shared;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.events.CallbackEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateType;

import java.io.File;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.slf4j.Logger;

/**
 * Shared access to the plugin's host (activity, context, web view), callback answers, events and
 * small conversions.
 */
public class Util {
    private static final String TAG = Util.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Miles in one kilometre; e.g. 100 km becomes 62.1371192 mi.
     */
    private static final double MILES_PER_KM = 0.621371192;

    /**
     * Volatile so a change made on one thread is seen by readers on others.
     */
    private static volatile boolean mLogEldDebug = false;

    private Util() {
    }

    public static CordovaInterface getCordova() {
        // When getPlugin() returns null, a case fireEvent allows for, this and every helper built
        // on it throws NullPointerException.
        return HOS247CordovaPlugin.getPlugin().cordova;
    }

    public static CordovaWebView getWebView() {
        return HOS247CordovaPlugin.getPlugin().webView;
    }

    public static Activity getActivity() {
        return getCordova().getActivity();
    }

    public static Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public static Object getSystemService(String name) {
        return getApplicationContext().getSystemService(name);
    }

    public static int getTargetSdkVersion() {
        return getApplicationContext().getApplicationInfo().targetSdkVersion;
    }

    public static boolean checkSelfPermission(String permission) {
        return getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A folder of the given name in the app's files folder, made if missing.
     */
    public static File getDir(String name) {
        File dir = new File(getApplicationContext().getFilesDir(), name);
        // mkdirs also creates missing parents; a failure is only logged, and the folder is
        // returned even though it does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            log.error("getDir | could not create " + dir);
        }
        return dir;
    }

    public static void deleteFile(File file) {
        // A null or missing file is a silent no-op; only a failed delete is logged.
        if (file != null && file.exists() && !file.delete()) {
            log.error("deleteFile | could not delete " + file);
        }
    }

    /**
     * @return the string at the index, or null when it is absent or null
     */
    public static String jsonArrayGetString(JSONArray array, int index) {
        // isNull is true both for a JSON null and for an index past the end, so an out-of-range
        // index gives null instead of throwing.
        if (array == null || array.isNull(index)) {
            return null;
        }
        // optString turns non-string values into text, e.g. the number 5 becomes "5".
        return array.optString(index);
    }

    public static void onSuccess(CallbackContext callbackContext) {
        callbackContext.success();
    }

    public static void onSuccess(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    public static void onError(String message, CallbackContext callbackContext) {
        callbackContext.error(message);
    }

    public static void onError(String message, Throwable t, CallbackContext callbackContext) {
        // Appends the throwable's toString, its class name and message, after the caller's
        // message.
        callbackContext.error(message + " | " + t);
    }

    public static void fireEvent(CallbackEvent event) {
        HOS247CordovaPlugin plugin = HOS247CordovaPlugin.getPlugin();
        if (plugin == null) {
            // Events fired with no plugin are dropped with a warning instead of throwing.
            log.warn("fireEvent | no plugin, dropped: " + event.getEventType());
            return;
        }
        plugin.fireEvent(event);
    }

    public static void sendBluetoothStatusUpdate() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth has no adapter and is reported as BT_DISABLED.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        fireEvent(new DeviceUpdateEvent(enabled ? DeviceUpdateType.BT_ENABLED : DeviceUpdateType.BT_DISABLED));
    }

    public static void sendGpsStatusUpdate() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts: network location alone still reports GPS_DISABLED.
        boolean enabled = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        fireEvent(new DeviceUpdateEvent(enabled ? DeviceUpdateType.GPS_ENABLED : DeviceUpdateType.GPS_DISABLED));
    }

    public static double kmToMi(double km) {
        return km * MILES_PER_KM;
    }

    /**
     * Bluetooth addresses as Android writes them: upper case, colon-separated pairs. "aabbccddeeff"
     * and "aa-bb-cc-dd-ee-ff" both become "AA:BB:CC:DD:EE:FF"; anything else is only trimmed and
     * upper-cased.
     */
    public static String normalizeBtDeviceAddress(String address) {
        if (address == null) {
            return null;
        }
        // Every non-hex character is removed before counting, so an already formatted
        // "AA:BB:CC:DD:EE:FF" also yields 12 digits and comes back unchanged.
        String hex = address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        if (hex.length() != 12) {
            return address.trim().toUpperCase(Locale.US);
        }
        // "(..)(?!$)" matches every pair except the last and appends a colon to it: "AABBCCDDEEFF"
        // becomes "AA:BB:CC:DD:EE:FF".
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    public static void setLogEldDebug(boolean logEldDebug) {
        mLogEldDebug = logEldDebug;
    }

    public static boolean isLogEldDebug() {
        return mLogEldDebug;
    }

    /**
     * Runs at most one task per interval; tasks handed in before the interval is over are dropped.
     */
    public static class Pacer {
        private final long mIntervalMs;
        private long mLastRunTime = 0L;
        /**
         * Kept apart from the timestamp so the first call always runs, whatever the clock reads.
         */
        private boolean mHasRun = false;

        public Pacer(long intervalMs) {
            mIntervalMs = intervalMs;
        }

        public void run(Runnable task) {
            // Only the check and the timestamp are locked; the task runs outside the lock, so a
            // slow task blocks no caller, and a task that outlasts the interval can overlap the
            // next one.
            synchronized (this) {
                long now = System.currentTimeMillis();
                // E.g. with a 1000 ms interval and a run at 5000, a call at 5600 is dropped and
                // one at 6000 runs; a clock set back gives a negative difference, so calls are
                // dropped until it passes the last run again.
                if (mHasRun && now - mLastRunTime < mIntervalMs) {
                    return;
                }
                mHasRun = true;
                mLastRunTime = now;
            }
            task.run();
        }
    }
}
