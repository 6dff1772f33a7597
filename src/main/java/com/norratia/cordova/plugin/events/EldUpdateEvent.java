/*
 * Builds every ELD_UPDATE event for the page. Each factory method fills only the fields its update
 * type uses, and toJSON writes the fields that are set. Device updates carry a device type and
 * info. ELD events carry the EldUpdate, written as "event". Firmware steps carry a step and a
 * message. EldDeviceInfo is the immutable device snapshot that drivers swap whole through its
 * with* copies.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ELD events for the page: connection state, sync, device info, each new ELD event and the steps
 * of a firmware update.
 */
public class EldUpdateEvent extends CallbackEvent {

    /**
     * Every update type except the three FW_INSTALL ones is fired by EldDeviceHelper.
     */
    public enum EldUpdateType {
        CONNECTED,
        CONNECTION_FAILED,
        DISCONNECTED,
        SYNCED,
        DEVICE_INFO,
        ELD_EVENT,
        FW_INSTALL_STATUS,
        FW_INSTALL_SUCCESS,
        FW_INSTALL_FAILED
    }

    public enum FwUpdateStep {
        DOWNLOADING,
        INSTALLING
    }

    private final EldUpdateType updateType;
    private final String deviceType;
    private final EldDeviceInfo deviceInfo;
    private final EldUpdate eldUpdate;
    private final FwUpdateStep fwStep;
    private final String fwMessage;

    /**
     * This constructor is private, so every event comes from a factory, and the fields match its
     * update type.
     */
    private EldUpdateEvent(EldUpdateType updateType, String deviceType, EldDeviceInfo deviceInfo,
                           EldUpdate eldUpdate, FwUpdateStep fwStep, String fwMessage) {
        super(CallbackEventType.ELD_UPDATE);
        this.updateType = updateType;
        this.deviceType = deviceType;
        this.deviceInfo = deviceInfo;
        this.eldUpdate = eldUpdate;
        this.fwStep = fwStep;
        this.fwMessage = fwMessage;
    }

    public static EldUpdateEvent deviceUpdate(EldUpdateType updateType, String deviceType, EldDeviceInfo deviceInfo) {
        return new EldUpdateEvent(updateType, deviceType, deviceInfo, null, null, null);
    }

    /**
     * ELD events carry no device info, only the update itself.
     */
    public static EldUpdateEvent eldEvent(String deviceType, EldUpdate eldUpdate) {
        return new EldUpdateEvent(EldUpdateType.ELD_EVENT, deviceType, null, eldUpdate, null, null);
    }

    /**
     * Firmware events carry no device type or device info.
     */
    public static EldUpdateEvent fwInstallStatus(FwUpdateStep step, String message) {
        return new EldUpdateEvent(EldUpdateType.FW_INSTALL_STATUS, null, null, null, step, message);
    }

    public static EldUpdateEvent fwInstallSuccess() {
        return new EldUpdateEvent(EldUpdateType.FW_INSTALL_SUCCESS, null, null, null, null, null);
    }

    public static EldUpdateEvent fwInstallFailed() {
        return new EldUpdateEvent(EldUpdateType.FW_INSTALL_FAILED, null, null, null, null, null);
    }

    @Override
    JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("updateType", updateType.name());
        // putOpt skips a null device type, which happens before any device is current and for
        // firmware events.
        json.putOpt("deviceType", deviceType);
        if (deviceInfo != null) {
            json.put("deviceInfo", deviceInfo.toJSON());
        }
        if (eldUpdate != null) {
            json.put("event", eldUpdateToJSON(eldUpdate));
        }
        if (fwStep != null) {
            json.put("fwStep", fwStep.name());
        }
        json.putOpt("fwMessage", fwMessage);
        return json;
    }

    private static JSONObject eldUpdateToJSON(EldUpdate u) throws JSONException {
        JSONObject json = new JSONObject();
        // The page receives the event code's code value, not the enum name.
        json.putOpt("eventCode", u.eventCode == null ? null : u.eventCode.code);
        json.putOpt("time", u.time);
        // These booleans are always written, while null values below are left out by putOpt.
        json.put("isLiveEvent", u.isLiveEvent);
        json.put("isGpsLocked", u.isGpsLocked);
        json.putOpt("gpsSource", u.gpsSource);
        json.putOpt("lat", u.lat);
        json.putOpt("lon", u.lon);
        // The keys differ from the field names: stateName becomes "state", seqNum and wheelSpeed
        // keep theirs.
        json.putOpt("state", u.stateName);
        json.putOpt("calculatedLocation", u.calculatedLocation);
        json.putOpt("bearing", u.bearing);
        json.putOpt("satCount", u.satCount);
        json.putOpt("dop", u.dop);
        json.putOpt("engineHours", u.engineHours);
        json.putOpt("odometer", u.odometer);
        json.putOpt("rpm", u.rpm);
        json.putOpt("seqNum", u.seqNum);
        json.putOpt("wheelSpeed", u.wheelSpeed);
        json.putOpt("dtc", u.dtc);
        return json;
    }

    /**
     * What is known of the connected ELD. Immutable: each with* call returns a changed copy.
     */
    public static class EldDeviceInfo {
        public final String macAddress;
        public final String sn;
        public final String vin;
        public final boolean isVinValid;
        public final String name;
        /** Main firmware version */
        public final String mvi;
        /** Second version the device reports, such as its bootloader's */
        public final String mbi;
        public final String hwVersion;

        public EldDeviceInfo(String macAddress, String sn, String vin, boolean isVinValid, String name,
                             String mvi, String mbi, String hwVersion) {
            this.macAddress = macAddress;
            this.sn = sn;
            this.vin = vin;
            this.isVinValid = isVinValid;
            this.name = name;
            this.mvi = mvi;
            this.mbi = mbi;
            this.hwVersion = hwVersion;
        }

        /**
         * This returns a fresh all-null instance with isVinValid false, and hasSyncData is false
         * for it.
         */
        public static EldDeviceInfo getEmpty() {
            return new EldDeviceInfo(null, null, null, false, null, null, null, null);
        }

        public EldDeviceInfo withMacAddress(String macAddress) {
            return new EldDeviceInfo(macAddress, sn, vin, isVinValid, name, mvi, mbi, hwVersion);
        }

        public EldDeviceInfo withSN(String sn) {
            return new EldDeviceInfo(macAddress, sn, vin, isVinValid, name, mvi, mbi, hwVersion);
        }

        /**
         * The validity flag is passed in, not derived here; PtEldDevice sets it from whether the
         * VIN is non-empty.
         */
        public EldDeviceInfo withVIN(String vin, boolean isVinValid) {
            return new EldDeviceInfo(macAddress, sn, vin, isVinValid, name, mvi, mbi, hwVersion);
        }

        /**
         * Both versions are replaced together, so passing null for mbi clears any earlier value.
         */
        public EldDeviceInfo withVersion(String mvi, String mbi) {
            return new EldDeviceInfo(macAddress, sn, vin, isVinValid, name, mvi, mbi, hwVersion);
        }

        /**
         * A device has synced once it has reported its firmware version.
         */
        public boolean hasSyncData() {
            // The firmware version alone decides sync. VIN and serial may still be null.
            return mvi != null;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.putOpt("macAddress", macAddress);
            json.putOpt("sn", sn);
            json.putOpt("vin", vin);
            // isVinValid is always written, while null strings are left out.
            json.put("isVinValid", isVinValid);
            json.putOpt("name", name);
            json.putOpt("mvi", mvi);
            json.putOpt("mbi", mbi);
            json.putOpt("hwVersion", hwVersion);
            return json;
        }

        @Override
        public String toString() {
            try {
                return toJSON().toString();
            } catch (JSONException e) {
                // If the JSON cannot be built, the log gets the default object string.
                return super.toString();
            }
        }
    }
}
