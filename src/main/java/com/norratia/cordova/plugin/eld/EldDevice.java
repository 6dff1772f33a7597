/*
 * Every ELD driver implements this contract. EldDeviceHelper starts and stops each driver and
 * passes scan, connect and firmware requests to the current one. Drivers report through the
 * helper's process* methods.
 */
package com.norratia.cordova.plugin.eld;

import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;

import java.io.File;

/**
 * An ELD driver. EldDeviceHelper starts and stops every driver with the foreground service and
 * hands the page's requests to the current one; drivers report back through the helper's
 * process* methods.
 */
public interface EldDevice {

    enum EldDeviceType {
        /** PT ELD over BLE */
        PT,
        /** IOSiX ELD over BLE */
        IX,
        /** Suntech ELD over USB */
        ST
    }

    enum EldConnectionType {
        BLE,
        USB
    }

    void start(ForegroundService foregroundService);

    void stop();

    void startScan();

    void cancelScan();

    /**
     * The connection type may be null: the helper passes null when the page sends an empty type. A
     * driver may also ignore the type entirely.
     */
    void connect(EldConnectionType connectionType, String deviceAddress);

    void disconnect();

    void configure(EldConfig configuration);

    EldDeviceType getDeviceType();

    /**
     * This is what the helper checks before it drops a device that stops being current.
     */
    boolean isEldConnected();

    boolean isEldSynced();

    EldUpdateEvent.EldDeviceInfo getDeviceInfo();

    /**
     * Implementations may throw for an unsupported upgrade or a missing file, and the caller has
     * to handle that.
     */
    void upgradeFirmware(FirmwareDetails fwDetails, File fwFile);

    void cancelFirmwareUpgrade();
}
