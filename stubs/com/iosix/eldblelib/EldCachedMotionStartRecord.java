// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldCachedMotionStartRecord extends EldCachedDataRecord {
    public EldCachedMotionStartRecord(long unixTime, EldDataRecord data) {
        super(EldCachedDataRecordTypes.ELD_CACHED_MOTION_START, unixTime, data);
    }
}
