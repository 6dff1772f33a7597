// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

public enum EldBroadcastTypes { ELD_DATA_RECORD, ELD_CACHED_RECORD, ELD_DIAGNOSTIC_RECORD, ELD_BUFFER_RECORD }
