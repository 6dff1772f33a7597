/*
 * Bridges a Cordova web app to Android services for an ELD Bluetooth device, a local database,
 * firmware updates, notifications and logging. `execute` handles ELD and database actions on the
 * calling thread and hands every other action to the Cordova thread pool. At startup,
 * `pluginInitialize` starts the database and tries to bind `ForegroundService`. That attempt can
 * stop at a location-disclosure dialog or a permission request, and each of those re-enters
 * `startForegroundService` when it finishes. `mService`, set by the service connection, must be
 * non-null before ELD actions run. Results travel back to JavaScript as events through
 * `fireEvent`.
 */
package com.norratia.cordova.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norratia.cordova.plugin.db.LocalDBHelper;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.CallbackEvent;
import com.norratia.cordova.plugin.events.CallbackEventType;
import com.norratia.cordova.plugin.events.DeviceUpdateEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateType;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.NotificationHelper;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import static com.norratia.cordova.plugin.shared.Util.onError;
import static com.norratia.cordova.plugin.shared.Util.onSuccess;

@SuppressWarnings("unused")
public class HOS247CordovaPlugin extends CordovaPlugin {
    private static final String TAG = HOS247CordovaPlugin.class.getSimpleName();
    /**
     * Logger for the plugin's own messages; entries sent from JavaScript go to `jsLog` instead.
     */
    private static final Logger log = AppLogger.getLogger(TAG);
    /**
     * Receives the level and message pairs sent by the JavaScript "log" action, kept apart from
     * the plugin's own log.
     */
    private static final Logger jsLog = AppLogger.getLogger("JSLog");

    /**
     * Set in the constructor, so it refers to the most recently constructed plugin and is null
     * before any construction.
     */
    private static HOS247CordovaPlugin mInstance;
    /**
     * Prefix of the JavaScript call built by `fireEvent`; the page must expose `fireEvent` under
     * this path.
     */
    private static final String JS_NAMESPACE =
            "cordova.plugins.hos247CordovaPlugin";

    /**
     * Sent with the Bluetooth-enable request in `enableBluetooth` and matched again in
     * `onActivityResult`.
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    /**
     * Permissions checked by `hasAllPermissions` before binding the service; background location
     * is added only to the request on Q and later, so it is never checked here.
     */
    private static final String[] ALL_REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Matched in `onRequestPermissionResult` to decide whether to retry starting the foreground
     * service.
     */
    private static final int ALL_PERMISSIONS_REQUEST_CODE = 34;

    private CallbackContext mCallbackContext;
    private Handler mHandler;
    /**
     * Registered in `initDeviceObserver` and unregistered in `onDestroy`.
     */
    private BroadcastReceiver mDeviceObserver;
    /**
     * Set by `onPause` and cleared by `onResume`, then exposed through `isInBackground`.
     */
    private boolean mInBackground = false;
    /**
     * Held only briefly by `acquireWakeLock`; it is null or stale whenever no wakeup is in
     * progress.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Non-null means the service is bound. `onServiceConnected` sets it, `onServiceDisconnected`
     * clears it, and ELD actions refuse to run while it is null.
     */
    private ForegroundService mService = null;

    /**
     * Becomes true at the end of the main `pluginInitialize` steps; `fireActivatedEvent` keeps
     * rescheduling itself until it is set.
     */
    private boolean mIsPluginInitialized = false;

    // True once the location disclosure message has been displayed
    private boolean mHasDisplayedLocationDisclosureMessage = false;

    /**
     * Static so that every pool made through `newScheduledThreadPool` is tracked in one place and
     * stopped together by `shutdownNow` in `onDestroy`.
     */
    private final static ScheduledThreadPoolManager mScheduledThreadPoolManager = new ScheduledThreadPoolManager();
    private final static HandlerSchedulerManager mHandlerSchedulerManager = new HandlerSchedulerManager();

    /**
     * Built at construction through the static manager, so `onDestroy` also cancels its activation
     * retries and periodic web view task.
     */
    private final HandlerSchedulerManager.HandlerScheduler mScheduler = newHandlerScheduler(TAG);

    public static HOS247CordovaPlugin getPlugin() {
        return mInstance;
    }

    /**
     * Records this instance for `getPlugin`; Cordova creates the plugin, so a second construction
     * replaces the static reference.
     */
    public HOS247CordovaPlugin() {
        super();
        mInstance = this;
    }

    /**
     * Throws rather than returning null, so callers never get a service before
     * `onServiceConnected` has run.
     */
    public ForegroundService getForegroundService() {
        if (mService == null) {
            throw new IllegalStateException("mService is null");
        }

        return mService;
    }

    /**
     * Runs once when Cordova loads the plugin. The order matters: the database is started before
     * the service bind is attempted, and the receiver is registered afterwards so that state
     * changes are tracked.
     */
    @Override
    protected void pluginInitialize() {
        log.debug("pluginInitialize | targetSdkVersion = " + Util.getTargetSdkVersion() + ", deviceSdkVersion = " + android.os.Build.VERSION.SDK_INT);

        clearCache();

        HOS247CordovaPlugin.addWindowFlags(cordova.getActivity());

        final Looper mainLooper = cordova.getActivity().getMainLooper();
        // Bound to the main looper; `handleMessage` catches everything so a failing message cannot
        // crash the UI thread.
        mHandler = new Handler(mainLooper) {
            @Override
            public void handleMessage(final Message msg) {
                try {
                    super.handleMessage(msg);
                } catch (Throwable t) {
                    log.error("HOS247CordovaPlugin.handleMessage", t);
                }
            }
        };

        // Start the local db
        LocalDBHelper.getLocalDBHelper().start();

        // This may only show the disclosure dialog or request permissions; the actual bind happens
        // later through those callbacks.
        startForegroundService();
        initDeviceObserver();

        // Window changes must happen on the UI thread, so the keep-screen-on flag is posted there
        // instead of being set directly.
        cordova.getActivity().runOnUiThread(() -> {
            try {
                // Keep the screen on
                cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable t) {
                log.error("Error while setting 'FLAG_KEEP_SCREEN_ON' flag: " + t.getMessage(), t);
            }
        });

        // Set before the battery prompt and the web view task, so a `notifyAppLoaded` arriving
        // from here on fires ACTIVATED straight away.
        mIsPluginInitialized = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            disableBatteryOptimizations();
        }

        disableWebViewOptimizations();
    }

    /**
     * Listens for Bluetooth adapter state changes and location provider changes; `DeviceObserver`
     * handles the broadcasts.
     */
    private void initDeviceObserver() {
        final IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        deviceFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        mDeviceObserver = new DeviceObserver();
        cordova.getActivity().registerReceiver(mDeviceObserver, deviceFilter);
    }

    /**
     * Always returns true, so Cordova never reports an invalid action. Failures thrown here are
     * sent to the caller through `onError`, and unrecognised names go to
     * `executeOnBackgroundThread`.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Matching ignores case and surrounding spaces, so " BtScan " becomes "btscan". A null
        // action becomes the string "null", which reaches the default branch.
        final String actionNormalized = null == action ? "null" : action.trim().toLowerCase();
        log.debug("execute | action: " + actionNormalized);
        try {
            switch (actionNormalized) {
                // region ELD DEVICE API

                case "btscan":
                    // Throws when the service is unbound; the catch below turns that into an error
                    // for the JavaScript caller.
                    assertForegroundServiceBound();
                    // `args.getBoolean(0)` throws a `JSONException` when the first argument is
                    // missing or not a boolean, and that exception is reported through the same
                    // catch.
                    EldDeviceHelper.getEldDeviceHelper().scan(EldDevice.EldDeviceType.PT, args.getBoolean(0));
                    break;

                case "btconfigure":
                    assertForegroundServiceBound();
                    EldDeviceHelper.getEldDeviceHelper().configure(EldConfig.fromJSON(args.getJSONObject(0)));
                    break;

                case "btdisconnect":
                    assertForegroundServiceBound();
                    EldDeviceHelper.getEldDeviceHelper().disconnect();
                    break;

                case "btconnect":
                    assertForegroundServiceBound();
                    // Takes five positional string arguments, each read from `args` through
                    // `Util.jsonArrayGetString`.
                    EldDeviceHelper.getEldDeviceHelper().connect(
                            Util.jsonArrayGetString(args, 0),
                            Util.jsonArrayGetString(args, 1),
                            Util.jsonArrayGetString(args, 2),
                            Util.jsonArrayGetString(args, 3),
                            Util.jsonArrayGetString(args, 4));
                    break;

                case "dbappendrecords":
                    // The database helper receives the callback and answers it itself, so nothing
                    // is sent from here.
                    LocalDBHelper.getLocalDBHelper().dbAppendRecords(args, callbackContext);
                    break;

                case "dbdrop":
                    LocalDBHelper.getLocalDBHelper().dbDrop(args, callbackContext);
                    break;

                case "dbgetallrecords":
                    LocalDBHelper.getLocalDBHelper().dbGetAllRecords(args, callbackContext);
                    break;

                case "dbreadfile":
                    LocalDBHelper.getLocalDBHelper().dbReadFile(args, callbackContext);
                    break;

                case "notifyapploaded":
                    // Success is sent right away; the ACTIVATED event may follow later, once
                    // initialization is done.
                    notifyAppLoaded(callbackContext);
                    break;

                default:
                    // Handed off unchanged in its normalized form, so the background switch also
                    // matches lowercase names.
                    executeOnBackgroundThread(actionNormalized, args, callbackContext);
                    break;

                // endregion
            }
        } catch (Throwable t) {
            log.error("execute | catch | action: " + actionNormalized, t);
            onError("HOS247CordovaPlugin.execute | catch | action: " + actionNormalized, t, callbackContext);
        }

        return true;
    }

    /**
     * Runs on Cordova's thread pool so that `execute` returns at once. Each known case calls
     * `onSuccess` only after its work completes, and any exception becomes `onError` on the same
     * callback. An unknown action is only logged.
     */
    private void executeOnBackgroundThread(String action, JSONArray args, CallbackContext callbackContext) {
        final CordovaInterface cordova = Util.getCordova();
        cordova.getThreadPool().execute(() -> {
            try {
                switch (action) {
                    case "alert":
                        // Has its own catch so the error message sent back names the alert as the
                        // failing step.
                        try {
                            final NotificationHelper notificationHelper = NotificationHelper.getNotificationHelper();
                            notificationHelper.showAlertNotification(
                                    Util.jsonArrayGetString(args, 0),
                                    Util.jsonArrayGetString(args, 1));
                            // Wakes the screen after the notification is shown, so the alert is
                            // visible on a dimmed device.
                            wakeup();
                            onSuccess(callbackContext);
                        } catch (Throwable t) {
                            final String msg = "Error opening alert: " + t.getMessage();
                            log.error(msg, t);
                            onError(msg, t, callbackContext);
                        }
                        break;

                    case "configure":
                        configure(args.getJSONObject(0));
                        onSuccess(callbackContext);
                        break;

                    case "fwinstallupdate":
                        fwInstallUpdate(args);
                        onSuccess(callbackContext);
                        break;

                    case "fwcancelupdateinstall":
                        fwCancelUpdateInstall();
                        onSuccess(callbackContext);
                        break;

                    case "log":
                        // Expects an array of [level, message] arrays; see `logMessageEntries`.
                        logMessageEntries(args.getJSONArray(0));
                        onSuccess(callbackContext);
                        break;

                    case "openurlinbrowser":
                        openUrlInBrowser(Util.jsonArrayGetString(args, 0));
                        onSuccess(callbackContext);
                        break;

                    default:
                        log.error("executeOnBackgroundThread | unknown action: " + action, new RuntimeException());
                        break;
                }
            } catch (Throwable t) {
                log.error("executeOnBackgroundThread | catch | action: " + action, t);
                onError("HOS247CordovaPlugin.execute | catch | action: " + action, t, callbackContext);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == ENABLE_BT_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_ENABLED));
                } else {
                    // The new exception is never thrown; it only puts a stack trace into the log.
                    log.error("onActivityResult | User did not enable Bluetooth or an error occurred", new RuntimeException());
                    fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_DISABLED));
                }
            } else {
                log.error("HOS247CordovaPlugin.onActivityResult | Unknown request code: " + requestCode, new RuntimeException());
            }
        } catch (Throwable t) {
            log.error("HOS247CordovaPlugin.onActivityResult", t);
        }
    }

    @Override
    public void onPause(final boolean multitasking) {
        log.debug("onPause | multitasking: " + multitasking);
        super.onPause(multitasking);
        mInBackground = true;
    }

    @Override
    public void onResume(final boolean multitasking) {
        log.debug("onResume | multitasking: " + multitasking);
        super.onResume(multitasking);
        mInBackground = false;
    }

    /**
     * Steps in the first try stop at the first failure, so the later ones in that block are
     * skipped. Cancelling the notification has its own try so it runs either way. The process then
     * ends with `System.exit(0)`.
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy");

        try {
            mScheduledThreadPoolManager.shutdownNow();
            mHandlerSchedulerManager.shutdownNow();
            LocalDBHelper.getLocalDBHelper().stop();
            stopForegroundService();
            // Drops anything still queued on the main-looper handler so no callback runs after
            // teardown.
            mHandler.removeCallbacksAndMessages(null);
            final Activity activity = cordova.getActivity();
            activity.unregisterReceiver(mDeviceObserver);
        } catch (Throwable t) {
            log.error("HOS247CordovaPlugin.onDestroy | error: " + t.getMessage(), t);
        }

        try {
            final NotificationHelper notificationHelper = NotificationHelper.getNotificationHelper();
            notificationHelper.cancelForegroundServiceNotification();
        } catch (Throwable t) {
            log.error("HOS247CordovaPlugin.onDestroy | cancelForegroundServiceNotification | error: " + t.getMessage(), t);
        }

        super.onDestroy();

        log.debug("onDestroy | System.ext(0)");
        // Ends the whole process, including the unbound foreground service, instead of leaving it
        // in memory.
        System.exit(0);
    }

    /**
     * Any denied permission except background location fires PERMISSION_DENIED and stops. Example:
     * fine location denied fires "Permission denied: android.permission.ACCESS_FINE_LOCATION". If
     * only background location is denied, the loop finishes and the service start is retried.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // An empty result array means the request was cancelled, so no event is sent and no retry
        // is made.
        if (grantResults.length == 0) {
            return; // request was canceled
        }
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i])) {
                    // ignore, since background location is optional
                    continue;
                }

                log.error("onRequestPermissionResult | Some permissions denied", new RuntimeException());
                fireEvent(new DeviceUpdateEvent(DeviceUpdateType.PERMISSION_DENIED, "Permission denied: " + permissions[i]));
                return;
            }
        }

        switch (requestCode) {
            // Re-enters `startForegroundService`, which now passes the permission check and binds.
            case ALL_PERMISSIONS_REQUEST_CODE:
                log.debug("onRequestPermissionResult | All permissions allowed");
                startForegroundService();
                break;
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.mCallbackContext = callbackContext;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        log.debug("onNewIntent | action: " + intent.getAction());
    }

    /**
     * Builds a JavaScript call such as
     * `cordova.plugins.hos247CordovaPlugin.fireEvent('ACTIVATED',{...});` with the event JSON as a
     * literal argument. It loads that call into the web view on the UI thread. Errors are logged
     * and never thrown back to the caller.
     */
    public void fireEvent(final CallbackEvent event) {
        final CallbackEventType eventType = event.getEventType();

        try {
            final String json = event.toJsonString();
            log.debug("fireEvent | " + json);
            final String jsMethod = String.format(
                    "%s.fireEvent('%s',%s);",
                    JS_NAMESPACE,
                    eventType.name(),
                    json);
            // The web view may only be touched from the UI thread, and callers include background
            // threads and broadcast receivers.
            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + jsMethod));
        } catch (JSONException e) {
            log.error("fireEvent | " + eventType + " | JSONException: " + e.getMessage(), e);
        } catch (Throwable t) {
            log.error("fireEvent | " + eventType + " | Exception: " + t.getMessage(), t);
        }
    }

    private void notifyAppLoaded(final CallbackContext callbackContext) {
        log.debug("notifyAppLoaded");
        fireActivatedEvent();
        onSuccess(callbackContext);
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    /**
     * Pools made here are tracked by the static manager, so `onDestroy` shuts them all down.
     */
    public static ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout newScheduledThreadPool(int numberOfThreads, Integer poolDebugInfoIntervalSeconds) {
        return mScheduledThreadPoolManager.newScheduledThreadPool(numberOfThreads, poolDebugInfoIntervalSeconds);
    }

    /**
     * Schedulers made here are registered with the shared manager and cancelled by its
     * `shutdownNow`.
     */
    public static HandlerSchedulerManager.HandlerScheduler newHandlerScheduler(String prefix) {
        return mHandlerSchedulerManager.newHandlerScheduler(prefix);
    }

    private boolean isForegroundServiceBound() {
        return mService != null;
    }

    private void assertForegroundServiceBound() {
        if (!isForegroundServiceBound()) {
            throw new RuntimeException("Foreground service has not been bound");
        }
    }

    /**
     * Posted to the UI thread because `clearCache` acts on the web view; failures are only logged.
     */
    private void clearCache() {
        log.debug("clearCache | invoked");
        cordova.getActivity().runOnUiThread(() -> {
            try {
                webView.clearCache();
            } catch (Throwable t) {
                log.error("HOS247CordovaPlugin.clearCache | "
                        + "Error while clearing webview cache.", t);
            }
        });
    }

    /**
     * The notification is updated only when "title" is non-empty, and then "text", "icon" and
     * "color" are required: a missing key throws a `JSONException`, which reaches the caller
     * through `onError`. Because steps run in order, a later failure leaves the earlier changes
     * applied.
     */
    private void configure(JSONObject configureArgs) throws JSONException {
        if (!TextUtils.isEmpty(configureArgs.optString("title"))) {
            NotificationHelper.getNotificationHelper().createOrUpdateForegroundServiceNotification(
                    configureArgs.getString("title"),
                    configureArgs.getString("text"),
                    configureArgs.getString("icon"),
                    configureArgs.getString("color")
            );
        }
        if (configureArgs.has("eldSettings")) {
            EldDeviceHelper.getEldDeviceHelper().configure(EldConfig.fromJSON(configureArgs.getJSONObject("eldSettings")));
        }
        if (configureArgs.has("logEldDebug")) {
            Util.setLogEldDebug(configureArgs.getBoolean("logEldDebug"));
        }
    }

    /**
     * A chain of gates: already bound returns at once; otherwise the disclosure dialog, then the
     * permission request, each return here when done. `bindService` is asynchronous, so `mService`
     * is still null when the status updates below are sent.
     */
    private void startForegroundService() {
        if (isForegroundServiceBound()) {
            return;
        }

        if (needsLocationDisclosureMessage()) {
            showLocationUsageReason();
            return;
        }

        if (!hasAllPermissions()) {
            requestAllPermissions();
            return;
        }

        final Activity activity = cordova.getActivity();
        final Intent serviceIntent = new Intent(activity, ForegroundService.class);
        try {
            activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            Util.sendBluetoothStatusUpdate();
            Util.sendGpsStatusUpdate();
        } catch (Throwable t) {
            // The message is wrapped in single quotes, for example 'boom', before being sent with
            // ACTIVATE_FAILED.
            fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATE_FAILED, String.format("'%s'", t.getMessage())));
            log.error("startForegroundService | catch", t);
        }
    }

    /**
     * Returns "" without READ_PHONE_STATE or after any exception. On API 22 and later it uses the
     * ICCID of the first non-null active subscription; on older versions it uses the telephony
     * serial number.
     */
    private String getSimInfo() {
        String text = "";
        try {
            if (Util.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionManager manager = (SubscriptionManager) Util.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    List<SubscriptionInfo> infos = manager.getActiveSubscriptionInfoList();
                    if (infos != null) {
                        // Use the first available subscription
                        for (SubscriptionInfo info : infos) {
                            if (info == null) {
                                continue;
                            }
                            text = info.getIccId();
                            break;
                        }
                    }
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) Util.getSystemService(Context.TELEPHONY_SERVICE);
                    text = telephonyManager.getSimSerialNumber();
                }
            }
        } catch (Throwable t) {
            log.error("getSimInfo | catch", t);
        }

        return text;
    }

    /**
     * Does nothing unless bound. Unbinding comes first, then the service is stopped, and
     * JavaScript is told with DEACTIVATED.
     */
    private void stopForegroundService() {
        if (!isForegroundServiceBound()) {
            return;
        }

        final Activity activity = cordova.getActivity();
        final Intent serviceIntent = new Intent(activity, ForegroundService.class);

        activity.unbindService(connection);
        activity.stopService(serviceIntent);

        fireEvent(new DeviceUpdateEvent(DeviceUpdateType.DEACTIVATED));
    }

    /**
     * True only while the dialog has not been shown and neither coarse nor fine location is
     * granted, so granting either one skips the dialog for good.
     */
    private boolean needsLocationDisclosureMessage() {
        return !mHasDisplayedLocationDisclosureMessage
                && !Util.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !Util.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

    }

    /**
     * The dialog cannot be cancelled, so the only way forward is OK, which marks it as shown and
     * retries the start. If the dialog cannot be built or shown, the catch does the same, so
     * startup is never blocked. The flag lives only on this instance.
     */
    private void showLocationUsageReason() {
        log.debug("showLocationUsageReason");

        Util.getActivity().runOnUiThread(() -> {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(Util.getActivity());
                builder.setTitle("Use your location")
                        .setMessage("To ensure HOS compliance, allow the app to use your location all the time.\n\nThe app will use location in the background to automatically record and display driving events.")
                        .setPositiveButton("OK", (dialogInterface, i) -> Util.getActivity().runOnUiThread(() -> {
                            mHasDisplayedLocationDisclosureMessage = true;
                            startForegroundService();
                        }));
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                // Show the dialog as a regular application window
                Window window = dialog.getWindow();
                if (window != null) {
                    // Forces a plain application window type on the dialog.
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                }
                dialog.show();
            } catch (Throwable t) {
                log.error("showLocationUsageReason | catch", t);
                mHasDisplayedLocationDisclosureMessage = true;
                startForegroundService();
            }
        });
    }

    /**
     * Returns false at the first permission not granted; an empty array would count as all
     * granted.
     */
    private boolean hasAllPermissions() {
        for (String permission : ALL_REQUIRED_PERMISSIONS) {
            if (!Util.checkSelfPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    private void requestAllPermissions() {
        log.debug("requestAllPermissions");

        final String[] allPermissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            allPermissions = ALL_REQUIRED_PERMISSIONS;
        } else {
            // Copies into a longer array so the static array is left unchanged while background
            // location is appended as the last entry.
            allPermissions = Arrays.copyOf(ALL_REQUIRED_PERMISSIONS, ALL_REQUIRED_PERMISSIONS.length + 1);
            allPermissions[allPermissions.length - 1] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        }

        cordova.requestPermissions(this, ALL_PERMISSIONS_REQUEST_CODE, allPermissions);
    }

    /**
     * Opens the system prompt; the answer comes back in `onActivityResult` under
     * `ENABLE_BT_REQUEST_CODE`.
     */
    private void enableBluetooth() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        cordova.getActivity().startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_CODE);
    }

    /**
     * The binder is cast to `ForegroundService.ForegroundBinder`, which assumes
     * `ForegroundService` returns that type from its bind.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.debug("onServiceConnected");
            ForegroundService.ForegroundBinder binder = (ForegroundService.ForegroundBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.error("onServiceDisconnected | name: " + name, new RuntimeException());
            mService = null;
            fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATE_FAILED, "Foreground service disconnected"));
        }
    };

    /**
     * Reads the part number from argument 0 and the firmware details JSON string from argument 1.
     */
    private void fwInstallUpdate(final JSONArray args) throws JSONException {
        log.debug("fwInstallUpdate | args: " + args.toString());

        final String partNumber = Util.jsonArrayGetString(args, 0);
        final String firmwareDetailsJsonString = Util.jsonArrayGetString(args, 1);

        FirmwareUpdater.installFirmwareUpdate(new FirmwareDetails(partNumber, firmwareDetailsJsonString));
    }

    private void fwCancelUpdateInstall() {
        log.debug("fwCancelUpdateInstall");
        FirmwareUpdater.cancelFirmwareUpdate();
    }

    /**
     * Each entry must be an array of [level, message]. A malformed entry throws part way through,
     * after the earlier entries have already been logged.
     */
    private void logMessageEntries(final JSONArray messageEntries) throws JSONException {
        for (int i = 0; i < messageEntries.length(); i++) {
            final JSONArray jsonArray = messageEntries.getJSONArray(i);
            logMessage(
                    jsonArray.getString(0),     // level
                    jsonArray.getString(1));    // message
        }
    }

    private void openUrlInBrowser(final String url) {
        log.debug("openUrlInBrowser");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Util.getApplicationContext().startActivity(intent);
    }

    private void logMessage(final String level, final String message) {
        // Matching is case-sensitive, and any level other than these four is dropped without
        // logging.
        switch (level) {
            case "debug":
                jsLog.debug(message);
                break;

            case "info":
                jsLog.info(message);
                break;

            case "warn":
                jsLog.warn(message);
                break;

            case "error":
                jsLog.error(message);
                break;
        }
    }

    /**
     * Polls every 100 ms through `mScheduler` until `mIsPluginInitialized` is true, then sends
     * ACTIVATED carrying the result of `getSimInfo`.
     */
    private void fireActivatedEvent() {
        log.debug("fireActivatedEvent | isPluginInitialized: " + mIsPluginInitialized);
        if (mIsPluginInitialized) {
            fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATED, getSimInfo()));
        } else {
            // Plugin initialization has not finished yet. Try again later.
            mScheduler.schedule("fireActivatedEvent", this::fireActivatedEvent, 100L);
        }
    }

    /**
     * Starts the home screen, which pushes this app behind it.
     */
    private void moveToBackground() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        Util.getActivity().startActivity(startMain);
    }

    private void moveToForeground() {
        Activity currentActivity = Util.getActivity();

        Intent intent = getLaunchIntent();
        // These flags bring the existing activity forward instead of stacking a new one; the
        // launch intent comes from the package manager.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        currentActivity.startActivity(intent);
    }

    /**
     * Asks the user to disable battery optimizations for the application,
     * so that it can keep running in the background
     */
    private void disableBatteryOptimizations() {
        Activity activity = Util.getActivity();
        Intent intent = new Intent();
        String packageName = activity.getPackageName();

        PowerManager pm = (PowerManager) Util.getSystemService(Context.POWER_SERVICE);
        // Build.VERSION_CODES.M is when battery optimizations were introduced
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // The system prompt is opened only while the package is not yet exempt from battery
        // optimizations.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            log.debug("disableBatteryOptimizations | pm.isIgnoringBatteryOptimizations is true");
            return;
        }

        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        Util.getActivity().startActivity(intent);
    }

    private void disableWebViewOptimizations() {
        // Starts 10 s after setup and repeats every 30 s, telling the web view's view on the UI
        // thread that its window is visible.
        mScheduler.scheduleAtFixedRate("disableWebViewOptimizations",
                () -> {
                    try {
                        Util.getActivity().runOnUiThread(() -> {
                            log.debug("disableWebViewOptimizations | dispatchWindowVisibilityChanged");
                            Util.getWebView()
                                    .getEngine()
                                    .getView()
                                    .dispatchWindowVisibilityChanged(View.VISIBLE);
                        });
                    } catch (Throwable t) {
                        log.debug("disableWebViewOptimizations | error: " + t.getMessage(), t);
                    }
                },
                10_000L,
                30_000L);
    }

    /**
     * Acts only on API levels from LOLLIPOP to O_MR1 and when a task exists; it marks the first
     * app task as excluded from recents.
     */
    private void excludeFromTaskList() {
        ActivityManager manager = (ActivityManager) Util.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null
                || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                || android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
            return;
        }

        log.debug("excludeFromTaskList");
        List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
        if (appTaskList == null || appTaskList.isEmpty()) {
            return;
        }

        appTaskList.get(0).setExcludeFromRecents(true);
    }

    private void isDimmed(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isDimmed()));
    }

    /**
     * On versions before KITKAT_WATCH it uses `isScreenOn`; later it uses `isInteractive`. Either
     * way, a non-interactive screen counts as dimmed.
     */
    private boolean isDimmed() {
        boolean dimmed;
        PowerManager pm = (PowerManager) Util.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            dimmed = !pm.isScreenOn();
        } else {
            dimmed = !pm.isInteractive();
        }
        return dimmed;
    }

    /**
     * If acquiring throws, any lock still held is released so nothing stays held.
     */
    private void wakeup() {
        try {
            acquireWakeLock();
        } catch (Throwable t) {
            releaseWakeLock();
        }
    }

    private void unlock() {
        Intent intent = getLaunchIntent();
        Activity activity = Util.getActivity();
        activity.startActivity(intent);
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) Util.getSystemService(Context.POWER_SERVICE);
        releaseWakeLock();

        if (!isDimmed()) {
            return;
        }

        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "hos247:BackgroundModeExt");
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(1000L);
    }

    private void releaseWakeLock() {
        // After the 1000 ms timeout `isHeld` is false, so the stale object stays here until the
        // next acquire replaces it.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The window is read on the calling thread while the flags are applied on the UI thread. The
     * flags let the activity show over the lock screen and turn the screen on.
     */
    private static void addWindowFlags(Activity activity) {
        Window window = activity.getWindow();

        activity.runOnUiThread(() -> {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        });
    }

    /**
     * Asks the package manager for this app's launcher activity intent, which `moveToForeground`
     * and `unlock` both start.
     */
    private Intent getLaunchIntent() {
        Context context = Util.getApplicationContext();
        String packageName = context.getPackageName();
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
