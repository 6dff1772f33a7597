/*
 * Holds one telemetry record from an ELD device together with its Pt SDK event type. Readings
 * fixed at construction, such as odometer, engine hours, speed and sequence number, are final. The
 * location text, state name, GPS source and lock, event code, coordinates and DTC stay writable,
 * so they can be filled in or corrected after the record is built. The nested EventCode enum maps
 * EventParam values to string codes and sets triggersHosEvent for each.
 */
package com.norratia.cordova.plugin.events;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.cordova.plugin.AppLogger;
import com.pt.sdk.EventParam;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class EldUpdate
{
    private static final String TAG = EldUpdate.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);
    
    public String calculatedLocation;
    public String stateName;
    public boolean isGpsLocked;
    public GpsLocationSource gpsSource;
    public EventCode eventCode;
    
    public final Integer bearing;
    public final BigDecimal engineHours;
    public final Integer satCount;
    public final BigDecimal dop;
    public final boolean isLiveEvent;
    public final BigDecimal odometer;
    public final BigDecimal rpm;
    public final BigDecimal seqNum;
    public final String time;
    public final BigDecimal wheelSpeed;
    /** Location, these coordinates can be changed using the setLat() and setLon() methods. */
    public BigDecimal lat;
    public BigDecimal lon;
    
    /** Diagnostic Trouble Code */
    public String dtc;
    
    /**
     * Copies every argument as given, with no null or range checks, so unlike setLat and setLon it
     * accepts null or out-of-range coordinates.
     */
    public EldUpdate (Integer bearing,
                      String calculatedLocation,
                      String stateName,
                      BigDecimal engineHours,
                      EventCode eventCode,
                      GpsLocationSource gpsSource,
                      boolean isGpsLocked,
                      Integer satCount,
                      BigDecimal dop,
                      boolean isLiveEvent,
                      BigDecimal lat,
                      BigDecimal lon,
                      BigDecimal odometer,
                      BigDecimal rpm,
                      BigDecimal seqNum,
                      String time,
                      BigDecimal wheelSpeed,
                      String dtc) {
        
        this.bearing = bearing;
        this.calculatedLocation = calculatedLocation;
        this.stateName = stateName;
        this.engineHours = engineHours;
        this.eventCode = eventCode;
        this.gpsSource = gpsSource;
        this.isGpsLocked = isGpsLocked;
        this.satCount = satCount;
        this.dop = dop;
        this.isLiveEvent = isLiveEvent;
        this.lat = lat;
        this.lon = lon;
        this.odometer = odometer;
        this.rpm = rpm;
        this.seqNum = seqNum;
        this.time = time;
        this.wheelSpeed = wheelSpeed;
        this.dtc = dtc;
    }
    
    public void setCalculatedLocation(String calculatedLocation) {
        this.calculatedLocation = calculatedLocation;
    }
    public void setStateName(String stateName) {
        this.stateName = stateName;
    }
    public void setGpsSource(GpsLocationSource gpsSource) {
        this.gpsSource = gpsSource;
    }
    public void setEventCode(EventCode eventCode) {
        this.eventCode = eventCode;
    }
    public void setGpsLocked(boolean gpsLocked) {
        isGpsLocked = gpsLocked;
    }
    /**
     * Converts the stored BigDecimal coordinates to doubles on each call, so a record built with a
     * null lat or lon throws NullPointerException here.
     */
    public LatLng getCoords() {
        return new LatLng(lat.doubleValue(), lon.doubleValue());
    }
    
    /**
     * Accepts the closed range -90 to 90, so 90 is stored and 90.5 throws; NaN fails neither
     * comparison and instead fails in BigDecimal.valueOf with NumberFormatException.
     */
    public void setLat(double lat) {
        if (lat < -90 || lat > 90) {
            throw new IllegalArgumentException("Invalid latitude: " + lat);
        }
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 rather than the
        // long binary expansion that new BigDecimal(0.1) would give.
        this.lat = BigDecimal.valueOf(lat);
    }
    /**
     * Uses the same closed-range rule as setLat with bounds -180 to 180, so -180 and 180 are both
     * accepted.
     */
    public void setLon(double lon) {
        if (lon < -180 || lon > 180) {
            throw new IllegalArgumentException("Invalid longitude: " + lon);
        }
        this.lon = BigDecimal.valueOf(lon);
    }
    public void setDTC(String dtc) {
        this.dtc = dtc;
    }
    public enum EventCode {
        
        BLE_ON(EventParam.EV_BLE_ON, "BLE_ON", false),
        BLE_OFF(EventParam.EV_BLE_OFF, "BLE_OFF", false), 
        BUS_ON(EventParam.EV_BUS_ON, "BUS_ON", false),
        BUS_OFF(EventParam.EV_BUS_OFF, "BUS_OFF", false),
        ENG_ON(EventParam.EV_ENGINE_ON, "ENG_ON", true),
        ENG_OFF(EventParam.EV_ENGINE_OFF, "ENG_OFF", true),
        IGNITION_ON(EventParam.EV_IGNITION_ON, "IGNITION_ON", false),
        IGNITION_OFF(EventParam.EV_IGNITION_OFF, "IGNITION_OFF", false),
        PERIODIC(EventParam.EV_PERIODIC, "PERIODIC", false),
        POWER_ON(EventParam.EV_POWER_ON, "POWER_ON", false),
        POWER_OFF(EventParam.EV_POWER_OFF, "POWER_OFF", false),
        TRIP_START(EventParam.EV_TRIP_START, "TRIP_START", true),
        TRIP_STOP(EventParam.EV_TRIP_END, "TRIP_STOP", true),
        UNKNOWN(EventParam.EV_UNKNOWN, "UNKNOWN", false);
        
        /**
         * Scans values() in declaration order, comparing each constant's ptId with equals, and the
         * first match wins. Anything unmatched, including null, is logged at debug level and
         * mapped to UNKNOWN rather than throwing.
         */
        public static EventCode fromPtId(EventParam ptId) {
            for (EventCode eventCode : values()) {
                if (eventCode.ptId.equals(ptId)) {
                    return eventCode;
                }
            }
            log.debug("EventCode.fromPtId | invalid id: " + ptId);
            return UNKNOWN;
        }
        
        public final EventParam ptId;
        /**
         * True only for ENG_ON, ENG_OFF, TRIP_START and TRIP_STOP.
         */
        public final boolean triggersHosEvent;
        public final String code;
        
        /**
         * The parameter order is ptId, code, then the flag, which differs from the field order
         * above, so new constants must follow the constructor order.
         */
        EventCode (EventParam ptId, String code, boolean triggersHosEvent) {
            this.ptId = ptId;
            this.code = code;
            this.triggersHosEvent = triggersHosEvent;
        }
    }
}
