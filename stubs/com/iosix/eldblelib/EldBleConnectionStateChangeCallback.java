// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public interface EldBleConnectionStateChangeCallback {
    void onConnectionStateChange(int newState);
}
