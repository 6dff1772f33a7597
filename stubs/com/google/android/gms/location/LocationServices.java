// A plain stand-in for Google Play services' fused location API, written from its callers in this
// project: the real client talks only to the Play services app, so this one hands on to Android's
// LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
