// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public enum EldCachedDataRecordTypes {
    ELD_CACHED_UNKNOWN, ELD_CACHED_NOT_FOUND, ELD_CACHED_ENGINE_ON, ELD_CACHED_ENGINE_OFF,
    ELD_CACHED_MOTION_START, ELD_CACHED_MOTION_STOP, ELD_CACHED_PERIODIC
}
