// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Makes no Bluetooth calls, unlike the IOSiX library, which scans for and talks to the device:
 * connect, request and delete calls only record their arguments, and stored callbacks run only
 * when a caller takes them from the getters, the link counting as up once STATE_CONNECTED is fed
 * in.
 */
public class EldManager {
    private static EldManager sInstance;
    private final List<Integer> mRequestedSeqs = new ArrayList<>();
    private final List<List<Integer>> mDeletedRanges = new ArrayList<>();
    private volatile EldBleScanCallback mScanCallback;
    private EldBleDataCallback mDataCallback;
    private EldBleConnectionStateChangeCallback mStateCallback;
    private EldFirmwareUpdateCallback mUpdateCallback;
    private EnumSet<EldBroadcastTypes> mTypes;
    private String mDevice, mUpdateVersion;
    private volatile boolean mConnected;

    public static synchronized EldManager GetEldManager(Context context, String apiKey) {
        if (sInstance == null) sInstance = new EldManager();
        return sInstance;
    }

    public void ScanForElds(EldBleScanCallback callback) {
        // A scan ends with its one result.
        mScanCallback = found -> { mScanCallback = null; callback.onScanResult(found); };
    }

    public boolean ConnectToELd(EldBleDataCallback data, EnumSet<EldBroadcastTypes> types,
                                EldBleConnectionStateChangeCallback state, String device) {
        if (device == null) return false;
        mDevice = device;
        mTypes = EnumSet.copyOf(types);
        // Records reach the caller only over a live link and when subscribed; link states are tracked.
        mDataCallback = (r, t) -> { if (mConnected && mTypes.contains(t)) data.OnDataRecord(r, t); };
        mStateCallback = s -> { mConnected = s == BluetoothProfile.STATE_CONNECTED; state.onConnectionStateChange(s); };
        return true;
    }

    public void DisconnectEld() {
        mConnected = false;
        mDevice = null;
    }

    public EldBleError RequestRecord(int seq) {
        if (!mConnected) return EldBleError.ELD_NOT_CONNECTED;
        mRequestedSeqs.add(seq);
        return EldBleError.SUCCESS;
    }

    public EldBleError DeleteRecord(int startSeq, int endSeq) {
        if (!mConnected) return EldBleError.ELD_NOT_CONNECTED;
        mDeletedRanges.add(Arrays.asList(startSeq, endSeq));
        return EldBleError.SUCCESS;
    }

    public void DisableWiFi() {
    }

    public void updateSubscribedRecordTypes(EnumSet<EldBroadcastTypes> types) { mTypes = EnumSet.copyOf(types); }

    public void StartUpdate(EldFirmwareUpdateCallback callback, String version) {
        mUpdateCallback = callback;
        mUpdateVersion = version;
    }

    public EldBleScanCallback getScanCallback() { return mScanCallback; }
    public EldBleDataCallback getDataCallback() { return mDataCallback; }
    public EldBleConnectionStateChangeCallback getStateCallback() { return mStateCallback; }
    public EldFirmwareUpdateCallback getUpdateCallback() { return mUpdateCallback; }
    public String getDevice() { return mDevice; }
    public String getUpdateVersion() { return mUpdateVersion; }
    public List<Integer> getRequestedSeqs() { return mRequestedSeqs; }
    public List<List<Integer>> getDeletedRanges() { return mDeletedRanges; }
}
