/*
 * Robolectric tests of the plugin's ST ELD path over USB. Each test starts a Host and connects
 * with btConnect. It then calls the MessageListener the plugin registered on the shared
 * UsbConnection to play the device's side. It checks the host events emitted and the commands and
 * acks written back. Setup clears the recorded commands and acks right after the link reports
 * success, so every count covers only later traffic. The helpers build reports with UTC date and
 * time fields and read back sent commands and event codes.
 */
package com.norratia.cordova.plugin.eld.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.cordova.plugin.Host;
import com.suntechint.library.infrastructure.communication.ftdi.IUsbConnection;
import com.suntechint.library.infrastructure.communication.ftdi.UsbConnection;
import com.suntechint.library.infrastructure.models.CommandMessage;
import com.suntechint.library.infrastructure.models.ReportMessage;
import com.suntechint.library.infrastructure.models.UpdateProgressMessage;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StEldDeviceTest {
    /**
     * Fetched with a null context; the check after btConnect shows the plugin opened this same
     * connection.
     */
    private final UsbConnection usb = UsbConnection.getUsbConnection(null);
    private Host host;
    private IUsbConnection.MessageListener device;

    @Before
    public void connect() throws Exception {
        host = Host.start();
        // btConnect answers no callback, so its result is not awaited.
        host.send("btConnect", "ST", "USB", null, null, null);
        assertTrue(usb.isOpen());
        device = usb.getListener();
        device.onConnectionSuccess();
        usb.getSentCommands().clear();
        usb.getSentAcks().clear();
        assertEquals("ST", host.awaitEvent("CONNECTED").getString("deviceType"));
    }

    @After
    public void close() {
        device.onConnectionClosed(false);
        host.close();
    }

    @Test
    public void stDeviceSyncsReportsAndDisconnects() throws Exception {
        long now = System.currentTimeMillis();
        device.onStatusMessageReceived(report(1, now, 3));
        JSONObject info = host.awaitEvent("SYNCED").getJSONObject("deviceInfo");
        // The report carries " 1ftfw1et5dfc10312 " with spaces and lower case; SYNCED gives it
        // trimmed and upper-cased.
        assertEquals("1FTFW1ET5DFC10312", info.getString("vin"));
        assertEquals("ST42", info.getString("sn"));
        // After the sync the plugin writes $REQVER, which is answered further on.
        host.pumpUntil(() -> usb.getSentCommands().contains("$REQVER"));
        device.onStatusMessageReceived(report(1, now, 2));
        assertTrue(host.awaitEvent("ELD_EVENT").getJSONObject("event").getBoolean("isLiveEvent"));
        // The value in the lower-case reply becomes deviceInfo.mvi.
        device.onStatusMessageReceived(new CommandMessage("$reqver: 1.2.3"));
        assertEquals("1.2.3", host.awaitEvent("DEVICE_INFO").getJSONObject("deviceInfo").getString("mvi"));
        device.onConnectionClosed(false);
        host.awaitEvent("DISCONNECTED");
        assertFalse(usb.isOpen());
    }

    @Test
    public void commandsStopOnceVerifiedAndAfterFiveTriesOtherwise() throws Exception {
        long now = System.currentTimeMillis();
        // UTC date and time joined by ';'; it matches the plugin's command only if both are made
        // in the same second.
        String dateTime = format("yyyyMMdd;HHmmss", now);
        host.pumpUntil(() -> count("$DATETIME=" + dateTime) > 0 && count("$RPT_INTERVAL=3") > 0);
        device.onStatusMessageReceived(new CommandMessage("$DATETIME: " + dateTime));
        int dateSends = count("$DATETIME=" + dateTime);
        // An answer of 4 does not match the requested 3, so that command stays unverified.
        device.onStatusMessageReceived(new CommandMessage("$RPT_INTERVAL: 4"));
        Thread.sleep(1500);
        // The date command, verified by its echo, may be sent at most once more.
        assertTrue(count("$DATETIME=" + dateTime) <= dateSends + 1);
        // The unverified command is sent exactly five times and then given up.
        assertEquals(5, count("$RPT_INTERVAL=3"));
    }

    @Test
    public void eventCodeFollowsTheStateChange() {
        long now = System.currentTimeMillis();
        for (int state : new int[]{3, 2, 2, 1, 0}) {
            device.onStatusMessageReceived(report(1, now, state));
        }
        host.pumpUntil(() -> codes().contains("ENG_OFF"));
        List<String> codes = codes();
        // PERIODIC codes are dropped so that only the last three state-change codes are compared.
        codes.removeIf("PERIODIC"::equals);
        assertEquals(List.of("TRIP_START", "ENG_ON", "ENG_OFF"), codes.subList(codes.size() - 3, codes.size()));
    }

    @Test
    public void storedAndUnreadableReportsAreOnlyAcknowledged() {
        long now = System.currentTimeMillis();
        ReportMessage stored = report(0, now, 2);
        // 120,000 ms puts this report two minutes in the past.
        ReportMessage old = report(1, now - 120_000L, 2);
        ReportMessage bad = report(1, now, 9);
        device.onStatusMessageReceived(stored);
        device.onStatusMessageReceived(old);
        // Pending work runs first, so the missing SYNCED is not merely unprocessed.
        Host.idle();
        assertTrue(host.events("SYNCED").isEmpty());
        device.onStatusMessageReceived(bad);
        Host.idle();
        assertTrue(host.events("ELD_EVENT").isEmpty());
        // All three are acknowledged, in arrival order, though none produced an event.
        assertEquals(List.of(stored, old, bad), usb.getSentAcks());
    }

    @Test
    public void firmwareStepsMapToOneBarAndStatusEndsTheUpdate() throws Exception {
        File image = File.createTempFile("stfw", ".bin");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // A local three-byte file is given as a file: URL, so no server is needed.
        String details = new JSONObject().put("url", image.toURI().toString()).put("version", "2.0").toString();
        assertTrue(host.exec("fwInstallUpdate", "P1", details).ok);
        assertTrue(usb.getFirmwareFile().isFile());
        // One bar, a third per step: erasing at 100% gives 33%, writing at 80% gives 33.3 + 26.7 =
        // 60%, and verifying at 100% gives 100%.
        device.onFirmwareUpdateProgress(new UpdateProgressMessage("Erasing sector", 100));
        device.onFirmwareUpdateProgress(new UpdateProgressMessage("writing", 80));
        device.onFirmwareUpdateProgress(new UpdateProgressMessage("Verifying", 100));
        // Status 2 gives FW_INSTALL_SUCCESS and, later, status 3 gives FW_INSTALL_FAILED.
        device.onFirmwareUpgradeStatusChange(1);
        device.onFirmwareUpgradeStatusChange(2);
        host.awaitEvent("FW_INSTALL_SUCCESS");
        device.onFirmwareUpgradeStatusChange(3);
        host.awaitEvent("FW_INSTALL_FAILED");
        List<String> bar = new ArrayList<>();
        for (JSONObject e : host.events("FW_INSTALL_STATUS")) {
            if ("INSTALLING".equals(e.getString("fwStep"))) {
                bar.add(e.getString("fwMessage"));
            }
        }
        assertEquals(List.of("Starting", "33%", "60%", "100%"), bar);
        // Success is reported once despite the later failed status.
        assertEquals(1, host.events("FW_INSTALL_SUCCESS").size());
    }

    private ReportMessage report(int type, long time, int state) {
        String[] dateTime = format("yyyyMMdd HH:mm:ss", time).split(" ");
        // Fields other than type, time and state are the same in every report.
        return new ReportMessage(type, dateTime[0], dateTime[1], state, "100", "80", "1234.5", "1500", " 1ftfw1et5dfc10312 ", "ST42");
    }

    private static String format(String pattern, long time) {
        // Locale.US and UTC keep the text independent of the machine's settings.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private int count(String command) {
        int n = 0;
        for (String sent : usb.getSentCommands()) {
            n += sent.equals(command) ? 1 : 0;
        }
        return n;
    }

    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (JSONObject e : host.events("ELD_EVENT")) {
            codes.add(e.optJSONObject("event").optString("eventCode"));
        }
        return codes;
    }
}
