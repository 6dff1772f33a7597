/*
 * Robolectric tests of firmware install requests. A loopback HttpServer serves a 25,000-byte
 * image, which the plugin downloads into the app's files/firmware folder and hands to the selected
 * device. Without a url, the version goes straight to the device. steps() turns FW_ events into
 * "KIND STEP MESSAGE" strings, so each test compares the whole sequence in order. start() brings
 * up the server before the Host, and close() stops them in reverse.
 */
package com.norratia.cordova.plugin.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iosix.eldblelib.EldManager;
import com.norratia.cordova.plugin.Host;
import com.sun.net.httpserver.HttpServer;
import com.suntechint.library.infrastructure.communication.ftdi.UsbConnection;
import com.suntechint.library.infrastructure.models.UpdateProgressMessage;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {
    /**
     * Filled in start() with i cast to byte, so the bytes repeat every 256 and any misplaced chunk
     * shows in assertArrayEquals.
     */
    private static final byte[] IMAGE = new byte[25_000];
    /**
     * Holds the /slow response between its two chunks until the cancel test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final UsbConnection usb = UsbConnection.getUsbConnection(null);
    private HttpServer server;
    private Host host;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < IMAGE.length; i++) {
            IMAGE[i] = (byte) i;
        }
        // A firmware server on this machine's loopback address: /fw serves the image, /slow stops
        // after its first chunk until released, other paths are not found.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of 0 makes HttpServer use chunked encoding, so the client learns no total
            // size up front.
            exchange.sendResponseHeaders(path.equals("/fw") || path.equals("/slow") ? 200 : 404, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/fw")) {
                    out.write(IMAGE);
                } else if (path.equals("/slow")) {
                    // /slow sends 10,240 bytes, flushes them, waits up to 5 s for release, then
                    // sends 10,240 more: 20,480 of the 25,000 in all.
                    out.write(IMAGE, 0, 10_240);
                    out.flush();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(IMAGE, 10_240, 10_240);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        host = Host.start();
    }

    @After
    public void close() {
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private void selectSt() {
        host.send("btConnect", "ST", "USB", null, null, null);
        host.pumpUntil(usb::isOpen);
    }

    private List<String> steps() {
        List<String> steps = new ArrayList<>();
        for (JSONObject event : host.events()) {
            if (event.optString("updateType").startsWith("FW_")) {
                // substring(11) drops "FW_INSTALL_", so FW_INSTALL_STATUS becomes STATUS; an empty
                // step and message leave "SUCCESS  " with two trailing spaces.
                steps.add(event.optString("updateType").substring(11) + " " + event.optString("fwStep") + " " + event.optString("fwMessage"));
            }
        }
        return steps;
    }

    @Test
    public void downloadsTheImageAndTheCurrentDeviceInstallsIt() throws Exception {
        selectSt();
        File fwDir = new File(host.activity.getFilesDir(), "firmware");
        fwDir.mkdirs();
        // A stale file already in the folder; the empty folder checked at the end shows it is
        // removed too.
        Files.write(new File(fwDir, "old.exf").toPath(), new byte[] {1});
        assertTrue(host.exec("fwInstallUpdate", "P-1", new JSONObject().put("url", url("/fw")).put("version", "3.1").toString()).ok);
        File fwFile = usb.getFirmwareFile();
        // By the time exec returns, the file handed to the USB connection already holds the whole
        // image.
        assertArrayEquals(IMAGE, Files.readAllBytes(fwFile.toPath()));
        assertEquals("firmware", fwFile.getParentFile().getName());
        usb.getListener().onFirmwareUpdateProgress(new UpdateProgressMessage("Writing", 50));
        usb.getListener().onFirmwareUpgradeStatusChange(2);
        host.awaitEvent("FW_INSTALL_SUCCESS");
        assertEquals(List.of("STATUS DOWNLOADING Starting", "STATUS DOWNLOADING 25000 bytes",
                "STATUS INSTALLING Starting", "STATUS INSTALLING 50%", "SUCCESS  "), steps());
        assertEquals(0, fwDir.listFiles().length);
    }

    @Test
    public void withoutAUrlTheDeviceInstallsStraightAway() throws Exception {
        host.send("btConnect", "IX", "BLE", null, null, null);
        // Without a url nothing is downloaded, and the version is passed to
        // EldManager.StartUpdate.
        assertTrue(host.exec("fwInstallUpdate", "P-1", "{\"version\":\"3.1\"}").ok);
        // the device's thread may schedule the delayed start after any given clock step
        host.pumpUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // GetEldManager keeps one shared instance, so this reads the version the plugin passed
            // to StartUpdate.
            return "3.1".equals(EldManager.GetEldManager(null, null).getUpdateVersion());
        });
        assertEquals(List.of("STATUS INSTALLING Starting"), steps());
    }

    @Test
    public void thePtDeviceCannotInstallSoTheDownloadFailsAndIsDeleted() throws Exception {
        // A scan without connecting; the download still runs to its byte total before the install
        // fails.
        host.send("btScan", true);
        assertTrue(host.exec("fwInstallUpdate", "PT-PN", new JSONObject().put("url", url("/fw")).put("version", "4.1.0").toString()).ok);
        assertEquals(List.of("STATUS DOWNLOADING Starting", "STATUS DOWNLOADING 25000 bytes", "STATUS INSTALLING Starting", "FAILED  "), steps());
        assertEquals(0, new File(host.activity.getFilesDir(), "firmware").listFiles().length);
    }

    @Test
    public void aBadUrlOrACancelledDownloadFailsAndInstallsNothing() throws Exception {
        selectSt();
        // /missing answers 404, which fails right after the download start.
        assertTrue(host.exec("fwInstallUpdate", "P-1", new JSONObject().put("url", url("/missing")).toString()).ok);
        assertEquals(List.of("STATUS DOWNLOADING Starting", "FAILED  "), steps());
        assertEquals(0, new File(host.activity.getFilesDir(), "firmware").listFiles().length);
        // send returns at once with a Result, so the test can cancel while the server holds the
        // response; install.done is pumped for afterwards.
        Host.Result install = host.send("fwInstallUpdate", "P-1", new JSONObject().put("url", url("/slow")).toString());
        host.pumpUntil(() -> steps().size() == 3);
        assertTrue(host.exec("fwCancelUpdateInstall").ok);
        // Released after the cancel so the server's handler finishes instead of waiting out its 5
        // s.
        release.countDown();
        host.pumpUntil(() -> install.done);
        assertEquals(List.of("STATUS DOWNLOADING Starting", "FAILED  ", "STATUS DOWNLOADING Starting", "FAILED  "), steps());
        // Neither attempt handed a file to the USB connection.
        assertEquals(null, usb.getFirmwareFile());
    }
}
