// Stand-in for Google Play services' FusedLocationProviderClient (no device Play services under Robolectric).
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    public FusedLocationProviderClient(Activity a) {
        context = a;
    }

    public Task<Location> getLastLocation() {
        try {
            LocationManager m = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Reads only the GPS provider's last fix, whereas Play services' fused provider draws
            // on all its sources.
            return new Task<>(true, m.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (RuntimeException e) {
            return new Task<>(false, null);
        }
    }
}
