/*
 * Broadcast receiver that turns system radio-state broadcasts into status updates sent through
 * Util. A Bluetooth adapter state change triggers a Bluetooth status update, and a
 * location-providers change triggers a GPS status update. Any other action is only logged.
 */
package com.norratia.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.norratia.cordova.plugin.shared.Util;

import org.slf4j.Logger;

public class DeviceObserver extends BroadcastReceiver {

    private static final String TAG = DeviceObserver.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    public DeviceObserver() {
        log.debug("constructor");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            log.debug("onReceive | action: " + intent.getAction());

            // region BluetoothState
            String action = intent.getAction();
            // The null check covers intents with no action. The GPS branch below tests the action
            // with matches, a regular-expression test, rather than equals.
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                log.debug("_onReceive | BluetoothAdapter.ACTION_STATE_CHANGED");
                Util.sendBluetoothStatusUpdate();
            }
            // endregion

            // region GpsState
            else if (action != null && action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                log.debug("_onReceive | LocationManager.PROVIDERS_CHANGED_ACTION");
                Util.sendGpsStatusUpdate();
            }
            // endregion

        } catch (Throwable ex) {
            // Every Throwable is caught and logged, so a failing status update does not propagate
            // out of onReceive.
            log.error("onReceive | catch", ex);
        }
    }
}
