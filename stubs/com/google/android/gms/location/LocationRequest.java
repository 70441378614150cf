// Stand-in for Google Play services' LocationRequest (no device Play services under Robolectric).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is ignored here, whereas Play services uses it to choose how the location is
     * obtained.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long ms) {
        interval = ms;
        return this;
    }

    public LocationRequest setFastestInterval(long ms) {
        return this;
    }
}
