// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library.infrastructure.communication.ftdi;

import android.content.Context;

import com.suntechint.library.infrastructure.models.ReportMessage;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's one USB connection to the device. It keeps what was sent, for a run to read. */
public class UsbConnection implements IUsbConnection {
    private static final UsbConnection mInstance = new UsbConnection();

    private volatile MessageListener mListener;
    private volatile boolean mOpen;
    private volatile File mFirmwareFile;
    private final List<ReportMessage> mAcks = new CopyOnWriteArrayList<>();
    private final List<String> mCommands = new CopyOnWriteArrayList<>();

    public static UsbConnection getUsbConnection(Context context) {
        return mInstance;
    }

    /**
     * Unlike the library, this stub opens no port and never calls onConnectionSuccess; it only
     * stores the listener and marks itself open.
     */
    @Override
    public void open(MessageListener listener) {
        mListener = listener;
        mOpen = true;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void sendAck(ReportMessage report) {
        mAcks.add(report);
    }

    @Override
    public void sendCommand(String text) {
        mCommands.add(text);
    }

    @Override
    public void updateFirmware(File file) {
        mFirmwareFile = file;
    }

    @Override
    public void close() {
        mOpen = false;
    }

    public MessageListener getListener() { return mListener; }
    public List<ReportMessage> getSentAcks() { return mAcks; }
    public List<String> getSentCommands() { return mCommands; }
    public File getFirmwareFile() { return mFirmwareFile; }
}
