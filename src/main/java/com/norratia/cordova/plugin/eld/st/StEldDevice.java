/*
 * Handles a Suntech ELD over USB, where scanning does not apply: connect opens the USB link with
 * the StMessageListener that start created. The listener holds the device info and calls back into
 * the package-private send methods for acks and commands. It runs on the one-thread pool made
 * here. start must run before connect or getDeviceInfo, because both use mListener.
 */
package com.norratia.cordova.plugin.eld.st;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;
import com.suntechint.library.infrastructure.communication.ftdi.IUsbConnection;
import com.suntechint.library.infrastructure.communication.ftdi.UsbConnection;
import com.suntechint.library.infrastructure.models.ReportMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Drives a Suntech ELD over USB. The library reports to the shared {@link StMessageListener},
 * which turns reports into events and sends the commands below.
 */
public class StEldDevice implements EldDevice {
    private static final String TAG = StEldDevice.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * For example, 0 millis formats as "19700101;000000" in UTC.
     */
    private static final SimpleDateFormat ST_SET_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);

    static {
        ST_SET_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final StEldDevice mInstance = new StEldDevice();

    private final IUsbConnection mConnection = UsbConnection.getUsbConnection(Util.getApplicationContext());
    /**
     * This is a single-thread pool handed to the listener in start.
     */
    private final ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout mScheduler = HOS247CordovaPlugin.newScheduledThreadPool(1, null);
    /**
     * This stays null until start runs.
     */
    private volatile StMessageListener mListener;

    public static StEldDevice getStEldDevice() {
        return mInstance;
    }

    private StEldDevice() {
    }

    @Override
    public void start(ForegroundService foregroundService) {
        log.debug("start");
        mListener = StMessageListener.getStMessageListener(this, mScheduler);
    }

    @Override
    public void stop() {
        log.debug("stop");
    }

    @Override
    public void startScan() {
        log.debug("startScan | not applicable to the USB Suntech ELD");
    }

    @Override
    public void cancelScan() {
        log.debug("cancelScan | not applicable to the USB Suntech ELD");
    }

    @Override
    public void configure(EldConfig configuration) {
        log.debug("configure | not implemented for Suntech ELD");
    }

    @Override
    public void connect(EldConnectionType connectionType, String deviceAddress) {
        log.debug("connect | connectionType: " + connectionType + ", address: " + deviceAddress);
        // The connection type and address are only logged, and the USB link is opened with the
        // listener.
        mConnection.open(mListener);
    }

    @Override
    public void disconnect() {
        log.debug("disconnect");
        mConnection.close();
    }

    @Override
    public EldDeviceType getDeviceType() {
        return EldDeviceType.ST;
    }

    @Override
    public boolean isEldConnected() {
        // The connected state comes straight from the USB link being open, and no separate flag is
        // kept.
        return mConnection.isOpen();
    }

    @Override
    public boolean isEldSynced() {
        // The sync data is held by the listener, so this also depends on start having run.
        return getDeviceInfo().hasSyncData() && isEldConnected();
    }

    @Override
    public EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        return mListener.getDeviceInfo();
    }

    @Override
    public void upgradeFirmware(FirmwareDetails fwDetails, File fwFile) {
        log.debug("upgradeFirmware | fwDetails: " + fwDetails + ", file: " + fwFile);
        // Progress and status come back through the listener.
        if (fwFile == null) {
            // A null file throws before anything reaches the USB link.
            throw new IllegalArgumentException("upgradeFirmware | no firmware file to install");
        }
        mConnection.updateFirmware(fwFile);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.debug("cancelFirmwareUpgrade | not supported for Suntech ELD, ignoring cancel firmware upgrade request");
    }

    void sendAck(ReportMessage reportMessage) {
        mConnection.sendAck(reportMessage);
    }

    /**
     * For example, 0 sends "$DATETIME=19700101;000000".
     */
    void sendCommandSetDateTime(Long millis) {
        sendCommand("$DATETIME=" + ST_SET_DATETIME_FORMAT.format(millis));
    }

    /**
     * For example, 60 sends "$RPT_INTERVAL=60".
     */
    void sendCommandSetReportInterval(int seconds) {
        sendCommand("$RPT_INTERVAL=" + seconds);
    }

    void sendCommandGetFwVersion() {
        sendCommand("$REQVER");
    }

    private void sendCommand(String text) {
        log.debug("sendCommand | " + text);
        mConnection.sendCommand(text);
    }
}
