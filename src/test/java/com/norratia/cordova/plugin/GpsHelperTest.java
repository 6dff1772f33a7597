/*
 * Robolectric test that starts the plugin host, feeds simulated fixes to the shadowed
 * LocationManager, and reads the "loc" object of the PERIODIC events that come back. One test
 * covers state and place text for a point in Illinois, the phone as source, a fix left out for
 * poor accuracy, and a point outside every state.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsHelperTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    private JSONObject fix(double lat, double lon, float accuracy) throws Exception {
        // Advances the main looper's clock 16 seconds before each fix, so each simulated fix comes
        // well after the one before.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        return host.awaitEvent("PERIODIC").getJSONObject("loc");
    }

    @Test
    public void fixesBecomeGpsUpdatesWithStateAndLocationText() throws Exception {
        host = Host.start();
        JSONObject loc = fix(39.80, -89.70, 10f);
        assertEquals("IL", loc.getString("state"));
        assertTrue(loc.getString("calculatedLocation"), loc.getString("calculatedLocation").endsWith(", IL"));
        // "M" marks a fix from the phone's own location manager.
        assertEquals("M", loc.getString("gpsSource"));
        LocationManager manager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        int before = host.events("PERIODIC").size();
        // A fix with 150 m accuracy must give no event: the count taken before it grows by exactly
        // one, from the next fix at 100 m, so 100 m is accepted and 150 m is not.
        Location inaccurate = new Location(LocationManager.GPS_PROVIDER);
        inaccurate.setAccuracy(150f);
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        shadowOf(manager).simulateLocation(inaccurate);
        assertEquals(41.0, fix(41.0, -100.0, 100f).getDouble("lat"), 0.0);
        assertEquals(before + 1, host.events("PERIODIC").size());
        // A point in the open Atlantic is outside every state polygon, so the location has no
        // "state" key at all.
        assertFalse(fix(30.0, -40.0, 5f).has("state"));
    }
}
