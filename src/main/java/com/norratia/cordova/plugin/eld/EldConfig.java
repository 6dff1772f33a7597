/*
 * Keeps the page's ELD settings only as their JSON text, and toString shows that text in the log.
 */
package com.norratia.cordova.plugin.eld;

import org.json.JSONObject;

/**
 * The page's ELD settings. No driver reads a setting yet, so only the given JSON is kept, for the
 * log.
 */
public class EldConfig {

    private final String settings;

    private EldConfig(String settings) {
        this.settings = settings;
    }

    public static EldConfig fromJSON(JSONObject json) {
        // A null JSON object keeps null settings, so toString shows "EldConfignull".
        return new EldConfig(json == null ? null : json.toString());
    }

    @Override
    public String toString() {
        return "EldConfig" + settings;
    }
}
