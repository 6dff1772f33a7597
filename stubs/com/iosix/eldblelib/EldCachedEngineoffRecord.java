// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldCachedEngineoffRecord extends EldCachedDataRecord {
    public EldCachedEngineoffRecord(long unixTime, EldDataRecord data) {
        super(EldCachedDataRecordTypes.ELD_CACHED_ENGINE_OFF, unixTime, data);
    }
}
