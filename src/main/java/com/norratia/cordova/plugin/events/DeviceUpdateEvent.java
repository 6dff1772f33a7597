/*
 * Reports plugin and phone state changes to the page as a DEVICE_UPDATE event with an update type
 * and an optional message.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin and phone state changes: activation, permissions, Bluetooth and location.
 */
public class DeviceUpdateEvent extends CallbackEvent {

    private final DeviceUpdateType updateType;
    private final String message;

    public DeviceUpdateEvent(DeviceUpdateType updateType) {
        this(updateType, null);
    }

    public DeviceUpdateEvent(DeviceUpdateType updateType, String message) {
        super(CallbackEventType.DEVICE_UPDATE);
        this.updateType = updateType;
        this.message = message;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("updateType", updateType.name());
        // putOpt leaves the key out when the message is null, so a message-less event has no
        // "message" key.
        json.putOpt("message", message);
        return json;
    }
}
