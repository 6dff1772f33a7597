// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldCachedPeriodicRecord extends EldCachedDataRecord {
    public EldCachedPeriodicRecord(long unixTime, EldDataRecord data) {
        super(EldCachedDataRecordTypes.ELD_CACHED_PERIODIC, unixTime, data);
    }
}
