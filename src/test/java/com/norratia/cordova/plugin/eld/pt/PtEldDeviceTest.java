/*
 * Checks PT devices end to end through the plugin: btScan and btConnect, connection through the
 * SDK's shared BleScanner and EldConnection, device info and sync, and conversion of the SDK's
 * events into ELD_EVENT events. The SDK singletons and PtEldDevice outlive a test, so each test
 * creates its own host, and close waits until the device has forgotten its address and scanning
 * has stopped.
 */
package com.norratia.cordova.plugin.eld.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norratia.cordova.plugin.Host;
import com.pt.sdk.BleScanner;
import com.pt.sdk.EldConnection;
import com.pt.sdk.EldEvent;
import com.pt.sdk.EventParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PtEldDeviceTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private final BleScanner scanner = BleScanner.getInstance();
    private final EldConnection connection = EldConnection.getInstance();
    private final PtEldDevice device = PtEldDevice.getPtEldDevice();
    private Host host;

    @After
    public void close() {
        host.close();
        // Without this wait, the next test could start while the previous device is still known or
        // still scanning.
        host.pumpUntil(() -> device.getDeviceInfo().macAddress == null && !scanner.isScanning());
    }

    @Test
    public void btScanConnectsTheFoundDeviceWhichSyncsAndSendsEvents() throws Exception {
        host = Host.start();
        // Start, stop, start: the scanner follows each btScan in turn.
        host.send("btScan", true);
        host.pumpUntil(scanner::isScanning);
        host.send("btScan", false);
        host.pumpUntil(() -> !scanner.isScanning());
        host.send("btScan", true);
        host.pumpUntil(scanner::isScanning);
        // Finding a device connects it at once and stops the scan.
        scanner.getListener().onDeviceFound(ADDRESS, "PT30");
        host.pumpUntil(() -> ADDRESS.equals(connection.getAddress()));
        assertFalse(scanner.isScanning());
        connection.getListener().onConnected();
        assertEquals("PT", host.awaitEvent("CONNECTED").getString("deviceType"));
        // The first device info syncs the device, and SYNCED carries the VIN, the version and the
        // MAC address.
        connection.getListener().onDeviceInfo("1FTFW1E50JFA00001", "2.1.0", "SN42");
        JSONObject info = host.awaitEvent("SYNCED").getJSONObject("deviceInfo");
        assertEquals("1FTFW1E50JFA00001 2.1.0 " + ADDRESS,
                info.getString("vin") + " " + info.getString("mvi") + " " + info.getString("macAddress"));
        send(EventParam.EV_ENGINE_ON);
        send(EventParam.EV_TRIP_START);
        JSONObject engineOn = host.awaitEvent("ELD_EVENT").getJSONObject("event");
        assertEquals("ENG_ON", engineOn.getString("eventCode"));
        // The epoch milliseconds from send come out as an ISO UTC time with milliseconds. The
        // values 100 and 80 come out as 62.1371 and 49.7097 in miles, exact to the double, and a
        // locked fix gives source E.
        assertEquals("2023-11-14T22:13:20.000Z", engineOn.getString("time"));
        assertEquals(62.1371, engineOn.getDouble("odometer"), 0);
        assertEquals(49.7097, engineOn.getDouble("wheelSpeed"), 0);
        assertEquals("E", engineOn.getString("gpsSource"));
        // awaitEvent continues after ENG_ON, so this is the next ELD event.
        assertEquals("TRIP_START", host.awaitEvent("ELD_EVENT").getJSONObject("event").getString("eventCode"));
    }

    @Test
    public void periodicEventsArePacedAndUnknownIdsGiveUnknown() {
        connectAndSync(ADDRESS, ADDRESS);
        // The second PERIODIC right after the first gives no event, and id 99 gives UNKNOWN.
        send(EventParam.EV_PERIODIC);
        send(EventParam.EV_PERIODIC);
        send(new EventParam(99));
        host.pumpUntil(() -> host.events("ELD_EVENT").size() == 2);
        List<String> codes = new ArrayList<>();
        for (JSONObject event : host.events("ELD_EVENT")) {
            codes.add(event.optJSONObject("event").optString("eventCode"));
        }
        assertEquals(List.of("PERIODIC", "UNKNOWN"), codes);
    }

    @Test
    public void connectWaitsForItsAddressSyncsOnceAndForgetsTheDeviceOnDisconnect() throws Exception {
        // The address is asked for with dashes and in lowercase, and it still matches the colon
        // form found.
        connectAndSync("aa-bb-cc-dd-ee-ff", ADDRESS);
        // Later device info gives DEVICE_INFO, not a second SYNCED.
        connection.getListener().onDeviceInfo("1FTFW1E50JFA00001", "2.2.0", "SN42");
        assertEquals("2.2.0", host.awaitEvent("DEVICE_INFO").getJSONObject("deviceInfo").getString("mvi"));
        assertEquals(1, host.events("SYNCED").size());
        // A disconnect clears the sync state, the device's MAC address and the connection's
        // address.
        connection.getListener().onDisconnected();
        host.awaitEvent("DISCONNECTED");
        assertFalse(device.isEldSynced());
        assertNull(device.getDeviceInfo().macAddress);
        assertNull(connection.getAddress());
    }

    /** Connects through btConnect with the given address while another device is found first. */
    private void connectAndSync(String address, String found) {
        host = Host.start();
        host.send("btConnect", "PT", "BLE", address, null, null);
        host.pumpUntil(scanner::isScanning);
        // The first device found has another address and is passed over.
        scanner.getListener().onDeviceFound("11:22:33:44:55:66", "other");
        scanner.getListener().onDeviceFound(found, "PT30");
        host.pumpUntil(() -> connection.getAddress() != null);
        assertEquals(found, connection.getAddress());
        connection.getListener().onConnected();
        connection.getListener().onDeviceInfo("1FTFW1E50JFA00001", "2.1.0", "SN42");
        host.awaitEvent("SYNCED");
    }

    private void send(EventParam param) {
        // Every event gets the same fixed values; only the event id varies.
        connection.getListener().onEvent(new EldEvent(param, 1_700_000_000_000L, 100, 80, 1234.5, 1500,
                40.7, -74.0, true, 7, 1.2, 90, 42));
    }
}
