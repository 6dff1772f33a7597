/*
 * Drives a firmware update of the ELD device in two stages: an optional download of the image from
 * a URL into FirmwareStore, then a hand-off to EldDeviceHelper. Progress and results go to the app
 * as EldUpdateEvent events. State lives in static flags: installFirmwareUpdate and updateFirmware
 * are synchronized on the class, but cancelFirmwareUpdate is not, so it can set the volatile
 * cancel flag while a download runs. The device reports back through the progress, success and
 * failure callbacks, which clear isUpgradeInProgress and, on completion, delete the cached image.
 */
package com.norratia.cordova.plugin.firmware;

import android.text.TextUtils;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.shared.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.slf4j.Logger;

public class FirmwareUpdater
{

    private static final String TAG = FirmwareUpdater.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Each read asks for 10240 bytes, so full reads give a progress report about every 100 KB.
     */
    private final static int DOWNLOAD_CHUNK = 1024 * 10;
    private static boolean isDownloadInProgress = false;
    private static volatile boolean isUpgradeInProgress = false;
    private static volatile boolean shouldCancelFirmwareUpdate = false;

    /**
     * Download (if a URL is given) and install a firmware update.
     */
    public static synchronized void installFirmwareUpdate(FirmwareDetails fwDetails)
    {
        // Cleared at the start of each install so that a cancel from an earlier run does not abort
        // this one.
        shouldCancelFirmwareUpdate = false;
        try
        {
            if (!TextUtils.isEmpty(fwDetails.getFwUrl()))
            {
                // Download the firmware image if an external URL was provided.
                Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, "Starting"));
                // A cancelled download returns here without installing, because
                // cancelFirmwareUpdate has already fired the failed event.
                if (!downloadFirmware(fwDetails))
                {
                    return;
                }
            }

            // Update the firmware, with the downloaded image if there is one.
            Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.INSTALLING, "Starting"));
            updateFirmware(fwDetails);
        }
        catch (Throwable t)
        {
            log.error("installFirmwareUpdate | catch | error: " + t.getMessage(), t);
            // Any exception ends here and goes to the failure path, which resets
            // isUpgradeInProgress, fires the failed event and deletes the cached file. This
            // includes the wrapped download error and a missing image in updateFirmware.
            onFirmwareUpdateFailed("installFirmwareUpdate | catch | error: " + t.getMessage(), t);
        }
    }

    /**
     * Cancels the firmware download or update, used when the user wants to stop updating the firmware.
     */
    public static void cancelFirmwareUpdate()
    {
        shouldCancelFirmwareUpdate = true;
        log.warn("cancelFirmwareUpdate | firmware upgrade canceled by user");
        Util.fireEvent(EldUpdateEvent.fwInstallFailed());
        // The device is told to cancel only after updateFirmware has set the flag. During a
        // download, the polled cancel flag alone stops the loop.
        if (isUpgradeInProgress)
        {
            try
            {
                EldDeviceHelper.getEldDeviceHelper().cancelFirmwareUpgrade();
            }
            catch (Throwable t)
            {
                log.error("cancelFirmwareUpdate | catch | error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Download the firmware to local storage
     *
     * @return false if the download was canceled
     */
    private static boolean downloadFirmware(FirmwareDetails fwDetails)
    {
        log.debug("downloadUpdate | fwDetails: " + fwDetails.toString());
        int numRead = 0;
        int numBytes = 0;
        BufferedInputStream in = null;
        FileOutputStream fos = null;

        // Thrown before the try, so the finally below does not clear the flag that belongs to the
        // download already running.
        if (isDownloadInProgress)
        {
            throw new IllegalStateException("downloadFirmware | firmware download in progress");
        }

        try
        {
            isDownloadInProgress = true;

            // newFwFile empties the firmware directory first, so any earlier image is gone before
            // the new bytes arrive.
            File fwFile = FirmwareStore.getFirmwareStore().newFwFile();

            URL url = new URL(fwDetails.getFwUrl());
            in = new BufferedInputStream(url.openStream());

            fos = new FileOutputStream(fwFile);
            byte data[] = new byte[DOWNLOAD_CHUNK];
            int numWritten = 0;
            while ((numRead = in.read(data, 0, DOWNLOAD_CHUNK)) != -1)
            {

                // Checked after each read but before writing, so the chunk just read is discarded.
                // The finally block still closes both streams and clears isDownloadInProgress.
                if (shouldCancelFirmwareUpdate)
                {
                    log.warn("downloadFirmware | firmware upgrade canceled by user");
                    return false;
                }

                numWritten++;
                numBytes += numRead;
                fos.write(data, 0, numRead);

                // Report progress every 10 chunks.
                if (numWritten % 10 == 0)
                {
                    Util.fireEvent(
                            EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, (numBytes + " bytes")));
                    log.debug("downloadFirmware | bytes read: " + numBytes);
                }
            }

            // The final status always carries the full total; for example, 153600 bytes is logged
            // as 150.0kb.
            Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, (numBytes + " bytes")));
            log.debug("downloadFirmware | bytes read: " + numBytes);
            double kb = numBytes / 1024.0;
            log.info("downloadFirmware | firmware download complete | size: " + kb + "kb, " +
                    "local file: " + fwFile.getName() + ", url: " + fwDetails.getFwUrl());
            return true;
        }
        catch (Throwable t)
        {
            // Wrapping the error as a RuntimeException sends it to installFirmwareUpdate's catch
            // and the failure path.
            throw new RuntimeException("downloadFirmware | catch | error: " + t.getMessage(), t);
        }
        finally
        {
            isDownloadInProgress = false;

            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Throwable t)
                {
                    log.debug("downloadFirmware | error closing input stream");
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Throwable t)
                {
                    log.debug("downloadFirmware | error closing output stream");
                }
            }
        }
    }

    public static boolean isUpgradeInProgress()
    {
        return isUpgradeInProgress;
    }

    /**
     * Start the firmware upgrade on the ELD device.
     */
    private static synchronized void updateFirmware(FirmwareDetails fwDetails)
    {
        log.debug("updateFirmware");
        if (isDownloadInProgress)
        {
            throw new IllegalStateException("updateFirmware | firmware download in progress");
        }

        // Set before the device call so that cancelFirmwareUpdate can forward a cancel during the
        // upgrade. If getDownloadedFwFile throws, installFirmwareUpdate's catch resets the flag
        // through onFirmwareUpdateFailed.
        isUpgradeInProgress = true;
        File fwFile = null;
        // Without a URL no image was downloaded, so upgradeFirmware receives a null file.
        if (!TextUtils.isEmpty(fwDetails.getFwUrl()))
        {
            fwFile = FirmwareStore.getFirmwareStore().getDownloadedFwFile();
        }
        EldDeviceHelper.getEldDeviceHelper().upgradeFirmware(fwDetails, fwFile);

    }

    /**
     * Firmware upgrade progress callback
     *
     * @param percent percent complete
     */
    public static void onFirmwareUpgradeProgress(Integer percent)
    {
        log.debug("onFirmwareUpgradeProgress | Percent complete: " + percent);
        // Reuses the INSTALLING step that installFirmwareUpdate started, with the percent as text,
        // e.g. 42%.
        Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.INSTALLING, (percent + "%")));
    }

    /**
     * Firmware upgraded successfully callback
     */
    public static void onFirmwareUpdateSuccess()
    {
        log.debug("onFirmwareUpdateSuccess");
        isUpgradeInProgress = false;

        // fire success event
        Util.fireEvent(EldUpdateEvent.fwInstallSuccess());
        FirmwareStore.getFirmwareStore().deleteFwFile();
    }

    /**
     * Firmware upgrade failed callback
     *
     * @param detailMsg - message to log
     * @param t         - optional exception
     */
    public static void onFirmwareUpdateFailed(String detailMsg, Throwable t)
    {
        isUpgradeInProgress = false;
        if (t == null)
        {
            log.error(detailMsg);
        }
        else
        {
            log.error(detailMsg, t);
        }
        Util.fireEvent(EldUpdateEvent.fwInstallFailed());
        FirmwareStore.getFirmwareStore().deleteFwFile();
    }

    /**
     * Firmware download started callback
     *
     * @param msg status message
     */
    public static void onFirmwareDownloadStarted(String msg)
    {
        // Only fires a DOWNLOADING status with the given text; no flags change.
        Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, msg));
    }
}
