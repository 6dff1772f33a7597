// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldBufferRecord implements EldBroadcast {
    private final int mStart, mEnd, mTotal, mRemaining;

    public EldBufferRecord(int startSeqNo, int endSeqNo, int totRecords, int storageRemaining) {
        mStart = startSeqNo; mEnd = endSeqNo; mTotal = totRecords; mRemaining = storageRemaining;
    }

    public int getStartSeqNo() { return mStart; }
    public int getEndSeqNo() { return mEnd; }
    public int getTotRecords() { return mTotal; }
    public int getStorageRemaining() { return mRemaining; }
    @Override public String getBroadcastString() { return mStart + " " + mEnd + " " + mTotal + " " + mRemaining; }
}
