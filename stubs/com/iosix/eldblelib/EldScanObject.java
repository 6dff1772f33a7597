// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public class EldScanObject {
    final String mAddress, mDeviceId;

    public EldScanObject(String address, String deviceId) { mAddress = address; mDeviceId = deviceId; }
}
