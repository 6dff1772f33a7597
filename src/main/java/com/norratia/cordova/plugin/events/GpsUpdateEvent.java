/*
 * Turns an Android Location fix into a GPS_UPDATE callback event whose JSON adds the update type
 * and, when a fix is present, a loc object. The state name and location text are derived from the
 * coordinates through LocationCalculator while serializing, not when the event is built.
 */
package com.norratia.cordova.plugin.events;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.location.LocationCalculator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GpsUpdateEvent extends CallbackEvent
{
    private static final String TAG = GpsUpdateEvent.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);
    
    private final GpsUpdateType updateType;
    private final Location location;
    
    public GpsUpdateEvent(GpsUpdateType updateType, Location location) {
        super(CallbackEventType.GPS_UPDATE);
        this.updateType = updateType;
        this.location = location;
    }
    public Location getLocation() {
        return location;
    }
    
    /**
     * Get the JSON object for this event.
     *
     * @return JSON object
     */
    @Override
    JSONObject toJSON() throws JSONException {
        
        // With a null location, the result carries only the parent's fields plus updateType.
        JSONObject json = super.toJSON();
        json.put("updateType", updateType.name());
        if (location != null) {
            
            JSONObject locJson = new JSONObject();
            
            // Calculate the state name, using the given Latitude and Longitude.
            String stateName = null;
            String calcLocation = null;
            // Lookup failures are logged and swallowed so the fix still serializes. The state name
            // must be resolved first because the location text is built from it.
            try {
                LocationCalculator locCalc = LocationCalculator.getLocationCalculator();
                LatLng latLon = new LatLng(location.getLatitude(), location.getLongitude());
                stateName = locCalc.getStateNameForCoords(latLon);
                calcLocation = locCalc.getGeoLocationText(stateName, latLon);
            }
            catch (Throwable t) {
                log.error("Error calculating state or string location: " + t.getMessage(), t);
            }
            // putOpt skips null values, so when the lookup fails the state and calculatedLocation
            // keys are simply absent. The source is always GpsLocationSource.M, and timestamp is
            // the fix time in epoch milliseconds.
            locJson.putOpt("gpsSource", GpsLocationSource.M);
            locJson.putOpt("timestamp", location.getTime());
            locJson.putOpt("lat", location.getLatitude());
            locJson.putOpt("lon", location.getLongitude());
            locJson.putOpt("acc", location.getAccuracy());
            locJson.putOpt("bearing", location.getBearing());
            locJson.putOpt("speed", location.getSpeed());
            locJson.putOpt("state", stateName);
            locJson.putOpt("calculatedLocation", calcLocation);
            json.put("loc", locJson);
        }
        
        return json;
    }
}
