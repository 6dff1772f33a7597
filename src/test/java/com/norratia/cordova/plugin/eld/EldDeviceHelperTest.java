/*
 * Drives PT connections through the plugin by playing the SDK's side: the shared BleScanner and
 * EldConnection listeners are called directly, as the hardware would call them. Each test starts
 * with a PT device connected at ADDRESS and the CONNECTED event awaited, and the host is closed
 * afterwards.
 */
package com.norratia.cordova.plugin.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.norratia.cordova.plugin.Host;
import com.pt.sdk.BleScanner;
import com.pt.sdk.EldConnection;
import com.pt.sdk.EldEvent;
import com.pt.sdk.EventParam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EldDeviceHelperTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private final EldConnection connection = EldConnection.getInstance();
    private Host host;

    @Before
    public void connectPt() {
        host = Host.start();
        host.send("btConnect", "PT", "BLE", ADDRESS, "SN42", "PT30");
        // Each callback is made only after the plugin's previous step is visible: scanning first,
        // then a connection address, then the CONNECTED event.
        host.pumpUntil(BleScanner.getInstance()::isScanning);
        BleScanner.getInstance().getListener().onDeviceFound(ADDRESS, "PT30");
        host.pumpUntil(() -> connection.getAddress() != null);
        connection.getListener().onConnected();
        host.awaitEvent("CONNECTED");
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void eldEventsTakeTheEldFixWhenLockedElseThePhones() throws Exception {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(39.80);
        phone.setLongitude(-89.70);
        // The phone's fix is set through the shadowed location manager; waiting for PERIODIC gives
        // the plugin time to take it in.
        shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        host.awaitEvent("PERIODIC");
        // With the ELD's GPS locked, the event carries the ELD's position: source E, and state IN
        // for latitude 40.0. Unlocked, the phone's fix is used instead: source M, and state IL for
        // latitude 39.8.
        connection.getListener().onEvent(new EldEvent(EventParam.EV_ENGINE_ON, 0L, 1, 0, 1, 0, 40.0, -86.2, true, 7, 1, 0, 1));
        JSONObject locked = host.awaitEvent("ELD_EVENT").getJSONObject("event");
        assertEquals("E IN 40.0", locked.getString("gpsSource") + " " + locked.getString("state") + " " + locked.getDouble("lat"));
        connection.getListener().onEvent(new EldEvent(EventParam.EV_ENGINE_OFF, 0L, 1, 0, 1, 0, 0, 0, false, 0, 99, 0, 2));
        JSONObject unlocked = host.awaitEvent("ELD_EVENT").getJSONObject("event");
        assertEquals("M IL 39.8", unlocked.getString("gpsSource") + " " + unlocked.getString("state") + " " + unlocked.getDouble("lat"));
        // deviceType is checked on the second event, the unlocked one.
        assertEquals("PT", host.events("ELD_EVENT").get(1).getString("deviceType"));
    }

    @Test
    public void anotherDeviceBecomesCurrentAndTheConnectedOneIsDisconnected() {
        // An unknown device type fails and leaves the PT connection as it was.
        assertFalse(host.exec("btConnect", "XX", "BLE", ADDRESS, null, null).ok);
        assertEquals(ADDRESS, connection.getAddress());
        // Asking for an IX device at the same address disconnects the PT one.
        host.send("btConnect", "IX", "BLE", ADDRESS, null, null);
        host.pumpUntil(() -> connection.getAddress() == null);
        host.awaitEvent("DISCONNECTED");
        // A later scan starts without reconnecting the PT device.
        host.send("btScan", true);
        host.pumpUntil(BleScanner.getInstance()::isScanning);
        assertNull(connection.getAddress());
    }
}
