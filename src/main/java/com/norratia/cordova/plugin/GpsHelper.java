/*
 * Process-wide singleton that requests high-accuracy fused location updates, keeps the most recent
 * acceptable fix and forwards each accepted fix to JavaScript as a periodic GPS update event.
 * start builds the client from the current activity, creates the callback and request, seeds the
 * last location asynchronously and begins updates on the caller's looper; stop removes those
 * updates. The isStarted flag turns a repeated start or stop into a logged no-op, so calls must
 * alternate. A fix whose reported accuracy radius exceeds 100 m is dropped.
 */
package com.norratia.cordova.plugin;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.norratia.cordova.plugin.events.GpsUpdateEvent;
import com.norratia.cordova.plugin.events.GpsUpdateType;
import com.norratia.cordova.plugin.shared.Util;

import org.slf4j.Logger;

public class GpsHelper {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static GpsHelper mInstance = new GpsHelper();
    private static final String TAG = GpsHelper.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    public static GpsHelper getGpsHelper() {
        return mInstance;
    }

    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;

    private boolean isStarted;

    // Time in milliseconds
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
    /**
     * Updates are requested every 30 s but may arrive as often as every 15 s when other location
     * requests produce fixes sooner.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 15000;

    // Maximum accepted accuracy radius in meters
    private static final double ACCEPTABLE_ACCURACY = 100;

    // Current location
    private Location mLastLocation;

    private GpsHelper() {

    }

    void start(Looper looper) {

        log.debug("start");

        if (isStarted) {
            log.warn("Trying to call 'start' before 'stop'");
            return;
        }

        isStarted = true;

        // Location and listener
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(Util.getActivity());
        // A new client and callback are made on each start. stop removes updates through the
        // callback stored here, so it must be the same object that startUpdates registered.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation gives the newest fix in the batch; earlier fixes in the same
                // result are not examined.
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // Create the location request and set the parameters
        createLocationRequest();

        // Get last location
        initLastLocation();

        // Let us begin the updates
        startUpdates(looper);
    }

    void stop() {

        if (!isStarted) {
            log.warn("Trying to call 'stop' before 'start'");
            return;
        }

        isStarted = false;

        // Stop updates
        stopUpdates();
    }

    /**
     * Returns null until a valid fix arrives, either from the seeded cached location or from
     * onNewLocation; stop does not clear it.
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void initLastLocation() {

        try {

            // The result arrives later through the listener, so mLastLocation may still be null
            // right after start returns. A null cached fix, or one less accurate than the limit,
            // is ignored.
            mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful() && (task.getResult() != null && isValidGpsLocation(task.getResult()))) {
                    mLastLocation = task.getResult();
                } else {
                    log.warn("initLastLocation | Failed to get valid last location.");
                }
            });

        } catch (SecurityException ex) {
            log.error("initLastLocation | Lost location permission.", ex);
        }
    }

    private void startUpdates(Looper looper) {
        log.info("startUpdates");
        try {
            // Updates are delivered on the thread of the given looper
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, looper);
        } catch (SecurityException ex) {
            log.error("startUpdates | Lost location permission. Could not request updates. ", ex);
        }
    }

    private void stopUpdates() {
        log.info("stopUpdates");
        try {
            // Uses the callback from the latest start; stop only reaches this after start has
            // assigned it.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException ex) {
            log.error("stopUpdates | Lost location permission. Could not remove updates. ", ex);
        }
    }

    /**
     * Runs on the given looper's thread for each update. The fix is stored and fired only if it
     * passes the accuracy check and the plugin instance exists, so while the plugin is null even
     * good fixes leave mLastLocation unchanged.
     */
    private void onNewLocation(Location location) {

        log.debug("onNewLocation | New location: " + location);

        // If the location has valid accuracy set it, if we do not have valid accuracy just continue since we will get a better GPS sample anyway
        if (!isValidGpsLocation(location))
            return;

        // Only keep and report locations while the plugin is available
        if (HOS247CordovaPlugin.getPlugin() == null) {
            log.debug("mPlugin is null");
            return;
        }

        // Save locally
        mLastLocation = location;

        // Fire event to javascript
        Util.fireEvent(new GpsUpdateEvent(GpsUpdateType.PERIODIC, location));
    }

    private boolean isValidGpsLocation(Location location) {
        // A fix with no accuracy estimate is accepted; otherwise the radius must be at most 100 m,
        // for example 80 m passes and 120 m fails.
        return !location.hasAccuracy() || (location.hasAccuracy() && location.getAccuracy() <= ACCEPTABLE_ACCURACY);
    }
}
