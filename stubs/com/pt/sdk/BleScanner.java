// A plain stand-in for the PT ELD SDK, written from its callers in this project.
package com.pt.sdk;

/**
 * Scans for PT devices over BLE and hands each one found to the listener until stopped.
 */
public class BleScanner {
    public interface Listener {
        void onDeviceFound(String address, String name);
    }

    private static final BleScanner mInstance = new BleScanner();

    private Listener mListener;
    private boolean mScanning;

    public static BleScanner getInstance() {
        return mInstance;
    }

    /**
     * Unlike the SDK, this stub never scans or calls onDeviceFound; it only stores the listener
     * and sets the flag.
     */
    public synchronized void startScan(Listener listener) {
        mListener = listener;
        mScanning = true;
    }

    public synchronized void stopScan() {
        mScanning = false;
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    public synchronized Listener getListener() {
        return mListener;
    }
}
