// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public enum EldBleError { SUCCESS, ELD_NOT_CONNECTED, BLUETOOTH_NOT_ENABLED, BLE_WRITE_ERROR }
