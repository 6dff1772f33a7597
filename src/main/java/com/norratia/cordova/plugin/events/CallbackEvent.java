/*
 * Base of every page event: it writes the event type name as "type", and subclasses add their own
 * keys to that object in toJSON.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event for the page. Subclasses add their fields to the JSON of this class.
 */
public class CallbackEvent {

    private final CallbackEventType eventType;

    public CallbackEvent(CallbackEventType eventType) {
        this.eventType = eventType;
    }

    public CallbackEventType getEventType() {
        return eventType;
    }

    /**
     * Subclasses call this first and then add their keys, so "type" is always present.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", eventType.name());
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJSON().toString();
    }
}
