/*
 * Receives callbacks from the USB connection to an ST ELD device and turns them into EldUpdate
 * events and connection-state changes for EldDeviceHelper. One shared instance is reused, and
 * getStMessageListener rebinds its device and scheduler on each call. Report messages move the
 * status from DISCONNECTED to CONNECTED to SYNCED, are filtered down to live ones, converted (km
 * to miles, ignition state to event code), forwarded, and acked in a finally block. Connecting and
 * syncing start StDeviceCommandSender retry loops that set the device date/time and report
 * interval and request the firmware version; command replies mark them verified and disconnection
 * cancels them. Firmware update progress and status are mapped and forwarded to FirmwareUpdater.
 */
package com.norratia.cordova.plugin.eld.st;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdate.EventCode;
import com.norratia.cordova.plugin.events.EldUpdateEvent.EldDeviceInfo;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;
import com.suntechint.library.Utilities;
import com.suntechint.library.infrastructure.communication.ftdi.IUsbConnection;
import com.suntechint.library.infrastructure.models.CommandMessage;
import com.suntechint.library.infrastructure.models.IStMessage;
import com.suntechint.library.infrastructure.models.ReportMessage;
import com.suntechint.library.infrastructure.models.UpdateProgressMessage;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class StMessageListener implements IUsbConnection.MessageListener {
    private static final String TAG = StMessageListener.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Starts empty. setSynced replaces it with the device id and VIN, and onFirmwareVersion later
     * adds the version. getDeviceInfo exposes whichever of these is current.
     */
    private EldDeviceInfo mDeviceInfo = EldDeviceInfo.getEmpty();

    private StEldDevice mStEldDevice;

    /**
     * Sent to the device by the report interval sender and compared against the number in the
     * device's $RPT_INTERVAL reply.
     */
    private static final int REPORT_INTERVAL = 3;
    /**
     * Holds the ignition state of the previous report so that toEventCode can tell a repeat from a
     * transition. While it is null, the first report always yields a transition code.
     */
    private EventState mLastEventState = null;
    /**
     * Parses a report's date and time once they are joined with ';', reading the time with colons
     * and in UTC.
     */
    private static SimpleDateFormat ST_REPORT_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd;HH:mm:ss", Locale.US);
    private static SimpleDateFormat ST_DATETIME_FORMAT;

    static {
        ST_REPORT_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parses the value of a $DATETIME command reply, where the time has no colons. It is also
        // used to format the expected time in the mismatch warning.
        ST_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);
        ST_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Used by StDeviceCommandSender to schedule retries. It must be bound through
     * getStMessageListener before any sendCommand runs.
     */
    private ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout mScheduler;

    /**
     * Incremented once for each EldUpdate created and never reset in this class, so numbering
     * continues across reconnects.
     */
    private int mSeqNum = 0;
    /**
     * Set to the time setConnected ran and cleared on disconnect. isLiveMessage treats every
     * report as stored while it is null.
     */
    private Long mConnectionTime = null;
    private ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECTED;

    /**
     * Only PERIODIC events pass through this pacer, built from PER_EVENT_UPDATE_INTERVAL times
     * 1000. Transition events bypass it.
     */
    private Util.Pacer mPerEventPacer = new Util.Pacer(EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL * 1000L);

    /**
     * Created eagerly. The constructor is private, so this is the only instance.
     */
    private static StMessageListener mInstance = new StMessageListener();

    /**
     * Each call overwrites the device and scheduler on the shared instance. Acks, command lambdas
     * and connection checks then use whatever was bound last.
     */
    synchronized static StMessageListener getStMessageListener(final StEldDevice eldDevice, ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout scheduler) {
        mInstance.mStEldDevice = eldDevice;
        mInstance.mScheduler = scheduler;
        return mInstance;
    }

    private StMessageListener() {
    }

    @Override
    public synchronized void onBootloaderMessageReceived(String message) {
        log.debug("onBootloaderMessageReceived | message: " + message);
    }

    @Override
    public synchronized void onConnectionSuccess() {
        log.debug("onConnectionSuccess");
        try {
            setConnected();
        } catch (Throwable e) {
            log.error("onConnectionSuccess | catch", e);
        }
    }

    @Override
    public synchronized void onConnectionFailure() {
        log.debug("onConnectionFailure");
        try {
            setDisconnected(true);
        } catch (Throwable e) {
            log.error("onConnectionFailure | catch", e);
        }
    }

    @Override
    public synchronized void onConnectionClosed(boolean clearLastSentCommand) {
        log.debug("onConnectionClosed | clearLastSentCommand: " + clearLastSentCommand);
        try {
            // Closes the device side first and then reports a plain disconnection, not a failure.
            // clearLastSentCommand is only logged.
            mStEldDevice.disconnect();
            setDisconnected(false);
        } catch (Throwable e) {
            log.error("onConnectionClosed | catch", e);
        }
    }

    @Override
    public synchronized void onException(Exception e) {
        // An interrupted read is logged at debug level. If the device is gone, the senders are
        // flagged to stop, which takes effect on their next scheduled tick.
        if (e instanceof InterruptedIOException) {
            log.debug("onException", new RuntimeException(e));

            boolean isDisconnected = mStEldDevice == null || !mStEldDevice.isEldConnected();
            if (isDisconnected) {
                // stop attempts
                mDateTimeCommandSender.setCanceled();
                mGetFwVersionCommandSender.setCanceled();
                mReportIntervalCommandSender.setCanceled();
            }
        } else {
            // Errors whose message mentions "check cables" are logged as warnings, not errors.
            if (e.getMessage() != null && e.getMessage().contains("check cables")) {
                log.warn("onException", new RuntimeException(e));
            } else {
                log.error("onException", new RuntimeException(e));
            }
        }
    }

    @Override
    public synchronized void onFirmwareUpdateProgress(UpdateProgressMessage updateProgressMessage) {
        try {
            String stepDescription = updateProgressMessage.getDescription();
            int stepPercent = updateProgressMessage.getProgressPercentage();

            // Maps the three install steps onto one overall scale, a third each, using integer
            // division. Example: WRITING at 60 gives 60/3+34 = 54, VERIFYING at 100 gives 33+67 =
            // 100, and ERASING at 100 gives 33. Unknown steps pass the step percent through
            // unchanged.
            FirmwareUpdateStep step = FirmwareUpdateStep.fromDescription(stepDescription);

            int totalPercent;
            switch (step) {
                case ERASING:
                    totalPercent = stepPercent / 3;
                    break;
                case WRITING:
                    totalPercent = (stepPercent / 3) + 34;
                    break;
                case VERIFYING:
                    totalPercent = (stepPercent / 3) + 67;
                    break;
                default:
                    totalPercent = stepPercent;
                    break;
            }

            log.debug(String.format(Locale.US, "onFirmwareUpdateProgress | step description: %1$s, step progress: %2$d%%, install progress: %3$d%%", stepDescription, stepPercent, totalPercent));

            FirmwareUpdater.onFirmwareUpgradeProgress(totalPercent);
        } catch (Throwable e) {
            log.error("onFirmwareUpdateProgress | catch", e);
        }
    }

    @Override
    public synchronized void onFirmwareUpgradeStatusChange(int status) {
        try {
            String statusText = Utilities.getUpdateStatusText(status);
            // Status 2 reports success and 3 reports failure. Any other status is only logged.
            FirmwareUpgradeStatusAction action = FirmwareUpgradeStatusAction.fromFirmwareUpgradeStatus(status);

            log.debug("onFirmwareUpgradeStatusChange | status: " + status + ", statusText: " + statusText + ", action: " + action);

            if (action == FirmwareUpgradeStatusAction.SEND_FW_UPGRADE_SUCCESS) {
                FirmwareUpdater.onFirmwareUpdateSuccess();
            } else if (action == FirmwareUpgradeStatusAction.SEND_FW_UPGRADE_FAILED) {
                FirmwareUpdater.onFirmwareUpdateFailed("StMessageListener.onFirmwareUpgradeStatusChange | upgrade failed", new RuntimeException("status = " + statusText));
            }
        } catch (Throwable e) {
            log.error("onFirmwareUpgradeStatusChange | catch", e);
        }
    }

    @Override
    public synchronized void onStatusMessageReceived(IStMessage iStMessage) {
        try {
            // Every failure in this method, including null or unknown message types, is logged and
            // caught, so nothing propagates back to the connection library.
            if (iStMessage == null) {
                log.error("onStatusMessageReceived | message is null", new RuntimeException());
            } else {
                log.debug("onStatusMessageReceived | message: " + iStMessage.toString());

                if (iStMessage instanceof ReportMessage) {
                    processReportMessage((ReportMessage) iStMessage);
                } else if (iStMessage instanceof CommandMessage) {
                    processCommandMessage((CommandMessage) iStMessage);
                } else {
                    log.error("Message of unknown type received: " + iStMessage.toString(), new RuntimeException());
                }
            }
        } catch (Throwable e) {
            log.error("onStatusMessageReceived | catch", e);
        }
    }

    @Override
    public synchronized void onReportMessageErrorReceived() {
        log.debug("onReportMessageErrorReceived");
    }

    @Override
    public synchronized void onResendMaximumAttemptExceeded() {
        log.error("onResendMaximumAttemptExceeded", new RuntimeException());
    }

    EldDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    private void processReportMessage(ReportMessage reportMessage) {
        log.debug("processReportMessage | message: " + reportMessage.toString());
        try {
            // A report arriving while disconnected counts as a connection. setConnected stamps
            // mConnectionTime with the current time, which isLiveMessage then compares against.
            if (mConnectionStatus == ConnectionStatus.DISCONNECTED) {
                setConnected();
            }

            // Joins date and time with ';' to match ST_REPORT_TIMESTAMP_FORMAT. A parse failure
            // throws, is logged by the catch below, and the report is still acked.
            String timestampString = reportMessage.getDate() + ";" + reportMessage.getTime();
            long timestamp = parseTimestamp(ST_REPORT_TIMESTAMP_FORMAT, timestampString);

            // Stored reports are dropped before the sync step, so sync only happens from a live
            // report.
            boolean liveMessage = isLiveMessage(reportMessage, timestamp);
            if (!liveMessage) {
                log.debug("processReportMessage | ignoring stored event: " + reportMessage.toString());
                return;
            }

            // Only the first live report after connecting syncs; it supplies the VIN and device
            // id.
            if (mConnectionStatus != ConnectionStatus.SYNCED) {
                setSynced(reportMessage);
            }

            EldUpdate eventCreated = reportMessageToEldUpdate(reportMessage, timestamp, liveMessage);

            // Repeated ignition states (PERIODIC) are paced, while state changes are forwarded at
            // once.
            if (eventCreated.eventCode == EldUpdate.EventCode.PERIODIC) {
                mPerEventPacer.run(() -> EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eventCreated));
            } else {
                EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eventCreated);
            }
        } catch (Throwable e) {
            log.error("processReportMessage | catch", e);
        } finally {
            // Runs whether the report was processed, ignored as stored, or threw.
            mStEldDevice.sendAck(reportMessage);
        }
    }

    private void processCommandMessage(CommandMessage commandMessage) {
        log.debug("processCommandMessage | message: " + commandMessage.toString());

        // Replies look like "COMMAND:VALUE". The text is uppercased and split on ':', and exactly
        // two parts are required. Example: "$rpt_interval: 3" gives command "$RPT_INTERVAL" and
        // value "3". A value containing a colon yields three parts and is rejected.
        String response = commandMessage.getRaw();
        if (response == null) {
            log.error("processCommandMessage | message.getRaw() == null", new RuntimeException());
            return;
        }

        String[] splitResponse = response.trim().toUpperCase().split(":");
        if (splitResponse.length != 2) {
            log.error("processCommandMessage | invalid command message format: " + response, new RuntimeException());
            return;
        }

        String command = splitResponse[0].trim();
        String value = splitResponse[1].trim();

        log.debug("processCommandMessage | command: " + command + ", value: " + value);

        // Commands other than these three are ignored without logging.
        switch (command) {
            case "$DATETIME":
                onDateTime(value);
                break;
            case "$RPT_INTERVAL":
                onReportInterval(value);
                break;
            case "$REQVER":
                onFirmwareVersion(value);
                break;
        }
    }

    private EldUpdate reportMessageToEldUpdate(ReportMessage reportMessage, long timestamp, boolean isLive) {
        // Odometer and speed arrive as km and km/h strings. Each is converted with Util.kmToMi and
        // rounded half-up to 4 decimals. Non-numeric text throws NumberFormatException, which
        // processReportMessage catches.
        double odoKm = Double.parseDouble(reportMessage.getOdometer());
        BigDecimal odometer = new BigDecimal(Util.kmToMi(odoKm)).setScale(4, BigDecimal.ROUND_HALF_UP);

        double speedKmPh = Double.parseDouble(reportMessage.getSpeed());
        BigDecimal speed = new BigDecimal(Util.kmToMi(speedKmPh)).setScale(4, BigDecimal.ROUND_HALF_UP);

        // fromId throws on an unknown id. The code is computed against the previous state before
        // mLastEventState is updated, so the order of these two lines matters.
        EventState eventState = EventState.fromId(reportMessage.getEventState());
        EventCode eventCode = eventState.toEventCode(mLastEventState);

        mLastEventState = eventState;

        // Engine hours and rpm are passed as decimal strings and the sequence number as a decimal.
        // The location source is fixed, and the parsed UTC timestamp is reformatted with
        // EldDeviceHelper's format.
        return new EldUpdate(null,
                null,
                null,
                new BigDecimal(reportMessage.getEngineHours()),
                eventCode,
                GpsLocationSource.E,
                false,
                null,
                null,
                isLive,
                null,
                null,
                odometer,
                new BigDecimal(reportMessage.getRpm()),
                new BigDecimal(mSeqNum++),
                EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(timestamp),
                speed,
                null);
    }

    /**
     * Marks the connection and notifies the helper before starting the senders. The date/time
     * sender captures the current time once, so each of its retries resends that same value.
     */
    private void setConnected() {
        mConnectionStatus = ConnectionStatus.CONNECTED;
        mConnectionTime = System.currentTimeMillis();
        EldDeviceHelper.getEldDeviceHelper().processConnected();

        // sending commands after connection is established
        mDateTimeCommandSender.sendCommand(System.currentTimeMillis());
        mReportIntervalCommandSender.sendCommand(null);
    }

    /**
     * connFailed selects whether the helper hears of a failure or a normal disconnection. In both
     * cases all three senders are flagged to stop.
     */
    private void setDisconnected(boolean connFailed) {
        mConnectionTime = null;
        mConnectionStatus = ConnectionStatus.DISCONNECTED;
        if (connFailed) {
            EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
        } else {
            EldDeviceHelper.getEldDeviceHelper().processDisconnected();
        }

        // stop all attempts
        mDateTimeCommandSender.setCanceled();
        mReportIntervalCommandSender.setCanceled();
        mGetFwVersionCommandSender.setCanceled();
    }

    private void setSynced(ReportMessage reportMessage) {
        log.debug("setSynced | processSynced");

        // A null VIN becomes an empty string; otherwise the VIN is trimmed and uppercased before
        // comparison.
        String vin = reportMessage.getVin() == null ? "" : reportMessage.getVin().trim().toUpperCase();

        // ignore this particular VIN
        if ("VG6M112B5FB020210".equals(vin)) {
            // This one VIN value is treated as if no VIN were reported.
            vin = "";
        }

        // A missing VIN or device id is only logged, and sync still proceeds.
        if (TextUtils.isEmpty(vin) || TextUtils.isEmpty(reportMessage.getDeviceId())) {
            log.warn("setSynced | report message VIN or device id is null or empty: " + reportMessage.toString());
        }

        // The device id fills three of the fields. The VIN-present flag is true only when the VIN
        // is non-empty.
        mDeviceInfo = new EldDeviceInfo(reportMessage.getDeviceId(),
                reportMessage.getDeviceId(),
                vin,
                !TextUtils.isEmpty(vin),
                reportMessage.getDeviceId(),
                "",
                null,
                null);

        mConnectionStatus = ConnectionStatus.SYNCED;

        // sending commands after synced is established
        mGetFwVersionCommandSender.sendCommand(null);

        EldDeviceHelper.getEldDeviceHelper().processSynced();
    }

    /**
     * Wraps both a ParseException and a null parse result in a RuntimeException that names the
     * input string.
     */
    private long parseTimestamp(SimpleDateFormat format, String timestampString) {
        try {
            Date date = format.parse(timestampString);
            if (date == null) {
                throw new RuntimeException("Unable to parse timestamp '" + timestampString + "', format.parse() returned null");
            }
            return date.getTime();
        } catch (ParseException e) {
            throw new RuntimeException("Unable to parse timestamp '" + timestampString + "'", e);
        }
    }

    private void onFirmwareVersion(String firmwareVersion) {
        // A version reply that arrives before sync is dropped without verifying the sender. The
        // sender therefore keeps requesting until it runs out of attempts.
        if (!mDeviceInfo.hasSyncData()) {
            log.error("onFirmwareVersion | mDeviceInfo is missing required data", new RuntimeException());
            return;
        }

        // Keeps the existing device info and adds the firmware version. After that, the sender is
        // stopped and the helper is updated.
        mDeviceInfo = mDeviceInfo.withVersion(firmwareVersion, null);
        mGetFwVersionCommandSender.setVerified();
        EldDeviceHelper.getEldDeviceHelper().processDeviceInfoUpdate(mDeviceInfo);
    }

    private void onDateTime(String dateTimeStr) {
        log.debug("onDateTime | dateTimeStr = " + dateTimeStr);

        long currentTime = System.currentTimeMillis();
        long reportedTime = parseTimestamp(ST_DATETIME_FORMAT, dateTimeStr);

        // The device clock may differ in either direction. Example: 45 s off verifies, while 90 s
        // off logs a warning and leaves the sender retrying.
        long timeDiff = Math.abs(currentTime - reportedTime);

        if (timeDiff <= 60000L) {   // accept up to one minute of difference
            mDateTimeCommandSender.setVerified();
        } else {
            log.warn(String.format("onDateTime | incorrect date/time received | expected close to: %s, received: %s", ST_DATETIME_FORMAT.format(currentTime), dateTimeStr));
        }
    }

    private void onReportInterval(String intervalStr) {
        log.debug("onReportInterval | interval = " + intervalStr);

        // A non-numeric value throws NumberFormatException, which is caught and logged by
        // onStatusMessageReceived.
        int interval = Integer.parseInt(intervalStr);

        // A mismatch leaves the sender running, so the set command is resent on its next tick.
        if (interval == REPORT_INTERVAL) {
            mReportIntervalCommandSender.setVerified();
        } else {
            log.warn(String.format("onReportInterval | incorrect report interval received | expected: %d, received: %s", REPORT_INTERVAL, intervalStr));
        }
    }

    // Use timestamp to determine whether this is a stored report or live. Live ones must be processed, stored ones must be ignored
    private boolean isLiveMessage(ReportMessage reportMessage, long timestamp) {
        // A report is live only if the device marks it as type 1 and its timestamp is no more than
        // a minute before the connection time. Example: connected at T, a report stamped T-30s is
        // live, but one stamped T-90s is ignored. Reads mConnectionTime once into a local.
        Long connectionTime = mConnectionTime;
        boolean isReportedAsLive = reportMessage.getMessageType() == 1;
        boolean hasTimestampLaterThanConnectionTime = connectionTime != null && timestamp >= connectionTime - 60000L;    // 1 minute lag is allowed

        if (isReportedAsLive && connectionTime != null && !hasTimestampLaterThanConnectionTime) {
            log.debug(String.format(Locale.US, "Message with old timestamp reported as live | connectionTime: %s, messageTime: %s",
                    EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(connectionTime),
                    EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(timestamp)));
        }

        return isReportedAsLive && hasTimestampLaterThanConnectionTime;
    }

    /**
     * The lambdas read mStEldDevice when they run, not when they are built, so retries go to the
     * most recently bound device.
     */
    private StDeviceCommandSender mDateTimeCommandSender = new StDeviceCommandSender("DATE_TIME",
            (time) -> mStEldDevice.sendCommandSetDateTime((Long) time));

    private StDeviceCommandSender mReportIntervalCommandSender = new StDeviceCommandSender("RPT_INTERVAL",
            (ignored) -> mStEldDevice.sendCommandSetReportInterval(REPORT_INTERVAL));

    private StDeviceCommandSender mGetFwVersionCommandSender = new StDeviceCommandSender("REQ_FW_VERSION",
            (ignored) -> mStEldDevice.sendCommandGetFwVersion());

    /**
     * Runs an action on the scheduler, first after 100 ms and then every 200 ms. It stops when it
     * is verified, when it is canceled, or after 5 attempts. Flags set from outside take effect
     * only on the next tick. It is an inner class so that it can reach mStEldDevice and
     * mScheduler.
     */
    class StDeviceCommandSender {
        private static final int MAX_COMMAND_SEND_ATTEMPTS = 5;
        private static final int INITIAL_SEND_DELAY = 100;
        private static final int RESEND_INTERVAL = 200;

        private final String tag;
        private final Consumer<? super Object> action;
        private ScheduledFuture<?> future;

        // attach status and attempts count to the current scheduled future
        private volatile boolean isCanceled = false;
        private volatile boolean isVerified = false;
        private AtomicInteger attemptCount = new AtomicInteger(0);

        StDeviceCommandSender(String tag, Consumer<? super Object> action) {
            this.tag = tag;
            this.action = action;
        }

        /**
         * A future that was canceled also counts as done, so it is no longer running.
         */
        boolean isRunning() {
            ScheduledFuture<?> future = this.future;
            return future != null && !future.isDone();
        }

        /**
         * When no loop is running, the call is ignored, so a stale flag cannot stop the next
         * sendCommand.
         */
        void setCanceled() {
            // allow canceling the future only if it is running
            if (isRunning()) {
                isCanceled = true;
            }
        }

        /**
         * Likewise, a reply that arrives after the loop stopped has no effect.
         */
        void setVerified() {
            // allow verifying the future only if it is running
            if (isRunning()) {
                isVerified = true;
            }
        }

        /**
         * Replaces any running loop, and refuses to start at all if the device is not connected.
         * Trace: sends happen at about 100, 300, 500, 700 and 900 ms. At 1100 ms the count is 5,
         * so the loop stops after five sends.
         */
        void sendCommand(Object arg) {
            // if future is running, then cancel it
            ScheduledFuture<?> future = this.future;
            if (future != null && !future.isDone()) {
                stopAttempts("sendCommand | method called before previous attempt was done");
            }

            // stop previous attempts, and send nothing, if the device is not connected
            if (!mStEldDevice.isEldConnected()) {
                stopAttempts("sendCommand | device is no longer connected");
                return;
            }

            // Verified is checked before canceled, and both before the attempt limit. The count is
            // incremented before the action runs, so an action that throws still uses up an
            // attempt.
            this.future = mScheduler.scheduleAtFixedRate(() -> {
                try {
                    if (isVerified) {
                        stopAttempts("sendCommand | verified property was set");
                    } else if (isCanceled) {
                        stopAttempts("sendCommand | property set canceled");
                    } else if (attemptCount.get() >= MAX_COMMAND_SEND_ATTEMPTS) {
                        stopAttempts("sendCommand | max attempts reached");
                    } else {
                        log.debug("StDeviceCommandSender.sendCommand | " + tag + " | property not set, trying to set now (attempt # " + attemptCount.getAndIncrement() + ")");
                        action.accept(arg);
                    }
                } catch (Throwable e) {
                    log.error("StDeviceCommandSender.sendCommand | catch", e);
                }
            }, INITIAL_SEND_DELAY, RESEND_INTERVAL, TimeUnit.MILLISECONDS);
        }

        /**
         * Resets the flags and the count so that the next sendCommand starts fresh. cancel(false)
         * does not interrupt the current tick, which matters because this is often called from
         * inside that tick.
         */
        private void stopAttempts(String reason) {
            log.debug("StDeviceCommandSender.stopAttempts | " + tag + " | " + reason);

            // reset attempt state
            isCanceled = false;
            isVerified = false;
            attemptCount.set(0);
            if (isRunning()) {
                future.cancel(false);
            }
        }
    }

    enum FirmwareUpgradeStatusAction {
        SEND_FW_UPGRADE_SUCCESS, SEND_FW_UPGRADE_FAILED, DO_NOTHING;

        /**
         * Only statuses 2 and 3 lead to an action; everything else maps to DO_NOTHING.
         */
        static FirmwareUpgradeStatusAction fromFirmwareUpgradeStatus(int status) {
            switch (status) {
                case 2:
                    return SEND_FW_UPGRADE_SUCCESS;
                case 3:
                    return SEND_FW_UPGRADE_FAILED;
            }

            return DO_NOTHING;
        }
    }

    enum FirmwareUpdateStep {
        ERASING("Erasing sector"), WRITING("Writing"), VERIFYING("Verifying"), UNKNOWN("");

        private final String description;

        FirmwareUpdateStep(String description) {
            this.description = description;
        }

        /**
         * Matches the library's step description case-insensitively. No match, including null, is
         * logged and returns UNKNOWN, which onFirmwareUpdateProgress passes through unscaled.
         */
        static FirmwareUpdateStep fromDescription(String description) {
            for (FirmwareUpdateStep step : values()) {
                if (step.description.equalsIgnoreCase(description)) {
                    return step;
                }
            }
            log.error("FirmwareUpdateStep.fromDescription | invalid description: " + description);
            return UNKNOWN;
        }
    }

    enum EventState {
        IGN_OFF(0),
        IGN_ON(1),
        MOVING_IGN_ON(2),
        STOPPED_IGN_ON(3);

        public final int id;

        EventState(int id) {
            this.id = id;
        }

        /**
         * The ids match the event state number in report messages. Any other number throws, which
         * causes the report to be dropped after logging and acked.
         */
        public static EventState fromId(int id) {
            for (EventState eventState : values()) {
                if (eventState.id == id) {
                    return eventState;
                }
            }
            throw new IllegalArgumentException("EventState.fromId | invalid event state id: " + id);
        }

        /**
         * The same state as last time gives PERIODIC; otherwise the new state picks the code.
         * Example: IGN_ON followed by MOVING_IGN_ON gives TRIP_START, and MOVING_IGN_ON twice
         * gives PERIODIC. A null previous state never matches.
         */
        EventCode toEventCode(EventState prevState) {
            if (Objects.equals(prevState, this)) {
                return EventCode.PERIODIC;
            } else {
                switch (this) {
                    case IGN_OFF:
                        return EventCode.ENG_OFF;
                    case IGN_ON:
                        return EventCode.ENG_ON;
                    case MOVING_IGN_ON:
                        return EventCode.TRIP_START;
                    case STOPPED_IGN_ON:
                        return EventCode.TRIP_STOP;
                    default:
                        throw new IllegalStateException("EventState.fromId | unhandled state: " + this);
                }
            }
        }
    }

    /**
     * Set to CONNECTED on connection or on a report while disconnected, to SYNCED on the first
     * live report, and back to DISCONNECTED on close or failure.
     */
    enum ConnectionStatus {
        DISCONNECTED, CONNECTED, SYNCED
    }
}
