/*
 * Gives each caller an SLF4J logger named after the tag it passes in.
 */
package com.norratia.cordova.plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the plugin's loggers. They write to android.util.Log under the given tag.
 */
public class AppLogger {

    private AppLogger() {
    }

    public static Logger getLogger(String tag) {
        return LoggerFactory.getLogger(tag);
    }
}
