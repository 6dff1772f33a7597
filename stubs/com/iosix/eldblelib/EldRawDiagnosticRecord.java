// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldRawDiagnosticRecord implements EldBroadcast {
    private final String mRaw;

    public EldRawDiagnosticRecord(String raw) { mRaw = raw; }

    @Override public String getBroadcastString() { return mRaw; }
}
