/*
 * Parses a part's firmware details JSON once, in the constructor, into final fields that the
 * getters and toString only read.
 */
package com.norratia.cordova.plugin.firmware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A firmware update for a device part: the JSON details hold the image's "url" (absent when the
 * device fetches the image itself) and the "version".
 */
public class FirmwareDetails {

    private final String partNumber;
    private final String fwUrl;
    private final String fwVersion;

    /**
     * Throws JSONException when the string is not a JSON object; a missing key leaves its field
     * null because optString is given null as the fallback.
     */
    public FirmwareDetails(String partNumber, String detailsJsonString) throws JSONException {
        JSONObject details = new JSONObject(detailsJsonString);
        this.partNumber = partNumber;
        this.fwUrl = details.optString("url", null);
        this.fwVersion = details.optString("version", null);
    }

    public String getFwUrl() {
        return fwUrl;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    @Override
    public String toString() {
        return "FirmwareDetails{partNumber: " + partNumber + ", version: " + fwVersion + ", url: " + fwUrl + "}";
    }
}
