// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldCachedMotionStopRecord extends EldCachedDataRecord {
    public EldCachedMotionStopRecord(long unixTime, EldDataRecord data) {
        super(EldCachedDataRecordTypes.ELD_CACHED_MOTION_STOP, unixTime, data);
    }
}
