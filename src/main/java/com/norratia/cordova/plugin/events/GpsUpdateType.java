/*
 * Kinds of GPS update; PERIODIC is the only one, also the event name the tests await.
 */
package com.norratia.cordova.plugin.events;

public enum GpsUpdateType {
    PERIODIC
}
