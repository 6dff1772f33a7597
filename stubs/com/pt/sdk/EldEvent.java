// A plain stand-in for the PT ELD SDK, written from its callers in this project.
package com.pt.sdk;

/**
 * One event of the device with the vehicle's and GPS's values at that time.
 */
public class EldEvent {
    public final EventParam param;
    public final long timeMillis;
    public final double odometerKm;
    public final double speedKmh;
    public final double engineHours;
    public final double rpm;
    public final double lat;
    public final double lon;
    public final boolean gpsLocked;
    public final int satCount;
    public final double dop;
    public final int bearing;
    public final long seq;

    public EldEvent(EventParam param, long timeMillis, double odometerKm, double speedKmh,
                    double engineHours, double rpm, double lat, double lon, boolean gpsLocked,
                    int satCount, double dop, int bearing, long seq) {
        this.param = param;
        this.timeMillis = timeMillis;
        this.odometerKm = odometerKm;
        this.speedKmh = speedKmh;
        this.engineHours = engineHours;
        this.rpm = rpm;
        this.lat = lat;
        this.lon = lon;
        this.gpsLocked = gpsLocked;
        this.satCount = satCount;
        this.dop = dop;
        this.bearing = bearing;
        this.seq = seq;
    }
}
