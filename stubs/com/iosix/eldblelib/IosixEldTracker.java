// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

import java.util.ArrayList;
import java.util.List;

public class IosixEldTracker {
    private final EldScanObject mScan;

    private IosixEldTracker(EldScanObject scan) { mScan = scan; }

    public static List<IosixEldTracker> fromEldScanObjectList(ArrayList<EldScanObject> scans) {
        List<IosixEldTracker> trackers = new ArrayList<>();
        for (EldScanObject s : scans) trackers.add(new IosixEldTracker(s));
        return trackers;
    }

    public String getAddress() { return mScan.mAddress; }
    public String getDeviceId() { return mScan.mDeviceId; }
    public String getDevice() { return mScan.mAddress; }
    @Override public String toString() { return mScan.mDeviceId + "@" + mScan.mAddress; }
}
