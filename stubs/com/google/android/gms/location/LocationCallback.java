// A plain stand-in for Google Play services' fused location API, written from its callers in this
// project.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
