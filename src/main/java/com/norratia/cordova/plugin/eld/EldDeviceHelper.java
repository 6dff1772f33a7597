/*
 * Sends the page's ELD requests to one current driver and turns driver reports into ELD events.
 * scan and connect choose the current driver through setCurrentDevice, which disconnects a
 * connected one that is being replaced. The other requests go to whatever driver is current, if
 * any. The process* methods are called from driver threads. Each one reads the current device once
 * and passes an EldUpdateEvent to Util.fireEvent.
 */
package com.norratia.cordova.plugin.eld;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.GpsHelper;
import com.norratia.cordova.plugin.eld.EldDevice.EldConnectionType;
import com.norratia.cordova.plugin.eld.EldDevice.EldDeviceType;
import com.norratia.cordova.plugin.eld.iosix.IosixEldDevice;
import com.norratia.cordova.plugin.eld.pt.PtEldDevice;
import com.norratia.cordova.plugin.eld.st.StEldDevice;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.events.EldUpdateEvent.EldDeviceInfo;
import com.norratia.cordova.plugin.events.EldUpdateEvent.EldUpdateType;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.location.LocationCalculator;
import com.norratia.cordova.plugin.shared.Util;

import java.io.File;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Hands the page's ELD requests to the current device, the one last scanned for or connected to,
 * and turns the devices' reports into ELD events for the page.
 */
public class EldDeviceHelper {
    private static final String TAG = EldDeviceHelper.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /** Seconds between two periodic ELD events of a device; the ones in between are dropped. */
    public static final int PER_EVENT_UPDATE_INTERVAL = 10;

    /** Shared by the devices' threads, so formatting is synchronized. */
    public static final SimpleDateFormat ELD_UPDATE_TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {
                // Long millis, as PtEldDevice passes them, also pass through this method via
                // DateFormat.format(Object), so those calls share the lock too.
                @Override
                public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                    return super.format(date, toAppendTo, pos);
                }
            };

    static {
        // UTC is set so that the literal 'Z' in the pattern matches the real zone of the printed
        // time.
        ELD_UPDATE_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final EldDeviceHelper mInstance = new EldDeviceHelper();

    /**
     * Each method copies this field into a local once, so the null check and the call that follows
     * always use the same device.
     */
    private volatile EldDevice mCurrentDevice = null;

    public static EldDeviceHelper getEldDeviceHelper() {
        return mInstance;
    }

    private EldDeviceHelper() {
    }

    public void start(ForegroundService foregroundService) {
        log.debug("start");
        // Failures are caught per type, so one driver that throws does not keep the others from
        // starting. The same applies in stop below.
        for (EldDeviceType type : EldDeviceType.values()) {
            try {
                getDevice(type).start(foregroundService);
            } catch (Throwable t) {
                log.error("start | " + type, t);
            }
        }
    }

    public void stop() {
        log.debug("stop");
        for (EldDeviceType type : EldDeviceType.values()) {
            try {
                getDevice(type).stop();
            } catch (Throwable t) {
                log.error("stop | " + type, t);
            }
        }
    }

    public void scan(EldDeviceType deviceType, boolean start) {
        log.debug("scan | deviceType: " + deviceType + ", start: " + start);
        // Even cancelling a scan makes this type current, and that can disconnect a different
        // connected device.
        final EldDevice device = setCurrentDevice(deviceType);
        if (start) {
            device.startScan();
        } else {
            device.cancelScan();
        }
    }

    /**
     * The serial number and name are only logged: the drivers find the device by its address.
     */
    public void connect(String deviceType, String connectionType, String deviceAddress,
                        String deviceSn, String deviceName) {
        log.debug("connect | deviceType: " + deviceType + ", connectionType: " + connectionType +
                ", address: " + deviceAddress + ", sn: " + deviceSn + ", name: " + deviceName);
        // For example " pt " becomes PT. An unknown name throws IllegalArgumentException, and a
        // null deviceType throws before any device changes.
        final EldDeviceType type = EldDeviceType.valueOf(deviceType.trim().toUpperCase(Locale.US));
        // An empty or null connection type becomes null, and the driver gets null.
        final EldConnectionType connType = TextUtils.isEmpty(connectionType) ? null :
                EldConnectionType.valueOf(connectionType.trim().toUpperCase(Locale.US));
        setCurrentDevice(type).connect(connType, deviceAddress);
    }

    public void disconnect() {
        log.debug("disconnect");
        final EldDevice device = mCurrentDevice;
        if (device != null) {
            device.disconnect();
        }
    }

    public void configure(EldConfig config) {
        log.debug("configure | " + config);
        final EldDevice device = mCurrentDevice;
        if (device != null) {
            device.configure(config);
        }
    }

    public void upgradeFirmware(FirmwareDetails fwDetails, File fwFile) {
        final EldDevice device = mCurrentDevice;
        // Unlike the other requests, which are ignored with no current device, this one throws, so
        // the caller sees the failure.
        if (device == null) {
            throw new IllegalStateException("upgradeFirmware | no ELD device selected");
        }
        device.upgradeFirmware(fwDetails, fwFile);
    }

    public void cancelFirmwareUpgrade() {
        final EldDevice device = mCurrentDevice;
        if (device != null) {
            device.cancelFirmwareUpgrade();
        }
    }

    public void processConnected() {
        fireDeviceUpdate(EldUpdateType.CONNECTED);
    }

    public void processConnectionFailed() {
        fireDeviceUpdate(EldUpdateType.CONNECTION_FAILED);
    }

    public void processDisconnected() {
        fireDeviceUpdate(EldUpdateType.DISCONNECTED);
    }

    public void processSynced() {
        fireDeviceUpdate(EldUpdateType.SYNCED);
    }

    public void processDeviceInfoUpdate(EldDeviceInfo deviceInfo) {
        // This uses the info the driver passes in, while fireDeviceUpdate asks the current device
        // for its own.
        Util.fireEvent(EldUpdateEvent.deviceUpdate(EldUpdateType.DEVICE_INFO, getCurrentDeviceTypeName(), deviceInfo));
    }

    /**
     * Heartbeats fire no event; they are only logged when ELD debug logging is on.
     */
    public void processHeartbeat() {
        if (Util.isLogEldDebug()) {
            log.debug("processHeartbeat | " + getCurrentDeviceTypeName());
        }
    }

    /**
     * Gives the event its state and calculated location, from the ELD's coordinates when its GPS
     * is locked, else from the phone's last fix, and fires it.
     */
    public void processNewEldEvent(EldUpdate eldUpdate) {
        try {
            // The phone's last fix replaces the ELD position when the ELD has no lock or no
            // coordinates. If the phone has no fix either, the event keeps its own values.
            if (!eldUpdate.isGpsLocked || eldUpdate.lat == null || eldUpdate.lon == null) {
                final Location phoneLocation = GpsHelper.getGpsHelper().getLastLocation();
                if (phoneLocation != null) {
                    eldUpdate.setLat(phoneLocation.getLatitude());
                    eldUpdate.setLon(phoneLocation.getLongitude());
                    eldUpdate.setGpsSource(GpsLocationSource.M);
                    // Marking the event locked makes the state lookup below run on the phone's
                    // coordinates.
                    eldUpdate.setGpsLocked(true);
                }
            }
            if (eldUpdate.isGpsLocked) {
                final LatLng coords = eldUpdate.getCoords();
                final LocationCalculator calculator = LocationCalculator.getLocationCalculator();
                final String stateName = calculator.getStateNameForCoords(coords);
                eldUpdate.setStateName(stateName);
                eldUpdate.setCalculatedLocation(calculator.getGeoLocationText(stateName, coords));
            }
        } catch (Throwable t) {
            log.error("processNewEldEvent | location | " + t.getMessage(), t);
        }
        final EldUpdateEvent event = EldUpdateEvent.eldEvent(getCurrentDeviceTypeName(), eldUpdate);
        if (Util.isLogEldDebug()) {
            try {
                log.debug("processNewEldEvent | " + event.toJsonString());
            } catch (Throwable t) {
                log.debug("processNewEldEvent | " + t.getMessage());
            }
        }
        Util.fireEvent(event);
    }

    /**
     * The device info is null when no device has been chosen yet.
     */
    private void fireDeviceUpdate(EldUpdateType updateType) {
        final EldDevice device = mCurrentDevice;
        Util.fireEvent(EldUpdateEvent.deviceUpdate(updateType, getCurrentDeviceTypeName(),
                device == null ? null : device.getDeviceInfo()));
    }

    private String getCurrentDeviceTypeName() {
        final EldDevice device = mCurrentDevice;
        // This is null until scan or connect first picks a device, so early events carry no device
        // type.
        return device == null ? null : device.getDeviceType().name();
    }

    /**
     * Makes the device of the given type the current one. A connected device that stops being
     * current is disconnected.
     */
    private EldDevice setCurrentDevice(EldDeviceType type) {
        final EldDevice device = getDevice(type);
        final EldDevice previous = mCurrentDevice;
        // The previous device is dropped only when it differs from the new one and is connected.
        // Rescanning the same type leaves its connection alone.
        if (previous != null && previous != device && previous.isEldConnected()) {
            previous.disconnect();
        }
        mCurrentDevice = device;
        return device;
    }

    /**
     * Each type maps to its driver's single instance, so the device compared in setCurrentDevice
     * is the same object across calls.
     */
    private static EldDevice getDevice(EldDeviceType type) {
        switch (type) {
            case PT:
                return PtEldDevice.getPtEldDevice();
            case IX:
                return IosixEldDevice.getIosixEldDevice();
            case ST:
                return StEldDevice.getStEldDevice();
            default:
                throw new IllegalArgumentException("Unknown ELD device type: " + type);
        }
    }
}
