/*
 * Owns the on-disk location of the downloaded firmware image, always firmware.exf inside the
 * directory that Util.getDir returns for "firmware". One shared instance prepares that path before
 * a download, hands the finished file to the installer, and removes it afterwards.
 */
package com.norratia.cordova.plugin.firmware;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.shared.Util;

import java.io.File;

import org.slf4j.Logger;

/**
 * Utility class for managing the downloaded firmware file.
 */
class FirmwareStore
{
    
    private static final String FW_DIR_NAME = "firmware";
    private static final String FW_FILE_NAME = "firmware.exf";

    private static final String TAG = FirmwareStore.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);
    
    private static FirmwareStore mInstance = new FirmwareStore();
    static FirmwareStore getFirmwareStore() {
        return mInstance;
    }
    
    /**
     * Get the file to download the firmware into: the firmware file, after deleting every file left in the firmware
     * directory.
     *
     * @return firmware file, or null on error
     */
    File newFwFile() {
        
        try {
            
            File fwDir = Util.getDir(FW_DIR_NAME);
            // Every file in the directory is removed, not only firmware.exf. The returned file is
            // not created here; it exists only once the caller writes to it.
            File[] fwFiles = fwDir.listFiles();
            // listFiles returns null when the path is not a readable directory, and then nothing
            // is deleted.
            if (fwFiles != null) {
                for (File fwFile : fwFiles) {
                    Util.deleteFile(fwFile);
                }
            }
            
            return getFwFile();
        }
        catch (Throwable t) {
            log.error("newFwFile | catch: " + t.getMessage(), t);
        }
        return null;
    }
    
    /**
     * Firmware file is downloaded and cached to disk. This method returns that cached firmware image.
     *
     * @return cached downloaded firmware file
     */
    File getDownloadedFwFile() {
        
        File fwFile = getFwFile();
        // Throws rather than returning a missing file, so updateFirmware cannot hand the device an
        // image that was never written.
        if (!fwFile.exists()) {
            throw new RuntimeException("getDownloadedFwFile | downloaded firmware file not found");
        }
        
        return fwFile;
    }
    
    void deleteFwFile() {
        // Errors are only logged, so this cleanup never throws to the success or failure
        // callbacks.
        try {
            Util.deleteFile(getFwFile());
        }
        catch (Throwable t) {
            log.error("deleteFwFile | catch | error: " + t.getMessage(), t);
        }
    }
    
    /**
     * Get the firmware file inside the firmware directory.
     *
     * @return firmware file
     */
    private File getFwFile() {
        return new File(Util.getDir(FW_DIR_NAME), FW_FILE_NAME);
    }
}
