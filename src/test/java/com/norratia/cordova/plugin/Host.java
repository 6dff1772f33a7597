/*
 * Builds a Cordova web view with the plugin registered, then lets a test act as the user and as
 * Android: it answers the disclosure dialog and the permission request, sends actions, and reads
 * back results and fired events. Every wait goes through pump, which runs the main looper and
 * sleeps in real time so that other threads can progress. Fired events are recovered from the URLs
 * passed to the web view's loadUrl, and awaitEvent walks them with one cursor shared by all update
 * types. The order is: construct, then acceptDisclosure, then answerPermissions, as start does;
 * close unbinds whatever is still bound.
 */
package com.norratia.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the Cordova host and Android around the plugin under Robolectric: Cordova's own classes
 * load the plugin at start, the user answers the disclosure dialog and the permission request,
 * Android creates and binds ForegroundService. Actions go in as the page sends them; their
 * results and the events the plugin fires (web view loadUrl calls) come back.
 */
public class Host {
    /**
     * Registered as the plugin's name and used as the prefix of each callback id, so the ids run
     * HOS247CordovaPlugin1, HOS247CordovaPlugin2 and so on.
     */
    public static final String SERVICE = "HOS247CordovaPlugin";
    /**
     * events() takes a loaded URL as an event only when it starts with exactly this text.
     */
    private static final String EVENT_PREFIX = "javascript:cordova.plugins.hos247CordovaPlugin.fireEvent(";

    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final CordovaWebViewImpl webView;
    public final HOS247CordovaPlugin plugin;
    /**
     * Holds every URL handed to the web view's loadUrl, in order; events() parses the whole list
     * again on each call.
     */
    private final List<String> loadedUrls = new ArrayList<>();
    /**
     * The index in events() just past the event that awaitEvent last returned; it is shared across
     * update types, so awaiting one type also skips earlier events of every other type.
     */
    private int eventCursor = 0;
    private int callbackIds = 0;

    /** Starts the host with the plugin loaded; nothing is answered yet. */
    public Host() {
        // get() returns the activity without driving it through its lifecycle callbacks.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // Android creates a bound service on bindService; Robolectric does so for a service that
        // the package manager knows.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(new ComponentName(activity, ForegroundService.class));
        CordovaPreferences prefs = new CordovaPreferences();
        prefs.set("ResolveServiceWorkerRequests", false);
        cordova = new CordovaInterfaceImpl(activity);
        // Records each URL before passing it on, so fired events stay visible to events() while
        // the view still loads them.
        SystemWebView view = new SystemWebView(activity) {
            @Override
            public void loadUrl(String url) {
                loadedUrls.add(url);
                super.loadUrl(url);
            }
        };
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(view, prefs));
        // The entry is marked to load at start, so init creates the plugin and getPlugin below
        // finds it.
        webView.init(cordova, List.of(new PluginEntry(SERVICE, HOS247CordovaPlugin.class.getName(), true)), prefs);
        // Hands the plugin manager to the Cordova interface, through which answerPermissions later
        // delivers permission results to the plugin.
        cordova.onCordovaInit(webView.getPluginManager());
        plugin = (HOS247CordovaPlugin) webView.getPluginManager().getPlugin(SERVICE);
        // Runs what the plugin posted while loading, so its disclosure dialog already exists when
        // acceptDisclosure looks for the latest one.
        idle();
    }

    /** A host whose user accepted the disclosure and granted every permission: the service is bound. */
    public static Host start() {
        Host host = new Host();
        host.acceptDisclosure();
        host.answerPermissions();
        // getForegroundService throws IllegalStateException until the service is bound, which
        // counts here as not yet bound; pumpUntil fails after five seconds if binding never
        // happens.
        host.pumpUntil(() -> {
            try {
                return host.plugin.getForegroundService() != null;
            } catch (IllegalStateException notYetBound) {
                return false;
            }
        });
        return host;
    }

    /** The user's OK on the location disclosure dialog. */
    public void acceptDisclosure() {
        // Takes the most recent dialog shown; if none was shown, the button lookup fails with a
        // NullPointerException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user's answer to the last permission request: the given permissions denied, the rest granted. */
    public void answerPermissions(String... denied) {
        // Needs an earlier permission request; denied names are matched exactly against the
        // requested ones.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // For example, requested [A, B] with B denied gives results [GRANTED, DENIED], and
            // only A is granted.
            boolean granted = !Arrays.asList(denied).contains(permissions[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                // Granted ones are also granted on the application before the result is delivered,
                // so permission checks the plugin makes while handling that result already see
                // them.
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            }
        }
        try {
            // Any checked exception is rethrown unchecked, so callers need not declare it.
            cordova.onRequestPermissionResult(request.requestCode, permissions, results);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** Sends an action with its arguments as the page does and waits for its result. */
    public Result exec(String action, Object... args) {
        Result result = send(action, args);
        // A result may arrive at once or from another thread; either way done is polled, within
        // pumpUntil's five-second limit.
        pumpUntil(() -> result.done);
        return result;
    }

    /** Sends an action with its arguments as the page does; its result comes later. */
    public Result send(String action, Object... args) {
        Result result = new Result();
        // Each action gets its own id; the override records every result the plugin sends,
        // including repeated ones on a kept callback, and still passes each one on to the web
        // view.
        CallbackContext callbackContext = new CallbackContext(SERVICE + (++callbackIds), webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result.set(pluginResult);
                super.sendPluginResult(pluginResult);
            }
        };
        try {
            // Arguments go in as one JSON string, as the page's bridge delivers them, and the
            // plugin parses that string itself.
            plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callbackContext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /** Every event fired so far, as the JSON the page receives. */
    public List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (String url : loadedUrls) {
            if (url.startsWith(EVENT_PREFIX)) {
                // Drops the prefix and the last two characters, then keeps what follows the first
                // comma as the event object; for the prefix followed by x,{"a":1}); this leaves
                // {"a":1}. The first argument therefore must contain no comma.
                String call = url.substring(EVENT_PREFIX.length(), url.length() - 2);
                try {
                    events.add(new JSONObject(call.substring(call.indexOf(',') + 1)));
                } catch (Exception e) {
                    // A URL that has the prefix but whose payload is not a JSON object fails, with
                    // the URL in the message.
                    throw new RuntimeException(url, e);
                }
            }
        }
        return events;
    }

    /** The events of the given update type fired so far. */
    public List<JSONObject> events(String updateType) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events()) {
            // optString gives "" for a missing updateType, so such events match only an empty
            // type.
            if (updateType.equals(event.optString("updateType"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Waits for the next event of the given update type after the last one awaited. */
    public JSONObject awaitEvent(String updateType) {
        // A one-element array, because the lambda cannot assign a local variable; it holds the
        // match once pumpUntil returns.
        JSONObject[] found = new JSONObject[1];
        pumpUntil(() -> {
            List<JSONObject> events = events();
            // The list is rebuilt on every round and searched from the shared cursor, so the same
            // event is never returned twice.
            for (int i = eventCursor; i < events.size(); i++) {
                if (updateType.equals(events.get(i).optString("updateType"))) {
                    found[0] = events.get(i);
                    eventCursor = i + 1;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main thread's due tasks, as Android's main loop would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; fails after five seconds. */
    public void pumpUntil(BooleanSupplier condition) {
        if (!pump(condition, 5000)) {
            // The failure lists every event so far, to show how far the plugin got.
            throw new AssertionError("timed out; events: " + events());
        }
    }

    /** Runs the main thread until the condition holds or the time is over; tells which. */
    public static boolean pump(BooleanSupplier condition, int ms) {
        // The number of rounds is ms / 10, so 2000 gives 200 rounds; anything below 10 gives no
        // rounds and returns false without checking the condition.
        for (int i = 0; i < ms / 10; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // This is a real sleep, so threads other than the main one get time to post their
                // work before the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Unbinds the service, as Android does when the host goes away. */
    public void close() {
        // The list is copied first, because unbinding may change the shadow's list while it is
        // being walked.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(activity.getApplication()).getBoundServiceConnections())) {
            activity.unbindService(connection);
        }
        idle();
    }

    /** An action's result. */
    public static class Result {
        /**
         * The fields are volatile because set can run on the plugin's thread while the test thread
         * polls done.
         */
        public volatile boolean done;
        public volatile boolean ok;
        public volatile String message;
        /**
         * Counts every result sent; ok and message hold only the last one.
         */
        public volatile int count;

        void set(PluginResult pluginResult) {
            count++;
            // Only status OK counts as ok; every other status, such as an error, leaves it false.
            ok = pluginResult.getStatus() == PluginResult.Status.OK.ordinal();
            message = pluginResult.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? pluginResult.getStrMessage() : pluginResult.getMessage();
            // done is written last, so a reader that sees it true also sees that result's ok and
            // message.
            done = true;
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + message;
        }
    }
}
