// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library.infrastructure.communication.ftdi;

import com.suntechint.library.infrastructure.models.IStMessage;
import com.suntechint.library.infrastructure.models.ReportMessage;
import com.suntechint.library.infrastructure.models.UpdateProgressMessage;

import java.io.File;

public interface IUsbConnection {
    void open(MessageListener listener);

    boolean isOpen();

    void sendAck(ReportMessage report);

    void sendCommand(String text);

    void updateFirmware(File file);

    void close();

    interface MessageListener {
        void onBootloaderMessageReceived(String message);

        void onConnectionSuccess();

        void onConnectionFailure();

        void onConnectionClosed(boolean clearLastSentCommand);

        void onException(Exception e);

        void onFirmwareUpdateProgress(UpdateProgressMessage message);

        void onFirmwareUpgradeStatusChange(int status);

        void onStatusMessageReceived(IStMessage message);

        void onReportMessageErrorReceived();

        void onResendMaximumAttemptExceeded();
    }
}
