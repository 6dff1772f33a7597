/*
 * Plugin and phone state changes that DeviceUpdateEvent sends to the page by name.
 */
package com.norratia.cordova.plugin.events;

public enum DeviceUpdateType {
    ACTIVATED,
    DEACTIVATED,
    ACTIVATE_FAILED,
    PERMISSION_DENIED,
    BT_ENABLED,
    BT_DISABLED,
    GPS_ENABLED,
    GPS_DISABLED
}
