// Stand-in for Google Play services' FusedLocationProviderApi (no device Play services under Robolectric).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> map = new HashMap<>();

    private static LocationManager lm(GoogleApiClient c) {
        return (LocationManager) c.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient c, LocationRequest r, LocationListener l) {
        android.location.LocationListener a = map.get(l);
        if (a == null) {
            a = new android.location.LocationListener() {
                public void onLocationChanged(Location loc) {
                    l.onLocationChanged(loc);
                }

                public void onStatusChanged(String p, int s, Bundle b) {
                }

                public void onProviderEnabled(String p) {
                }

                public void onProviderDisabled(String p) {
                }
            };
        }
        try {
            // Only the platform GPS provider is asked, with the request's interval and no distance
            // filter, whereas Play services fuses several sources and honours priority and fastest
            // interval.
            lm(c).requestLocationUpdates(LocationManager.GPS_PROVIDER, r.interval, 0f, a, Looper.getMainLooper());
        } catch (RuntimeException e) {
            return new PendingResult<>(new Status(13));
        }
        map.put(l, a);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient c, LocationListener l) {
        android.location.LocationListener a = map.remove(l);
        if (a != null) {
            lm(c).removeUpdates(a);
        }
        return new PendingResult<>(new Status(0));
    }
}
