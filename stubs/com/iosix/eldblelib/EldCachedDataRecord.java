// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldCachedDataRecord extends EldDataRecord {
    public final EldCachedDataRecordTypes recType;
    private final long mUnixTime;

    public EldCachedDataRecord(EldCachedDataRecordTypes recType, long unixTime, EldDataRecord data) {
        super(data);
        this.recType = recType;
        mUnixTime = unixTime;
    }

    public int getSeqNum() { return getSequence(); }
    public long getUnixTime() { return mUnixTime; }
    @Override public EldBroadcastTypes getRecType() { return EldBroadcastTypes.ELD_CACHED_RECORD; }
    @Override public String getBroadcastString() { return recType + " " + mUnixTime + " " + super.getBroadcastString(); }
}
