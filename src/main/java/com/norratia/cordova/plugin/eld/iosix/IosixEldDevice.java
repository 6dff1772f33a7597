package com.norratia.cordova.plugin.eld.iosix;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.bluetooth.BluetoothProfile;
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
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.Util;
import com.iosix.eldblelib.EldBleConnectionStateChangeCallback;
import com.iosix.eldblelib.EldBleDataCallback;
import com.iosix.eldblelib.EldBleError;
import com.iosix.eldblelib.EldBleScanCallback;
import com.iosix.eldblelib.EldBroadcast;
import com.iosix.eldblelib.EldBroadcastTypes;
import com.iosix.eldblelib.EldBufferRecord;
import com.iosix.eldblelib.EldCachedDataRecord;
import com.iosix.eldblelib.EldCachedDataRecordTypes;
import com.iosix.eldblelib.EldCachedEngineoffRecord;
import com.iosix.eldblelib.EldCachedEngineonRecord;
import com.iosix.eldblelib.EldCachedMotionStartRecord;
import com.iosix.eldblelib.EldCachedMotionStopRecord;
import com.iosix.eldblelib.EldCachedPeriodicRecord;
import com.iosix.eldblelib.EldDataRecord;
import com.iosix.eldblelib.EldFirmwareUpdateCallback;
import com.iosix.eldblelib.EldManager;
import com.iosix.eldblelib.EldRawDiagnosticRecord;
import com.iosix.eldblelib.EldScanObject;
import com.iosix.eldblelib.IosixEldTracker;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Drives an IOSiX ELD over BLE. It scans, connects, reads cached records one at a time by sequence
 * number, deletes records already read, syncs device info from live records and runs firmware
 * updates. Public calls and library callbacks are all handed to mScheduler.
 */
public class IosixEldDevice implements EldDevice {
    private static final String TAG = IosixEldDevice.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);
    // IOSIX API Key
    private static final String API_KEY = "IOSIX_API_KEY";
    private static final int MAX_NUM_CONNECTION_ATTEMPTS = 5;
    /**
     * This is the count of cached record slots. Sequence numbers wrap modulo this value.
     */
    private static final int CACHED_RECORD_BUFFER_LENGTH = 65535;
    /**
     * The wait in milliseconds between "update completed" and the reconnect. It also drives the
     * 75..100 progress countdown.
     */
    private static final int FW_UPDATE_RECONNECT_DELAY = 50_000;
    private static IosixEldDevice mInstance = new IosixEldDevice();
    /**
     * The manager is created once with the application context when the class loads, alongside the
     * singleton instance.
     */
    private final EldManager mEldManager = EldManager.GetEldManager(Util.getApplicationContext(), API_KEY);
    private final Util.Pacer mPerEventPacer = new Util.Pacer(1_000L * EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL);
    private final HandlerSchedulerManager.HandlerScheduler mScheduler = HOS247CordovaPlugin.newHandlerScheduler(TAG);

    private EldUpdateEvent.EldDeviceInfo mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
    private boolean mIsScanning = false;
    private int mLastReceivedSeq = -1;
    private int mLastReqSeq = -1;
    private long mLastReqTime = -1L;
    private int mLastDelStartSeq = -1;
    private int mLastDelEndSeq = -1;
    private long mLastDelTime = -1L;
    private int mNumConnectionAttempts = 0;
    private Long mConnectionTime = null;
    private HandlerSchedulerManager.HandlerThreadTask mMonitorConnectedDeviceTask = null;
    private EldBufferRecord mLastBufferRecord = null;
    private EldBleDataCallback mBleDataCallback;
    private EldBleConnectionStateChangeCallback mBleConnectionStateChangeCallback;
    private EldBleScanCallback mBleScanCallback;
    private EldFirmwareUpdateCallback mFirmwareUpdateCallback;
    private Integer mFirmwareUpdateTotalBytes = null;
    private Integer mFirmwareUpdateCounter = 0;
    private String mFirmwareUpdateVersion = null;
    private Long mFirmwareUpdateReconnectTime = null;

    public static IosixEldDevice getIosixEldDevice() {
        return mInstance;
    }

    private IosixEldDevice() {
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.debug("cancelFirmwareUpgrade | not supported for IOSiX ELD, ignoring cancel firmware upgrade request");
    }

    @Override
    public void cancelScan() {
        log.debug("cancelScan | not implemented for IOSiX ELD");
    }

    @Override
    public void configure(EldConfig configuration) {
        log.debug("configure | not implemented for IOSiX ELD");
    }

    @Override
    public void connect(final EldConnectionType connectionType, final String deviceAddress) {
        mScheduler.schedule("connect", () -> _connect(deviceAddress));
    }

    @Override
    public void disconnect() {
        mScheduler.schedule("disconnect", this::_disconnect);
    }

    @Override
    public EldDeviceType getDeviceType() {
        return EldDeviceType.IX;
    }

    @Override
    public boolean isEldConnected() {
        // A non-null connection time is the only connected marker. onEldConnected sets it and
        // onEldDisconnected clears it.
        return mConnectionTime != null;
    }

    @Override
    public boolean isEldSynced() {
        // Synced means connected and device info filled from a live data record.
        return mDeviceInfo.hasSyncData() && isEldConnected();
    }

    @Override
    public EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public void startScan() {
        mScheduler.schedule("startScan", this::_startScan);
    }

    @Override
    public void start(ForegroundService foregroundService) {
        log.debug("start");

        // The callbacks are created here, not in the constructor. Scans and connects before
        // start() would pass null callbacks to the library.
        mBleDataCallback = new EldBleDataCallback() {
            @Override
            public void OnDataRecord(EldBroadcast record, EldBroadcastTypes recordType) {
                // Each callback only hands its work to mScheduler. Device events are then
                // processed in turn with connect, disconnect, scan and firmware requests, not
                // inside the library callback.
                mScheduler.schedule("OnDataRecord", () -> _onDataRecord(record, recordType));
            }
        };
        mBleConnectionStateChangeCallback = new EldBleConnectionStateChangeCallback() {
            @Override
            public void onConnectionStateChange(int newState) {
                mScheduler.schedule("onConnectionStateChange", () -> _onConnectionStateChange(newState));
            }
        };

        mBleScanCallback = new EldBleScanCallback() {
            @Override
            public void onScanResult(ArrayList<EldScanObject> eldScanObjects) {
                mScheduler.schedule("onScanResult", () -> _onScanResult(eldScanObjects));
            }
        };

        mFirmwareUpdateCallback = new EldFirmwareUpdateCallback() {
            @Override
            public void onUpdateNotification(String status) {
                mScheduler.schedule("onUpdateNotification", () -> _onFirmwareUpdateNotification(status));
            }
        };
    }

    @Override
    public void stop() {
        log.debug("stop");
    }

    @Override
    public void upgradeFirmware(FirmwareDetails fwDetails, File fwFile) {
        mScheduler.schedule("upgradeFirmware", () -> _upgradeFirmware(fwDetails));
    }

    private void _onScanResult(ArrayList<EldScanObject> scanResult) {
        try {
            // Results end the scan even when they are empty or null, so a new scan can start right
            // away.
            mIsScanning = false;
            if (scanResult == null) {
                scanResult = new ArrayList<>();
            }
            final List<IosixEldTracker> trackers = IosixEldTracker.fromEldScanObjectList(scanResult);
            log.debug("_onScanResult | # found: " + trackers.size() + ", addresses: " + trackerListToString(trackers));
            if (trackers.isEmpty()) {
                log.debug("_onScanResult | no ELD devices found during scan");
                return;
            }
            log.debug("_onScanResult | trying to connect to address: " + mDeviceInfo.macAddress);
            IosixEldTracker eldTracker = null;
            // With no stored address, the first tracker in the scan result is used.
            if (mDeviceInfo.macAddress == null) {
                if (!trackers.isEmpty()) {
                    eldTracker = trackers.get(0);
                }
            } else {
                for (final IosixEldTracker tracker : trackers) {
                    // The stored address is normalized, and the match ignores case, so differently
                    // formatted addresses still match.
                    if (tracker.getAddress().equalsIgnoreCase(Util.normalizeBtDeviceAddress(mDeviceInfo.macAddress))) {
                        eldTracker = tracker;
                        break;
                    }
                }
            }
            if (eldTracker == null) {
                // Thrown only to reach the catch below. The error is logged and no connection is
                // attempted.
                throw new RuntimeException("ELD device with address '" + mDeviceInfo.macAddress +
                        "' was not found. Devices in range: " + trackerListToString(trackers));
            }
            log.trace("_onScanResult | tracker address: " + eldTracker.getAddress());
            final IosixEldTracker tracker = eldTracker;
            // The connect is delayed by 2 seconds after the scan result, not run inline.
            mScheduler.schedule("_onScanResult|connectToEld", () -> connectToEld(tracker), 2_000L);
        } catch (Throwable e) {
            log.error("_onScanResult | catch | error: " + e.getMessage(), e);
        }
    }

    private void _onConnectionStateChange(int newState) {
        log.debug("_onConnectionStateChange | newState: " + newState);
        try {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Local state, including the monitor task, is set up before the helper is told
                    // about the connection.
                    onEldConnected();
                    EldDeviceHelper.getEldDeviceHelper().processConnected();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The scheduled disconnect only runs if this side still considers itself
                    // connected. processDisconnected is reported either way.
                    if (isEldConnected()) {
                        disconnect();
                    }
                    EldDeviceHelper.getEldDeviceHelper().processDisconnected();
                    break;
                default:
                    // ignore all other states including 'connecting', 'disconnecting', and any unknown states...
            }
        } catch (Throwable e) {
            log.error("_onConnectionStateChange | catch | error: " + e.getMessage(), e);
        }
    }

    private void _onDataRecord(EldBroadcast record, EldBroadcastTypes recordType) {
        if (record == null) {
            log.error("_onDataRecord | record is null", new RuntimeException());
            return;
        }
        try {
            log.trace("_onDataRecord | type: " + recordType + ", raw: " + record.getBroadcastString());
            // Any record, of any type, counts as a heartbeat.
            EldDeviceHelper.getEldDeviceHelper().processHeartbeat();
            // Types not listed here only count as a heartbeat.
            if (recordType == EldBroadcastTypes.ELD_DATA_RECORD) {
                processLiveDataRecord((EldDataRecord) record);
            } else if (recordType == EldBroadcastTypes.ELD_CACHED_RECORD) {
                processCachedRecord((EldCachedDataRecord) record);
            } else if (recordType == EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD) {
                processDtcRecord((EldRawDiagnosticRecord) record);
            } else if (recordType == EldBroadcastTypes.ELD_BUFFER_RECORD) {
                log.trace("_onDataRecord | buffer record: " + bufferRecordToStr((EldBufferRecord) record));
                // The latest buffer record defines the seq range used for both requests and
                // deletes.
                mLastBufferRecord = (EldBufferRecord) record;
            }
        } catch (Throwable e) {
            log.error("_onDataRecord | catch | error: " + e.getMessage(), e);
        }
    }

    private void _onFirmwareUpdateNotification(String status) {
        log.debug("_onFirmwareUpdateNotification | status: " + status);
        if (TextUtils.isEmpty(status)) {
            return;
        }
        status = status.trim().toLowerCase();
        // Numeric statuses carry their value as the last word. For example, "... bytes uploaded
        // 30720" yields 30720.
        final int lastSpaceIdx = status.lastIndexOf(" ");
        if (status.contains("downloading")) {
            FirmwareUpdater.onFirmwareDownloadStarted("in progress");
        } else if (status.contains("initiating firmware update")) {
            // The upload restarts, so the fallback chunk counter restarts too.
            mFirmwareUpdateCounter = 0;
            // The matched phrase contains spaces, so lastSpaceIdx is never -1 here.
            final String totalBytesStr = status.substring(lastSpaceIdx).toLowerCase().trim();
            try {
                mFirmwareUpdateTotalBytes = Integer.valueOf(totalBytesStr);
            } catch (Throwable e) {
                // If the total cannot be parsed, 1,500,000 bytes is assumed so that progress can
                // still be shown.
                mFirmwareUpdateTotalBytes = 1_500_000;
                log.warn("_onFirmwareUpdateNotification | unable to convert totalBytesStr to int" +
                        " | status: '" + status +
                        "', totalBytesStr: '" + totalBytesStr + "'");
            }
            FirmwareUpdater.onFirmwareUpgradeProgress(0);
        } else if (status.contains("bytes uploaded")) {
            mFirmwareUpdateCounter++;
            final String bytesUploadedStr = status.substring(lastSpaceIdx).toLowerCase().trim();
            int bytesUploaded;
            try {
                bytesUploaded = Integer.parseInt(bytesUploadedStr);
            } catch (Throwable e) {
                // If the count cannot be parsed, it is estimated at 1024 bytes per notification.
                // For example, the 10th notification counts as 10,240 bytes.
                bytesUploaded = mFirmwareUpdateCounter * 1024;
                log.warn("_onFirmwareUpdateNotification | unable to convert bytesUploadedStr to int" +
                        " | status: '" + status +
                        "', bytesUploadedStr: '" + bytesUploadedStr + "'");
            }

            if (mFirmwareUpdateTotalBytes == null) {
                mFirmwareUpdateTotalBytes = 1_500_000;
                log.warn("_onFirmwareUpdateNotification | mFirmwareUpdateTotalBytes was not set" +
                        ", setting to 1500000");
            }

            // the firmware update upload progress makes up 75% of the overall progress bar in the app.
            // the remaining 25% is reserved for the ELD reconnection countdown
            // after the update is completed, explained below...
            final double ratio = Math.min(Math.max(((double) bytesUploaded / mFirmwareUpdateTotalBytes), 0), 0.99);
            // Upload progress maps onto 0..74. For example, 750,000 of 1,500,000 bytes gives a
            // ratio of 0.5 and 37. The 0.99 cap keeps the upload from showing 75 before the
            // reconnect phase starts.
            FirmwareUpdater.onFirmwareUpgradeProgress((int) (ratio * 75));
        } else if (status.contains("update completed")) {
            // progress of the reboot/reconnection is estimated here with a countdown
            mFirmwareUpdateReconnectTime = System.currentTimeMillis() + FW_UPDATE_RECONNECT_DELAY;
            // The reconnect is scheduled for when the countdown ends. _connect disconnects first
            // and then scans for the address taken here: the reboot's disconnect clears mDeviceInfo.
            final String address = mDeviceInfo.macAddress;
            mScheduler.schedule("_onFirmwareUpdateNotification|connect",
                    () -> _connect(address), FW_UPDATE_RECONNECT_DELAY);
            sendFirmwareUpdateReconnectProgress();
        } else if (status.contains("already on latest") ||
                (status.contains("error") && !status.contains("disconnect detected"))) {
            // the status "disconnect detected" may contain the word "error",
            // but it does NOT indicate an actual error
            mFirmwareUpdateCounter = 0;
            // Clearing the total ends the update-in-progress state. A later sync is then not
            // judged against the requested version.
            mFirmwareUpdateTotalBytes = null;
            FirmwareUpdater.onFirmwareUpdateFailed(status, new RuntimeException(status));
        }
    }

    private void _connect(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress)) {
            // An empty address becomes null so that _onScanResult connects to the first tracker
            // found instead of matching an address.
            deviceAddress = null;
        }
        // A connect while a scan is running is dropped, not queued. The running scan still
        // connects using whatever address mDeviceInfo holds.
        if (mIsScanning) {
            log.debug("connect | scan in progress");
            return;
        }
        try {
            disconnectFromEld();
        } catch (Throwable e) {
            log.error("connect | error calling disconnect()" +
                    " | error: " + e.getMessage(), e);
        }
        try {
            log.debug("connect | address: " + deviceAddress +
                    ", isEldConnected: " + isEldConnected());
            // This must come after disconnectFromEld, which resets mDeviceInfo to empty. Otherwise
            // the target address would be wiped before the scan result is matched against it.
            mDeviceInfo = mDeviceInfo.withMacAddress(deviceAddress);
            _startScan();
        } catch (Throwable e) {
            log.error("connect | catch | error: " + e.getMessage(), e);
        }
    }

    private void _disconnect() {
        log.debug("_disconnect | disconnecting from device: " + mDeviceInfo.macAddress);
        disconnectFromEld();
        EldDeviceHelper.getEldDeviceHelper().processDisconnected();
    }

    private void _startScan() {
        log.debug("_startScan");
        if (mIsScanning) {
            log.debug("_startScan | already scanning.");
            return;
        }
        try {
            // Scanning needs both fine and coarse location granted. Otherwise nothing is scanned
            // and only an error is logged.
            if (Util.checkSelfPermission(ACCESS_FINE_LOCATION) &&
                    Util.checkSelfPermission(ACCESS_COARSE_LOCATION)) {
                // The flag is cleared after 7 seconds no matter what. It is also cleared when
                // results arrive or the scan call throws. Until then, further scans and connects
                // are ignored.
                mIsScanning = true; // scanning takes a non-deterministic amount of time
                // before actually sending scan results to the callback, for our purposes
                // though, we use a static timeout to reset the scan flag
                mScheduler.schedule("_startScan|resetScanFlag", () -> mIsScanning = false, 7_000L);
                mEldManager.ScanForElds(mBleScanCallback);
            } else {
                log.error("_startScan" +
                                " | permissions ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION not granted",
                        new RuntimeException());
            }
        } catch (Throwable e) {
            log.error("_startScan | catch | error: " + e.getMessage(), e);
            mIsScanning = false;
        }
    }

    private void _upgradeFirmware(FirmwareDetails fwDetails) {
        log.debug("_upgradeFirmware | fwDetails: " + fwDetails);
        // only diagnostic records stay subscribed during the firmware update,
        // so no cached records are received meanwhile
        mEldManager.updateSubscribedRecordTypes(EnumSet.of(EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD));
        // Buffer records are no longer subscribed, so this stays null for the whole update. The
        // monitor then does nothing, and no delete or request is sent to the device while it is
        // being flashed.
        mLastBufferRecord = null; // get rid of the last received buffer record so that we
        // don't attempt to delete recs during the update
        mFirmwareUpdateVersion = fwDetails.getFwVersion().trim();
        log.debug("_upgradeFirmware | calling mEldManager.StartUpdate(mFirmwareUpdateCallback, " + mFirmwareUpdateVersion + ")");
        // the update is started after a short delay
        mScheduler.schedule("_upgradeFirmware|StartUpdate",
                () -> mEldManager.StartUpdate(mFirmwareUpdateCallback,
                        mFirmwareUpdateVersion), 2000L);
    }

    /**
     * Makes a human-readable string out of the information in an {@link EldBufferRecord}
     *
     * @param bufRec buffer record
     * @return human-readable string
     */
    private static String bufferRecordToStr(EldBufferRecord bufRec) {
        return String.format(Locale.US, "EldBufferRecord" +
                        " | start: %d, end: %d, total: %d, remaining: %d",
                bufRec.getStartSeqNo(), bufRec.getEndSeqNo(),
                bufRec.getTotRecords(), bufRec.getStorageRemaining());
    }

    private void cancelMonitorConnectedDeviceFuture() {
        try {
            if (mMonitorConnectedDeviceTask != null) {
                mMonitorConnectedDeviceTask.cancel();
                mMonitorConnectedDeviceTask = null;
            }
        } catch (Throwable e) {
            log.error("cancelMonitorConnectedDeviceFuture | catch | error: " + e.getMessage(), e);
        }
    }

    /**
     * Attempts to connect to a BLE ELD device. If {@link EldManager#ConnectToELd} returns false,
     * it will try to connect again a limited number of times.
     *
     * @param eldTracker the {@link IosixEldTracker} that represents a BLE device
     */
    private void connectToEld(IosixEldTracker eldTracker) {
        log.debug("connectToEld | tracker: " + eldTracker.toString());
        if (mEldManager.ConnectToELd(mBleDataCallback,
                EnumSet.of(EldBroadcastTypes.ELD_CACHED_RECORD,
                        EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD,
                        EldBroadcastTypes.ELD_DATA_RECORD,
                        EldBroadcastTypes.ELD_BUFFER_RECORD),
                mBleConnectionStateChangeCallback,
                eldTracker.getDevice())) {
            mNumConnectionAttempts = 0;
            mDeviceInfo = mDeviceInfo.withMacAddress(eldTracker.getAddress())
                    .withSN(eldTracker.getDeviceId());
        } else {
            // The counter is only reset on success or when giving up. A failure with the counter
            // at 6 stops the retries, so one tracker is tried at most 7 times, one second apart.
            if (mNumConnectionAttempts > MAX_NUM_CONNECTION_ATTEMPTS) {
                log.error("connectToEld | failed to connect to ELD" +
                        " | # of attempts: " + mNumConnectionAttempts +
                        ", tracker: " + eldTracker.toString());
                mNumConnectionAttempts = 0;
            } else {
                log.warn("connectToEld | mEldManager.ConnectToELd returned false, will try again" +
                        " | # of attempts: " + mNumConnectionAttempts +
                        ", tracker: " + eldTracker.toString());
                mNumConnectionAttempts++;
                mScheduler.schedule("connectToEld|connectToEld",
                        () -> connectToEld(eldTracker), 1000L);
            }
        }
    }

    /**
     * Calls {@link EldManager#DisconnectEld()} and cleans up some temporary storage vars
     */
    private void disconnectFromEld() {
        log.debug("disconnectFromEld | disconnecting from device: " + mDeviceInfo.macAddress);
        // Local state is reset and the monitor is stopped before the device is told to disconnect.
        // No request or delete follows the disconnect call.
        onEldDisconnected();
        mEldManager.DisconnectEld();
    }

    /**
     * Keeps track of the last buffer record observed by the IOSiX ELD to determine when a delete
     * of cached records is necessary, and then if it is, deletes all cached records up to the last
     * received cached record.
     */
    private void deleteCachedRecords() {
        try {
            if (!isValidBufferRecord(mLastBufferRecord)) {
                log.trace("deleteCachedRecords | invalid buffer record: " + bufferRecordToStr(mLastBufferRecord));
                return;
            }
            // This is stamped before the remaining checks. A skipped attempt still holds off the
            // next delete for 5 seconds in monitorConnectedDevice.
            mLastDelTime = System.currentTimeMillis();
            final int bufStartSeqNo = mLastBufferRecord.getStartSeqNo();
            final int bufEndSeqNo = mLastBufferRecord.getEndSeqNo();
            log.trace(String.format("deleteCachedRecords" +
                            " | mLastReceivedSeq: %d, mLastDelStartSeq: %d, mLastDelEndSeq: %d" +
                            ", bufStartSeq: %d, bufEndSeq: %d",
                    mLastReceivedSeq, mLastDelStartSeq, mLastDelEndSeq, bufStartSeqNo, bufEndSeqNo));
            // If the buffer bounds still match the last delete, either the device has not sent a
            // fresh buffer record since then or nothing new has been cached. Deleting again would
            // repeat the same range.
            if (bufStartSeqNo == mLastDelStartSeq && bufEndSeqNo == mLastDelEndSeq) {
                log.trace("deleteCachedRecords" +
                        " | last buffer record has not yet refreshed or no cached records to delete");
                return;
            }
            if (!isValidSeq(bufStartSeqNo, bufEndSeqNo, mLastReceivedSeq)) {
                log.trace("deleteCachedRecords" +
                        " | trying to delete seq # " + mLastReceivedSeq +
                        " will result in out-of-bounds error");
                return;
            }
            mLastDelStartSeq = bufStartSeqNo;
            // The delete runs from the buffer start up to the last record actually received, never
            // past it. This way records not yet read stay on the device.
            mLastDelEndSeq = mLastReceivedSeq;
            log.debug("deleteCachedRecords" +
                    " | deleting records" +
                    " | mLastDelStartSeq: " + mLastDelStartSeq +
                    ", mLastDelEndSeq: " + mLastDelEndSeq);
            final EldBleError errCode = mEldManager.DeleteRecord(mLastDelStartSeq, mLastDelEndSeq);
            if (errCode != EldBleError.SUCCESS) {
                log.error("deleteCachedRecords" +
                        " | mEldManager.DeleteRecord returned error code: " + errCode, new RuntimeException());
                // Only the errors listed in eldBleErrorIndicatesDisconnect trigger a disconnect.
                // Other errors are just logged, and the next monitor tick tries again.
                if (eldBleErrorIndicatesDisconnect(errCode)) {
                    disconnect();
                }
            }
        } catch (Throwable e) {
            log.error("deleteCachedRecords | catch | error: " + e.getMessage(), e);
        }
    }

    /**
     * Turns off the WiFi on the IOSiX Eld Device
     */
    private void disableWifi() {
        log.debug("disableWifi");
        try {
            mEldManager.DisableWiFi();
        } catch (Throwable e) {
            log.error("disableWifi" +
                    " | error disabling wifi: " + e.getMessage(), e);
        }
    }

    /**
     * @param errCode the error code to check for disconnect type
     * @return whether or not the passed in {@link EldBleError} indicates the device is disconnecting
     */
    private boolean eldBleErrorIndicatesDisconnect(final EldBleError errCode) {
        return (errCode == EldBleError.ELD_NOT_CONNECTED ||
                errCode == EldBleError.BLUETOOTH_NOT_ENABLED || errCode == EldBleError.BLE_WRITE_ERROR);
    }

    /**
     * @param eldBufRec buffer record to check
     * @return true if the buffer record is valid, false otherwise
     */
    private boolean isValidBufferRecord(EldBufferRecord eldBufRec) {
        // Negative bounds mean the device has not reported a buffer range.
        return eldBufRec != null && eldBufRec.getStartSeqNo() >= 0 && eldBufRec.getEndSeqNo() >= 0;
    }

    /**
     * @param rec cached record to check
     * @return true if the cached record is valid, false otherwise
     */
    private boolean isValidCachedDataRecord(EldCachedDataRecord rec) {
        // An unknown, not-found or negative-seq record is ignored. It does not chain the next
        // request.
        return rec != null && rec.recType != EldCachedDataRecordTypes.ELD_CACHED_UNKNOWN &&
                rec.recType != EldCachedDataRecordTypes.ELD_CACHED_NOT_FOUND && rec.getSeqNum() >= 0;
    }

    /**
     * @param rec data record to check
     * @return true if the data record is valid, false otherwise
     */
    private boolean isValidDataRecord(EldDataRecord rec) {
        // A live record without a firmware version is skipped. This also keeps a record without a
        // version from syncing the device.
        return rec != null && rec.getRecType() == EldBroadcastTypes.ELD_DATA_RECORD &&
                rec.getFirmwareVersion() != null && !rec.getFirmwareVersion().trim().isEmpty();
    }

    /**
     * Checks if the passed in sequence number is within the range defined by record indices
     * bufStartSeq and bufEndSeq which come from the buffer record
     *
     * @param bufStartSeq start of sequence
     * @param bufEndSeq   end of sequence
     * @param seq         sequence number to check
     * @return whether or not seq is within the passed in bounds (inclusive)
     */
    private boolean isValidSeq(int bufStartSeq, int bufEndSeq, int seq) {
        // Two layouts of the device buffer. If start <= end, valid seqs are start..end inclusive.
        // If start > end, the range wraps past the buffer end and only seqs between end and start
        // are invalid. For example, with start 65000 and end 100, seqs 50 and 65100 are valid and
        // 500 is not.
        if (bufStartSeq <= bufEndSeq &&
                (seq < bufStartSeq || seq > bufEndSeq)) {
            // bufStartSeq <= bufEndSeq: in this case, the number of cached recs = seq # range
            log.trace("isValidSeq" +
                    " | out of bounds (bufStartSeq <= bufEndSeq)" +
                    " | bufStart: " + bufStartSeq +
                    ", bufEnd: " + bufEndSeq +
                    ", seq: " + seq);
            return false;
        } else if (bufStartSeq > bufEndSeq &&
                (seq > bufEndSeq && seq < bufStartSeq)) {
            // buf range wraps around, so only the set of seq # outside the range are valid
            log.trace("isValidSeq" +
                    " | out of bounds (bufStartSeq > bufEndSeq)" +
                    " | bufStart: " + bufStartSeq +
                    ", bufEnd: " + bufEndSeq +
                    ", seq: " + seq);
            return false;
        }
        return true;
    }

    /**
     * Determines the next cached record sequence number to request from the IOSiX ELD.
     * If no cached record has been received yet, the starting sequence number from the
     * buffer record is returned, otherwise the sequence number following the last received
     * one (wrapping around the buffer length), as long as it is within the bounds of the
     * buffer record.
     *
     * @param monitorRequest whether the request comes from the connected device monitor
     * @return next cached record sequence to request, and -1 means don't make a request for the seq
     */
    private int getNextCachedSeq(final boolean monitorRequest) {
        log.trace("getNextCachedSeq" +
                " | mLastReceivedSeq: " + mLastReceivedSeq +
                ", mLastBufferRecord: " + bufferRecordToStr(mLastBufferRecord));
        // Without a valid buffer record the sequence range is unknown, so no request is made.
        if (!isValidBufferRecord(mLastBufferRecord)) {
            log.trace("getNextCachedSeq" +
                    " | last buffer record is invalid" +
                    " | record: " + bufferRecordToStr(mLastBufferRecord));
            return -1;
        }
        if (monitorRequest) {
            log.trace("getNextCachedSeq | monitor request | mLastReqSeq: " + mLastReqSeq +
                    ", mLastReceivedSeq: " + mLastReceivedSeq);
        }
        else if (mLastReqSeq >= 0 && mLastReceivedSeq >= 0 &&
                mLastReceivedSeq != mLastReqSeq) {
            // this should never happen...
            log.error("getNextCachedSeq" +
                    " | wrong last received seq # | expected: " + mLastReqSeq + ", received: " + mLastReceivedSeq);
        }
        final int bufStartSeq = mLastBufferRecord.getStartSeqNo();
        if (mLastReceivedSeq < 0) {
            // With nothing received yet on this connection, reading starts at the oldest cached
            // record.
            return bufStartSeq;
        } else {
            final int bufEndSeq = mLastBufferRecord.getEndSeqNo();
            // Sequence numbers wrap at the buffer length, so they run 0..65534. After 65534 the
            // next request is (65534 + 1) % 65535 = 0.
            final int nextSeq = (mLastReceivedSeq + 1) % CACHED_RECORD_BUFFER_LENGTH;
            if (!isValidSeq(bufStartSeq, bufEndSeq, nextSeq)) {
                log.trace("getNextCachedSeq" +
                        " | no more cached records" +
                        " | nextSeq: " + nextSeq +
                        ", mLastBufferRecord: " + bufferRecordToStr(mLastBufferRecord));
                return -1;
            }
            return nextSeq;
        }
    }

    /**
     * When connected to an ELD device:
     * 1. Clears any lingering references to buffer records from a previous ELD connection.
     * 2. Sets current time, then starts the monitor task to delete cached records & request
     * new cached records
     */
    private void onEldConnected() {
        // The monitor reads the buffer record, so it is cleared before the monitor restarts. A
        // leftover range from another unit is never used for requests or deletes.
        mLastBufferRecord = null; // reset to get rid of leftover value from previous
        // device in case we're switching to a new unit
        mLastReceivedSeq = -1;
        mConnectionTime = System.currentTimeMillis();
        // Any earlier monitor is cancelled first, so only one runs per connection.
        cancelMonitorConnectedDeviceFuture();
        // The monitor ticks every 500 ms, starting 500 ms after the connection.
        mMonitorConnectedDeviceTask = mScheduler.scheduleAtFixedRate("onEldConnected",
                this::monitorConnectedDevice, 500L, 500L);
    }

    private void onEldDisconnected() {
        mLastBufferRecord = null;
        mLastReceivedSeq = -1;
        mConnectionTime = null;
        cancelMonitorConnectedDeviceFuture();
        // The address, serial, VIN and version are all cleared, and isEldSynced is false until the
        // next data record syncs again.
        mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
    }

    /**
     * Runs periodically while an ELD device is connected. It handles:
     * 1. Deleting already received records from the ELD cache, at most every 5 seconds.
     * 2. Requesting new cached records one at a time, at most every second.
     */
    private void monitorConnectedDevice() {
        // There is no work until a buffer record has arrived. Clearing mLastBufferRecord, as a
        // firmware update or disconnect does, therefore pauses both deleting and requesting.
        if (!isValidBufferRecord(mLastBufferRecord))
            return;
        final long now = System.currentTimeMillis();
        // The delete has priority. A request is only considered on ticks where no delete ran, so
        // both never go out in the same tick. mLastDelTime and mLastReqTime start at -1, so the
        // first valid tick deletes.
        if ((now - mLastDelTime) > 5_000L) {
            deleteCachedRecords();
        } else if ((now - mLastReqTime) > 1_000L) {
            // Once any request has been made, the monitor passes true. That suppresses the
            // expected/received mismatch log, because a monitor retry can legitimately follow an
            // unanswered request.
            requestNextCachedRecord(mLastReqSeq >= 0);
        }
    }

    private void processCachedRecord(EldCachedDataRecord rec) {
        // The seq is stored before the validity check. An invalid record that reports seq -1 makes
        // the next request start again from the buffer start.
        mLastReceivedSeq = rec.getSeqNum();
        log.debug("processCachedRecord | seq: " + mLastReceivedSeq);
        if (!isValidCachedDataRecord(rec)) {
            log.debug("processCachedRecord | invalid cached data record | seq: " + mLastReceivedSeq);
            return;
        }
        // Each valid cached record immediately chains the request for the next one. Invalid
        // records do not chain, so the monitor's one-second retry picks up after them.
        mScheduler.schedule("processCachedRecord|requestNextCachedRecord",
                () -> requestNextCachedRecord(false));
        final EldUpdate eldUpdate = cachedDataRecordToEldUpdate(rec);
        if (eldUpdate == null) {
            return;
        }
        log.debug("processCachedRecord" +
                " | seq: " + mLastReceivedSeq +
                ", isLive: " + eldUpdate.isLiveEvent +
                ", eventCode: " + eldUpdate.eventCode);
        if (eldUpdate.eventCode.triggersHosEvent) {
            EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate);
        }
    }

    /**
     * @param dataRec the data record from the IOSiX ELD
     */
    private void processLiveDataRecord(EldDataRecord dataRec) {
        if (!isValidDataRecord(dataRec)) {
            log.debug("processLiveDataRecord | invalid data record | seq: " + dataRec.getSequence());
            return;
        }
        // Only the first valid data record after connecting syncs. onEldDisconnected resets
        // mDeviceInfo to empty, and that clears the sync data again.
        if (!mDeviceInfo.hasSyncData() && isEldConnected()) {
            // the first valid data record after connecting syncs the device info
            log.debug("monitorConnectedDevice" +
                    " | device synced" +
                    " | VIN: " + dataRec.getVin() +
                    ", FW version: " + dataRec.getFirmwareVersion());
            // The VIN is flagged present only when the record carries a non-empty one.
            mDeviceInfo = mDeviceInfo.withVIN(dataRec.getVin(), !TextUtils.isEmpty(dataRec.getVin()))
                    .withVersion(dataRec.getFirmwareVersion(), null);
            // A non-null total byte count marks a firmware update in progress. It is set when the
            // upload starts and cleared on error. The first sync after the reboot decides success
            // by comparing the reported version with the requested one.
            if (mFirmwareUpdateTotalBytes != null) {
                // Both sides are trimmed, and the comparison ignores case.
                if (mFirmwareUpdateVersion.equalsIgnoreCase(mDeviceInfo.mvi.trim())) {
                    FirmwareUpdater.onFirmwareUpdateSuccess();
                } else {
                    FirmwareUpdater.onFirmwareUpdateFailed("Firmware version mismatch" +
                            ", expected: '" + mFirmwareUpdateVersion +
                            "', reported: '" + mDeviceInfo.mvi + "'", new RuntimeException());
                }
                mFirmwareUpdateCounter = 0;
                mFirmwareUpdateTotalBytes = null;
                mFirmwareUpdateVersion = null;
            }

            onSynced();
        }

        final EldUpdate eldUpdate = liveDataRecordToEldUpdate(dataRec);
        if (eldUpdate == null) {
            return;
        }

        // Live records arrive far more often than events are wanted. The pacer forwards at most
        // one per EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL seconds and drops the rest.
        mPerEventPacer.run(() ->
                EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate));
    }

    private void onSynced() {
        EldDeviceHelper.getEldDeviceHelper().processSynced();
        // WiFi is turned off one second after every sync.
        mScheduler.schedule("onSynced|disableWifi",
                this::disableWifi, 1_000L);
    }

    private void processDtcRecord(EldRawDiagnosticRecord dtcRec) {
        log.debug("processCachedRecord | record: " + dtcRec.getBroadcastString());
    }

    /**
     * Makes the EldManager::RequestRecord() request if the sequence # is valid
     *
     * @param nextSeq  sequence number to request
     */
    private void requestCachedRecord(int nextSeq) {
        try {
            // This is stamped even when there is nothing to request. The monitor then waits
            // another second before asking again instead of retrying on every 500 ms tick.
            mLastReqTime = System.currentTimeMillis();
            if (nextSeq < 0) {
                return;
            }
            mLastReqSeq = nextSeq;
            log.trace("requestCachedRecord | requesting record | mLastReqSeq: " + mLastReqSeq);
            final EldBleError errCode = mEldManager.RequestRecord(mLastReqSeq);
            if (errCode != EldBleError.SUCCESS) {
                log.error("requestCachedRecord" +
                        " | mEldManager.RequestRecord(" + mLastReqSeq + ")" +
                        " returned error: " + errCode);
                // As with deletes, only disconnect-type errors drop the connection. The monitor
                // retries other errors after a second.
                if (eldBleErrorIndicatesDisconnect(errCode)) {
                    disconnect();
                }
            }
        } catch (Throwable e) {
            log.error("requestCachedRecord | catch | error: " + e.getMessage(), e);
        }
    }

    /**
     * Requests the next cached record
     *
     * @param monitorRequest whether the request comes from the connected device monitor
     */
    private void requestNextCachedRecord(boolean monitorRequest) {
        requestCachedRecord(getNextCachedSeq(monitorRequest));
    }

    /**
     * Estimates the current progress of the IOSiX ELD waiting to reconnect after firmware update
     * and reports it every second. Once the wait time is over, the update is reported as failed
     * if the ELD has not synced 20 seconds later.
     */
    private void sendFirmwareUpdateReconnectProgress() {
        long msUntilReconnect = (mFirmwareUpdateReconnectTime - System.currentTimeMillis());
        // Progress is the elapsed share of the 50 s wait. With 25,000 ms left it is 0.5, reported
        // as 75 + 12 = 87.
        double progress = 1 - ((double) msUntilReconnect / FW_UPDATE_RECONNECT_DELAY);
        // Once less than about 500 ms of the wait remains, reporting stops. The update counts as
        // failed if the ELD is not synced 20 seconds later.
        if (progress > 0.99) {
            mScheduler.schedule("firmwareUpdateReconnectProgressSender|failureToReconnect", () -> {
                if (!isEldSynced()) {
                    FirmwareUpdater.onFirmwareUpdateFailed("ELD device failed to sync after FW update",
                            new RuntimeException());
                }
            }, 20_000L);
        } else {
            // the reconnection phase fills the last 25% of the progress bar
            FirmwareUpdater.onFirmwareUpgradeProgress(75 + (int) (progress * 25));

            // Progress is re-reported every second until the wait is over.
            mScheduler.schedule("firmwareUpdateReconnectProgressSender",
                    this::sendFirmwareUpdateReconnectProgress, 1000L);
        }
    }

    /**
     * @param trackers list of {@link IosixEldTracker}
     * @return pretty format string of the list of {@link IosixEldTracker}
     */
    private static String trackerListToString(final List<IosixEldTracker> trackers) {
        final StringBuilder sb = new StringBuilder("[");
        for (IosixEldTracker item : trackers) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(item.toString());
        }
        return sb.append("]").toString();
    }

    /**
     * Converts a cached {@link EldCachedDataRecord} into an {@link EldUpdate} object used to store
     * data in {@link EldDeviceHelper}.
     *
     * @param cacheRec the cached record to convert
     * @return created {@link EldUpdate}
     */
    private EldUpdate cachedDataRecordToEldUpdate(final EldCachedDataRecord cacheRec) {
        return dataRecordToEldUpdate(cacheRec, recTypeToEventCode(cacheRec),
                getCachedRecordTime(cacheRec));
    }

    private EldUpdate liveDataRecordToEldUpdate(final EldDataRecord dataRec) {
        return dataRecordToEldUpdate(dataRec, EldUpdate.EventCode.PERIODIC, System.currentTimeMillis());
    }

    /**
     * Generic converter that converts a {@link EldDataRecord} into an {@link EldUpdate} object used
     * to store data in {@link EldDeviceHelper}.
     *
     * @param dataRec   the {@link EldDataRecord} to transform
     * @param eventCode the {@link EldUpdate.EventCode} to set on the resulting {@link EldUpdate}
     * @param timestamp the timestamp to set on the resulting {@link EldUpdate}
     * @return created {@link EldUpdate} built with the field values in the passed in
     * {@link EldDataRecord}, may be null if eldDataRecord, eventCode, or timestamp are null.
     */
    private EldUpdate dataRecordToEldUpdate(final EldDataRecord dataRec,
                                            final EldUpdate.EventCode eventCode, final Long timestamp) {
        if (dataRec == null) {
            log.debug("dataRecordToEldUpdate | record is null");
            return null;
        }
        // Unknown cached record types have no event code. They are dropped here instead of being
        // sent as events.
        if (eventCode == null) {
            log.debug("dataRecordToEldUpdate | eventCode is null | record: " + dataRec.getBroadcastString());
            return null;
        }
        // Cached records older than four weeks have no timestamp. They are dropped here.
        if (timestamp == null) {
            log.debug("dataRecordToEldUpdate | timestamp is null | record: " + dataRec.getBroadcastString());
            return null;
        }
        // Kilometers are converted to miles. For example, 100 km becomes about 62.1371 mi after
        // rounding to 4 places.
        final double odometerMiles = Util.kmToMi(dataRec.getOdometer());
        final double speedMPH = Util.kmToMi(dataRec.getSpeed());
        final double latDegrees = dataRec.getLattitude();
        final double lonDegrees = dataRec.getLongitude();
        final int numSatellites = dataRec.getNumSats();
        final double gpsDop = dataRec.getDop();
        // GPS counts as valid only if latitude is above 1 degree, longitude is non-zero, at least
        // 3 satellites are in view and DOP is at most 10.
        final boolean isValidGps = latDegrees > 1 && lonDegrees != 0 && numSatellites >= 3 && gpsDop <= 10;
        // Records stamped at or after the current connection time count as live. Cached records
        // from before the connection, or any record while disconnected, do not.
        final boolean isLiveEvent = (isEldConnected() && (timestamp >= mConnectionTime));
        return new EldUpdate(dataRec.getCourse(), null, null, BigDecimal.valueOf(dataRec.getEngineHours()),
                eventCode, GpsLocationSource.E, isValidGps, numSatellites, BigDecimal.valueOf(gpsDop),
                isLiveEvent, //live event if this came after last connection time,
                // otherwise it's a cached rec
                BigDecimal.valueOf(latDegrees), BigDecimal.valueOf(lonDegrees),
                BigDecimal.valueOf(odometerMiles).setScale(4, BigDecimal.ROUND_HALF_UP),
                BigDecimal.valueOf(dataRec.getRpm()), BigDecimal.valueOf(dataRec.getSequence()),
                EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(timestamp),
                BigDecimal.valueOf(speedMPH).setScale(4, BigDecimal.ROUND_HALF_UP), null);
    }

    /**
     * @param dataRec the ELD data record or cached ELD data record
     * @return the timestamp long in MS of when the cached record occurred, null if record is
     * invalid or timestamp is older than 4 weeks in the past
     */
    private Long getCachedRecordTime(final EldCachedDataRecord dataRec) {
        if (dataRec == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        final Long tsMillis;
        if (dataRec instanceof EldCachedEngineonRecord) {
            final EldCachedEngineonRecord engOnRec = (EldCachedEngineonRecord) dataRec;
            // The cached record carries Unix seconds. This converts them to milliseconds.
            tsMillis = (engOnRec.getUnixTime() * 1000L);
        } else if (dataRec instanceof EldCachedEngineoffRecord) {
            final EldCachedEngineoffRecord engOffRec = (EldCachedEngineoffRecord) dataRec;
            tsMillis = (engOffRec.getUnixTime() * 1000L);
        } else if (dataRec instanceof EldCachedMotionStartRecord) {
            final EldCachedMotionStartRecord motStartRec = (EldCachedMotionStartRecord) dataRec;
            tsMillis = (motStartRec.getUnixTime() * 1000L);
        } else if (dataRec instanceof EldCachedMotionStopRecord) {
            final EldCachedMotionStopRecord motStopRec = (EldCachedMotionStopRecord) dataRec;
            tsMillis = (motStopRec.getUnixTime() * 1000L);
        } else if (dataRec instanceof EldCachedPeriodicRecord) {
            final EldCachedPeriodicRecord periodicRec = (EldCachedPeriodicRecord) dataRec;
            tsMillis = (periodicRec.getUnixTime() * 1000L);
        } else {
            tsMillis = null;
        }
        // 2,419,200,000 ms = 28 days × 24 h × 3600 s × 1000 ms. Older records get no timestamp and
        // so produce no update. Timestamps in the future are not rejected.
        if (tsMillis == null || now - tsMillis > 2419200000L) {
            // make sure the timestamp is not in the past more than 4 weeks
            return null;
        }
        return tsMillis;
    }

    /**
     * Converts the received {@link EldCachedDataRecord} to a generic {@link EldUpdate.EventCode}
     *
     * @param cachedDataRecord the cached data record to check
     * @return the respective {@link EldUpdate.EventCode}, or null if it could not be determined
     */
    private EldUpdate.EventCode recTypeToEventCode(final EldCachedDataRecord cachedDataRecord) {
        if (cachedDataRecord == null) {
            return null;
        }
        final EldUpdate.EventCode eventCode;
        if (cachedDataRecord instanceof EldCachedEngineonRecord) {
            eventCode = EldUpdate.EventCode.ENG_ON;
        } else if (cachedDataRecord instanceof EldCachedEngineoffRecord) {
            eventCode = EldUpdate.EventCode.ENG_OFF;
        } else if (cachedDataRecord instanceof EldCachedMotionStartRecord) {
            eventCode = EldUpdate.EventCode.TRIP_START;
        } else if (cachedDataRecord instanceof EldCachedMotionStopRecord) {
            eventCode = EldUpdate.EventCode.TRIP_STOP;
        } else if (cachedDataRecord instanceof EldCachedPeriodicRecord) {
            eventCode = EldUpdate.EventCode.PERIODIC;
        } else {
            eventCode = null;
        }
        return eventCode;
    }
}
