/*
 * Robolectric tests that run plugin actions by name through Host, collect the events it fires, and
 * check what reaches Android: bound services, location listeners, status events from broadcasts,
 * notifications, log output and started activities. Host.start() gives a host whose service is
 * already bound; new Host() gives one that has not yet gone through disclosure and permissions.
 * Each test builds its own host, and close tears it down afterwards.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HOS247CordovaPluginTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startBindsTheServiceWhichStartsTheHelpers() {
        host = Host.start();
        assertNotNull(host.plugin.getForegroundService());
        LocationManager locationManager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // Binding the service starts the helpers, which register exactly one location listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // The shadowed defaults report Bluetooth off and the GPS provider on, so these are the
        // first status events.
        assertNotNull(host.awaitEvent("BT_DISABLED"));
        assertNotNull(host.awaitEvent("GPS_ENABLED"));
    }

    @Test
    public void deniedPermissionBindsNothing() throws Exception {
        host = new Host();
        assertFalse("no bt* action before the service is bound", host.exec("btScan", true).ok);
        host.acceptDisclosure();
        host.answerPermissions(Manifest.permission.READ_PHONE_STATE);
        // The denial event names the missing permission, no service connection is made, and so a
        // bt action still fails afterwards.
        assertTrue(host.awaitEvent("PERMISSION_DENIED").getString("message").contains("READ_PHONE_STATE"));
        assertTrue(shadowOf(host.activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(host.exec("btConnect", "IX", "BLE", "AA:BB:CC:DD:EE:FF", null, null).ok);
    }

    @Test
    public void notifyAppLoadedFiresActivated() {
        host = Host.start();
        assertTrue(host.exec("notifyAppLoaded").ok);
        assertNotNull(host.awaitEvent("ACTIVATED"));
    }

    @Test
    public void bluetoothAndLocationBroadcastsFireStatusEvents() {
        host = Host.start();
        // The adapter state is changed before the broadcast, since the status sender reads the
        // adapter when the broadcast arrives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertNotNull(host.awaitEvent("BT_ENABLED"));
        LocationManager locationManager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // Same for location: the provider is turned off first, then PROVIDERS_CHANGED_ACTION makes
        // the sender read it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNotNull(host.awaitEvent("GPS_DISABLED"));
    }

    @Test
    public void alertPostsANotification() {
        host = Host.start();
        Host.Result alert = host.exec("alert", "Break due", "Take a 30 minute break");
        assertTrue(alert.ok);
        assertTrue(titles().contains("Break due"));
        // The callback must answer exactly once: pumping for 200 ms must not see a second answer.
        assertFalse(Host.pump(() -> alert.count > 1, 200));
    }

    @Test
    public void configureRetitlesTheServiceNotificationAndNeedsItsText() throws Exception {
        host = Host.start();
        // Color "#336699" goes through Color.parseColor; an icon name with no matching drawable or
        // mipmap falls back to the app's icon in getIconId.
        JSONObject settings = new JSONObject().put("title", "On duty").put("text", "Logging").put("icon", "ic_none").put("color", "#336699");
        assertTrue(host.exec("configure", settings).ok);
        assertTrue(titles().contains("On duty"));
        // Settings without "text" are rejected, and the shown notification keeps its earlier
        // title.
        assertFalse(host.exec("configure", new JSONObject().put("title", "Off duty")).ok);
        assertFalse(titles().contains("Off duty"));
    }

    @Test
    public void logWritesEachEntryAtItsLevel() throws Exception {
        host = Host.start();
        // Makes every level of the "JSLog" tag loggable so none are filtered out before the check.
        ShadowLog.setLoggable("JSLog", Log.VERBOSE);
        JSONArray entries = new JSONArray("[[\"debug\",\"d1\"],[\"info\",\"i1\"],[\"warn\",\"w1\"],[\"error\",\"e1\"],[\"fatal\",\"f1\"]]");
        assertTrue(host.exec("log", entries).ok);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JSLog")) {
            logged.add(item.type + item.msg);
        }
        // Only four items are expected: the "fatal" entry writes nothing under "JSLog".
        assertEquals(List.of(Log.DEBUG + "d1", Log.INFO + "i1", Log.WARN + "w1", Log.ERROR + "e1"), logged);
    }

    @Test
    public void openUrlInBrowserStartsAViewIntent() {
        host = Host.start();
        assertTrue(host.exec("openUrlInBrowser", "https://example.com/help").ok);
        // The shadow application records started activities, so the browser intent can be read
        // back without launching anything.
        Intent intent = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
    }

    /**
     * Titles of every posted notification; String.valueOf turns a missing title into the text
     * "null" rather than failing.
     */
    private List<String> titles() {
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }
}
