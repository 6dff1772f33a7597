/*
 * The three kinds of page event, sent by name as the "type" key.
 */
package com.norratia.cordova.plugin.events;

/**
 * Kinds of events fired to the page; the name is the event type the page receives.
 */
public enum CallbackEventType {
    DEVICE_UPDATE,
    ELD_UPDATE,
    GPS_UPDATE
}
