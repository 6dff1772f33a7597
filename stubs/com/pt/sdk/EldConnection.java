// A plain stand-in for the PT ELD SDK, written from its callers in this project.
package com.pt.sdk;

/**
 * The link to one PT device, by its BLE address; the device reports through the listener.
 */
public class EldConnection {
    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onConnectionFailed();

        void onDeviceInfo(String vin, String fwVersion, String serial);

        void onEvent(EldEvent event);
    }

    private static final EldConnection mInstance = new EldConnection();

    private Listener mListener;
    private String mAddress;

    public static EldConnection getInstance() {
        return mInstance;
    }

    /**
     * Unlike the SDK, this stub opens no link and never calls the listener; it only records the
     * address and the listener.
     */
    public synchronized void connect(String address, Listener listener) {
        mAddress = address;
        mListener = listener;
    }

    public synchronized void disconnect() {
        mAddress = null;
    }

    /** The address connected or being connected to, null when none. */
    public synchronized String getAddress() {
        return mAddress;
    }

    public synchronized Listener getListener() {
        return mListener;
    }
}
