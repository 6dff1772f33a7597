// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldCachedEngineonRecord extends EldCachedDataRecord {
    public EldCachedEngineonRecord(long unixTime, EldDataRecord data) {
        super(EldCachedDataRecordTypes.ELD_CACHED_ENGINE_ON, unixTime, data);
    }
}
