/*
 * Handles a PT ELD over BLE: it scans, connects to the first device that matches, takes its first
 * firmware-version report as the sync, and forwards its events. Public methods and SDK callbacks
 * only post work to mScheduler, and the underscore methods do the work there. mIsScanning is
 * therefore read and written only in scheduled code. mConnectionTime and mDeviceInfo are volatile
 * because the helper reads them from other threads through isEldConnected and getDeviceInfo.
 * Connecting runs disconnectFromEld, then a scan, then _onDeviceFound and mConnection.connect.
 * After that the connection listener drives _onConnected, _onDeviceInfo and _onEvent.
 */
package com.norratia.cordova.plugin.eld.pt;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.text.TextUtils;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.Util;
import com.pt.sdk.BleScanner;
import com.pt.sdk.EldConnection;
import com.pt.sdk.EldEvent;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;

/**
 * Drives a PT ELD over BLE: scans, connects to the device found, syncs its info and turns its
 * events into ELD events. Public calls and SDK callbacks are all handed to mScheduler.
 */
public class PtEldDevice implements EldDevice {
    private static final String TAG = PtEldDevice.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);
    private static final PtEldDevice mInstance = new PtEldDevice();

    private final BleScanner mScanner = BleScanner.getInstance();
    private final EldConnection mConnection = EldConnection.getInstance();
    /**
     * The interval is 1,000 ms times PER_EVENT_UPDATE_INTERVAL, so 10 seconds between periodic
     * events that pass.
     */
    private final Util.Pacer mPerEventPacer = new Util.Pacer(1_000L * EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL);
    private final HandlerSchedulerManager.HandlerScheduler mScheduler = HOS247CordovaPlugin.newHandlerScheduler(TAG);

    /**
     * This starts out empty. disconnectFromEld resets it, and it is replaced whole with each with*
     * copy.
     */
    private volatile EldUpdateEvent.EldDeviceInfo mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
    private boolean mIsScanning = false;
    /** Non-null only while connected. */
    private volatile Long mConnectionTime = null;

    /**
     * Scan results arrive on the SDK's thread and are moved to mScheduler before any state is
     * touched.
     */
    private final BleScanner.Listener mScanListener = (address, name) ->
            mScheduler.schedule("onDeviceFound", () -> _onDeviceFound(address, name));

    private final EldConnection.Listener mConnectionListener = new EldConnection.Listener() {
        @Override
        public void onConnected() {
            mScheduler.schedule("onConnected", PtEldDevice.this::_onConnected);
        }

        @Override
        public void onDisconnected() {
            mScheduler.schedule("onDisconnected", PtEldDevice.this::_onDisconnected);
        }

        @Override
        public void onConnectionFailed() {
            mScheduler.schedule("onConnectionFailed", PtEldDevice.this::_onConnectionFailed);
        }

        @Override
        public void onDeviceInfo(String vin, String fwVersion, String serial) {
            mScheduler.schedule("onDeviceInfo", () -> _onDeviceInfo(vin, fwVersion, serial));
        }

        @Override
        public void onEvent(EldEvent event) {
            mScheduler.schedule("onEvent", () -> _onEvent(event));
        }
    };

    public static PtEldDevice getPtEldDevice() {
        return mInstance;
    }

    private PtEldDevice() {
    }

    @Override
    public void start(ForegroundService foregroundService) {
        log.debug("start");
    }

    @Override
    public void stop() {
        log.debug("stop");
        // Unlike disconnect, stopping fires no DISCONNECTED event to the page.
        mScheduler.schedule("stop", this::disconnectFromEld);
    }

    @Override
    public void startScan() {
        mScheduler.schedule("startScan", this::_startScan);
    }

    @Override
    public void cancelScan() {
        mScheduler.schedule("cancelScan", this::stopScan);
    }

    @Override
    public void connect(final EldConnectionType connectionType, final String deviceAddress) {
        // The connection type is ignored, because a PT device is always reached by a BLE scan.
        mScheduler.schedule("connect", () -> _connect(deviceAddress));
    }

    @Override
    public void disconnect() {
        mScheduler.schedule("disconnect", this::_disconnect);
    }

    @Override
    public void configure(EldConfig configuration) {
        log.debug("configure | not supported for PT ELD");
    }

    @Override
    public EldDeviceType getDeviceType() {
        return EldDeviceType.PT;
    }

    @Override
    public boolean isEldConnected() {
        return mConnectionTime != null;
    }

    @Override
    public boolean isEldSynced() {
        // The info can still hold sync data for a moment after the link drops, so the connected
        // check is also needed.
        return mDeviceInfo.hasSyncData() && isEldConnected();
    }

    @Override
    public EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public void upgradeFirmware(FirmwareDetails fwDetails, File fwFile) {
        // FirmwareUpdater catches this and reports the failure.
        throw new UnsupportedOperationException("upgradeFirmware | not supported for PT ELD | fwDetails: " + fwDetails);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.debug("cancelFirmwareUpgrade | not supported for PT ELD");
    }

    /**
     * Drops any connection, then scans for the given address, or for any PT device when empty.
     */
    private void _connect(String deviceAddress) {
        disconnectFromEld();
        // This must come after disconnectFromEld, which resets the info and would erase the
        // address. An empty address stays null, so _onDeviceFound accepts any device.
        mDeviceInfo = mDeviceInfo.withMacAddress(TextUtils.isEmpty(deviceAddress) ? null : deviceAddress);
        log.debug("_connect | address: " + mDeviceInfo.macAddress);
        _startScan();
    }

    private void _disconnect() {
        log.debug("_disconnect | address: " + mDeviceInfo.macAddress);
        disconnectFromEld();
        // This fires DISCONNECTED even when nothing was connected, so the page always gets an
        // answer to its request.
        EldDeviceHelper.getEldDeviceHelper().processDisconnected();
    }

    /**
     * Stops scanning, drops the link and clears what is known of the device.
     */
    private void disconnectFromEld() {
        stopScan();
        mConnection.disconnect();
        mConnectionTime = null;
        // Resetting the info also clears the wanted address, so a later scan without _connect
        // accepts any device.
        mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
    }

    private void _startScan() {
        // This guard stops a second scan from registering the listener again while one is already
        // running.
        if (mIsScanning) {
            log.debug("_startScan | already scanning");
            return;
        }
        // Both location permissions are required. The RuntimeException only gives the log a stack
        // trace that shows who asked for the scan.
        if (!Util.checkSelfPermission(ACCESS_FINE_LOCATION) || !Util.checkSelfPermission(ACCESS_COARSE_LOCATION)) {
            log.error("_startScan | location permissions not granted", new RuntimeException());
            return;
        }
        log.debug("_startScan");
        mIsScanning = true;
        mScanner.startScan(mScanListener);
    }

    private void stopScan() {
        mIsScanning = false;
        mScanner.stopScan();
    }

    /**
     * The first device found connects, or with a stored address the first that has it.
     */
    private void _onDeviceFound(String address, String name) {
        log.debug("_onDeviceFound | address: " + address + ", name: " + name);
        // Results that arrive after stopScan are ignored, so a scan that was cancelled never leads
        // to a connect.
        if (!mIsScanning || address == null) {
            return;
        }
        final String wanted = mDeviceInfo.macAddress;
        // Only the stored address is normalized, and the comparison ignores case, so one MAC
        // written in different letter cases still matches.
        if (wanted != null && !address.equalsIgnoreCase(Util.normalizeBtDeviceAddress(wanted))) {
            return;
        }
        // Scanning stops before connect, so further results cannot start a second connection.
        stopScan();
        // The address as found replaces the stored form of it.
        mDeviceInfo = mDeviceInfo.withMacAddress(address);
        mConnection.connect(address, mConnectionListener);
    }

    private void _onConnected() {
        log.debug("_onConnected | address: " + mDeviceInfo.macAddress);
        // The connection time marks the device as connected and separates live events from
        // buffered ones in toEldUpdate.
        mConnectionTime = System.currentTimeMillis();
        EldDeviceHelper.getEldDeviceHelper().processConnected();
    }

    private void _onDisconnected() {
        log.debug("_onDisconnected | connected: " + isEldConnected());
        // After _disconnect or stop the time is already null, so a late SDK callback does not fire
        // a second DISCONNECTED.
        if (isEldConnected()) {
            disconnectFromEld();
            EldDeviceHelper.getEldDeviceHelper().processDisconnected();
        }
    }

    private void _onConnectionFailed() {
        log.debug("_onConnectionFailed | address: " + mDeviceInfo.macAddress);
        // A failed connection keeps the device info, including the address, so a retry through
        // connect sets it again anyway.
        mConnectionTime = null;
        EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
    }

    /**
     * The first info with a firmware version syncs the connection; later ones update the info.
     */
    private void _onDeviceInfo(String vin, String fwVersion, String serial) {
        log.debug("_onDeviceInfo | VIN: " + vin + ", FW version: " + fwVersion + ", SN: " + serial);
        // Reports while disconnected or without a firmware version are dropped, because the
        // version is what hasSyncData tests.
        if (!isEldConnected() || TextUtils.isEmpty(fwVersion)) {
            return;
        }
        // This is read before the update, so only the first report with a version fires SYNCED.
        final boolean wasSynced = mDeviceInfo.hasSyncData();
        // The VIN counts as valid when it is non-empty. PT reports a single version, so mbi is
        // always set to null.
        mDeviceInfo = mDeviceInfo.withVIN(vin, !TextUtils.isEmpty(vin)).withSN(serial)
                .withVersion(fwVersion, null);
        if (wasSynced) {
            EldDeviceHelper.getEldDeviceHelper().processDeviceInfoUpdate(mDeviceInfo);
        } else {
            EldDeviceHelper.getEldDeviceHelper().processSynced();
        }
    }

    /**
     * Periodic events pass at most once per PER_EVENT_UPDATE_INTERVAL; all others pass.
     */
    private void _onEvent(EldEvent event) {
        if (event == null) {
            return;
        }
        // A heartbeat is logged for every event, including periodic ones the pacer later drops.
        EldDeviceHelper.getEldDeviceHelper().processHeartbeat();
        final EldUpdate eldUpdate = toEldUpdate(event);
        log.debug("_onEvent | eventCode: " + eldUpdate.eventCode + ", seq: " + event.seq);
        if (eldUpdate.eventCode == EldUpdate.EventCode.PERIODIC) {
            mPerEventPacer.run(() -> EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate));
        } else {
            EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate);
        }
    }

    /**
     * Events stamped at or after the connection time are live; km and km/h become mi and mph.
     */
    private EldUpdate toEldUpdate(EldEvent e) {
        // For example, with a connection at 1,000 ms, an event stamped 999 ms is buffered and not
        // live, while one stamped 1,000 ms is live.
        final boolean isLiveEvent = isEldConnected() && e.timeMillis >= mConnectionTime;
        // Odometer and speed are converted to miles and rounded half-up to four decimals, so
        // 62.13712 becomes 62.1371. The timestamp goes through the shared synchronized UTC format.
        return new EldUpdate(e.bearing, null, null, BigDecimal.valueOf(e.engineHours),
                EldUpdate.EventCode.fromPtId(e.param), GpsLocationSource.E, e.gpsLocked, e.satCount,
                BigDecimal.valueOf(e.dop), isLiveEvent, BigDecimal.valueOf(e.lat), BigDecimal.valueOf(e.lon),
                BigDecimal.valueOf(Util.kmToMi(e.odometerKm)).setScale(4, RoundingMode.HALF_UP),
                BigDecimal.valueOf(e.rpm), BigDecimal.valueOf(e.seq),
                EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(e.timeMillis),
                BigDecimal.valueOf(Util.kmToMi(e.speedKmh)).setScale(4, RoundingMode.HALF_UP), null);
    }
}
