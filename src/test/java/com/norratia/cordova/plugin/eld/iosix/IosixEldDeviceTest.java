/*
 * Drives IOSiX trackers through the plugin by playing the library's side. The shared EldManager
 * records the scans, connections, sequence requests, deletions and firmware updates the plugin
 * asks for, and the test answers through the callbacks the plugin registered on it. Time follows
 * Robolectric's fake clock: run advances it in 100 ms steps and runs the IosixEldDevice looper and
 * the main looper, so timed behaviour can be checked to the step. connect and scan reproduce the
 * connection sequence: btConnect, then a scan result, then the link state change two seconds
 * later.
 */
package com.norratia.cordova.plugin.eld.iosix;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static com.iosix.eldblelib.EldBroadcastTypes.ELD_BUFFER_RECORD;
import static com.iosix.eldblelib.EldBroadcastTypes.ELD_CACHED_RECORD;
import static com.iosix.eldblelib.EldBroadcastTypes.ELD_DATA_RECORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iosix.eldblelib.EldBroadcast;
import com.iosix.eldblelib.EldBroadcastTypes;
import com.iosix.eldblelib.EldBufferRecord;
import com.iosix.eldblelib.EldCachedEngineonRecord;
import com.iosix.eldblelib.EldDataRecord;
import com.iosix.eldblelib.EldFirmwareUpdateCallback;
import com.iosix.eldblelib.EldManager;
import com.iosix.eldblelib.EldScanObject;
import com.norratia.cordova.plugin.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

// Instrumented, the project's System.currentTimeMillis() reads the handlers' fake clock.
@Config(instrumentedPackages = "com.norratia.cordova.plugin")
@RunWith(RobolectricTestRunner.class)
public class IosixEldDeviceTest {
    private static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02";
    // The device and the library outlive a test: each test runs an hour later.
    private static int sRun;
    /**
     * Obtained once per test instance; the requests it records persist between tests, which is why
     * start clears them.
     */
    private final EldManager m = EldManager.GetEldManager(null, null);
    private Host host;

    @Before
    public void start() {
        // sRun grows by one with each test, so the clock moves 1 h, then 2 h more, and so on.
        ShadowSystemClock.advanceBy(Duration.ofHours(++sRun));
        host = Host.start();
        m.getRequestedSeqs().clear();
        m.getDeletedRanges().clear();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void btConnectTakesTheAddressedTrackerSyncsOnceAndPacesLiveEventsInMiles() throws Exception {
        // The address is given in lowercase and still picks A2 of the two trackers found.
        assertEquals(A2, connect("aa:bb:cc:dd:ee:02", A1, A2));
        assertEquals(1, host.events("CONNECTED").size());
        // The second record arrives with no time passed and the third ten seconds later. Only one
        // SYNCED and two ELD events result, and the second event comes from sequence 3.
        send(rec("1.0", 100, 1), ELD_DATA_RECORD);
        send(rec("1.0", 101, 2), ELD_DATA_RECORD);
        run(10_000);
        send(rec("1.0", 102, 3), ELD_DATA_RECORD);
        List<JSONObject> synced = host.events("SYNCED");
        assertEquals(1, synced.size());
        JSONObject info = synced.get(0).getJSONObject("deviceInfo");
        assertEquals("VIN1 1.0 " + A2, info.get("vin") + " " + info.get("mvi") + " " + info.get("macAddress"));
        List<JSONObject> events = host.events("ELD_EVENT");
        assertEquals(2, events.size());
        JSONObject event = events.get(1).getJSONObject("event");
        assertEquals(3, event.getInt("seqNum"));
        // The values 102 and 80 from the third record appear converted to miles.
        assertEquals(63.3799, event.getDouble("odometer"), 1e-9);
        assertEquals(49.7097, event.getDouble("wheelSpeed"), 1e-9);
    }

    @Test
    public void withoutAddressTheFirstTrackerIsTakenAndAnAddressOutOfRangeConnectsNothing() {
        // With no address, the first tracker found is taken; an address that matches none of those
        // found connects nothing, and scan returns null.
        assertEquals(A1, connect(null, A1, A2));
        assertNull(connect("AA:BB:CC:DD:EE:09", A1, A2));
    }

    @Test
    public void cachedRecordsAreReadBySequenceFromTheBufferStartAndDeletedUpToTheLastReceived() throws Exception {
        connect(A1, A1);
        long now = ShadowSystem.currentTimeMillis() / 1000;
        // After the buffer record, the plugin asks for sequence 10 within a second, and then for
        // the next sequence as each cached record arrives.
        send(new EldBufferRecord(10, 13, 4, 500), ELD_BUFFER_RECORD);
        run(1000);
        assertEquals(List.of(10), m.getRequestedSeqs());
        send(new EldCachedEngineonRecord(now, rec("1.0", 100, 10)), ELD_CACHED_RECORD);
        assertEquals(List.of(10, 11), m.getRequestedSeqs());
        // This cached record is stamped 29 days back; it produces no ELD event, yet it is still
        // deleted along with sequence 10.
        send(new EldCachedEngineonRecord(now - 29 * 86_400, rec("1.0", 100, 11)), ELD_CACHED_RECORD);
        assertEquals(List.of(10, 11, 12), m.getRequestedSeqs());
        // After 5.5 s, the received range 10 to 11 is deleted once. Sequence 12 was never answered
        // and may have been asked for again, hence distinct.
        run(5500);
        assertEquals(List.of(List.of(10, 11)), m.getDeletedRanges());
        assertEquals(List.of(10, 11, 12), m.getRequestedSeqs().stream().distinct().toList());
        List<JSONObject> events = host.events("ELD_EVENT");
        assertEquals(1, events.size());
        assertEquals("ENG_ON", events.get(0).getJSONObject("event").get("eventCode"));
    }

    @Test
    public void firmwareUpdateReportsProgressReconnectsAfterTheWaitAndJudgesTheNextSync() throws Exception {
        connect(A2, A2);
        send(rec("1.0", 100, 1), ELD_DATA_RECORD);
        // The update type and the version JSON go in as the page sends them; after two seconds the
        // manager holds version 2.0.
        assertTrue(host.exec("fwInstallUpdate", "IX-PN", "{\"version\":\"2.0\"}").ok);
        run(2000);
        assertEquals("2.0", m.getUpdateVersion());
        EldFirmwareUpdateCallback update = m.getUpdateCallback();
        // The notifications are: start with a total size of 200000, then 100000 bytes uploaded,
        // then completion; run(0) delivers what the plugin posts for them.
        update.onUpdateNotification("Initiating firmware update 200000");
        update.onUpdateNotification("Bytes uploaded 100000");
        update.onUpdateNotification("Update completed");
        run(0);
        // The ELD reboots: the link drops, and the plugin waits before it scans again.
        m.getStateCallback().onConnectionStateChange(STATE_DISCONNECTED);
        // No scan is made 49.9 s after the drop, and one is made at 50 s.
        run(49_900);
        assertNull(m.getScanCallback());
        run(100);
        assertEquals(A2, scan(A1, A2));
        // Once reconnected, a record reporting version 2.0 counts as the update's success.
        send(rec("2.0", 100, 2), ELD_DATA_RECORD);
        run(20_000);
        List<Object> steps = new ArrayList<>();
        host.events("FW_INSTALL_STATUS").forEach(e -> steps.add(e.opt("fwMessage")));
        // Only the first four steps and the last one are checked.
        assertEquals(List.of("Starting", "0%", "37%", "75%"), steps.subList(0, 4));
        assertEquals("99%", steps.get(steps.size() - 1));
        assertEquals(1, host.events("FW_INSTALL_SUCCESS").size());
        assertEquals(0, host.events("FW_INSTALL_FAILED").size());

        // Second update, to 3.0: the link drops right after it starts and the test reconnects at
        // once. The device still reports 2.0, so the install counts as failed.
        host.exec("fwInstallUpdate", "IX-PN", "{\"version\":\"3.0\"}");
        run(2000);
        update.onUpdateNotification("Initiating firmware update 200000");
        m.getStateCallback().onConnectionStateChange(STATE_DISCONNECTED);
        connect(A2, A2);
        send(rec("2.0", 100, 3), ELD_DATA_RECORD);
        assertEquals(1, host.events("FW_INSTALL_FAILED").size());
    }

    /** btConnect with the address, then {@link #scan}. */
    private String connect(String address, String... found) {
        // run(0) lets the plugin start its scan, so getScanCallback is set before scan uses it.
        host.send("btConnect", "IX", "BLE", address, null, null);
        run(0);
        return scan(found);
    }

    /** The scan finds trackers at these addresses; the link comes up with the one connected. */
    private String scan(String... found) {
        ArrayList<EldScanObject> trackers = new ArrayList<>();
        for (String address : found) {
            trackers.add(new EldScanObject(address, "SN" + address));
        }
        m.getScanCallback().onScanResult(trackers);
        // No device is chosen within 1.9 s of the scan result; at 2 s either one is chosen or none
        // is.
        run(1900);
        assertNull(m.getDevice());
        run(100);
        // Only a chosen device gets the connected state.
        if (m.getDevice() != null) {
            m.getStateCallback().onConnectionStateChange(STATE_CONNECTED);
            run(0);
        }
        return m.getDevice();
    }

    private void send(EldBroadcast record, EldBroadcastTypes type) {
        // run(0) lets the plugin handle the record before the test checks anything.
        m.getDataCallback().OnDataRecord(record, type);
        run(0);
    }

    private static EldDataRecord rec(String version, double km, int seq) {
        // Every tracker reports the same VIN; only the version, the km value and the sequence vary
        // per test.
        return new EldDataRecord("VIN1", version, km, 80, 40.7, -74, 6, 1.1, 90, 1200.5, 1500, seq);
    }

    /** Lets the time pass, running the device's and the main thread's due tasks. */
    private static void run(long ms) {
        // At t = 0 the due tasks run without moving the clock, so run(0) runs them once. Other
        // values run ms / 100 steps of 100 ms each, rounding down, so run(5500) makes 55 steps.
        for (long t = 0; t <= ms; t += 100) {
            if (t > 0) {
                ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only the plugin's device looper and the main looper run; other loopers stay
                // paused.
                if (looper.getThread().getName().equals("IosixEldDevice")) {
                    shadowOf(looper).idle();
                }
            }
            Host.idle();
        }
    }
}
