// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

import java.util.ArrayList;

public interface EldBleScanCallback {
    void onScanResult(ArrayList<EldScanObject> eldScanObjects);
}
