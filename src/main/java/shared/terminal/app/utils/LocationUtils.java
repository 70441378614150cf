/*
 * Measures straight-line distances from a point to stations with Location.distanceBetween, keeps
 * the stations within a fixed radius, and reports whether the GPS provider is enabled.
 */
package shared.terminal.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import java.util.ArrayList;
import java.util.List;
import shared.terminal.app.models.Station;

/** Distances between the user and stations, and the GPS provider state. */
public final class LocationUtils {
    public static final int NEARBY_RADIUS_METRES = 5000;

    /** The stations (header rows left out) within NEARBY_RADIUS_METRES of the point. */
    public static ArrayList<Station> getStationsNearby(double lat, double lng, List<Station> stations) {
        ArrayList<Station> near = new ArrayList<>();
        // A null list gives an empty result, never null.
        if (stations != null) {
            for (Station s : stations) {
                if (!s.isHeader() && isWithinDistance(lat, lng, s, NEARBY_RADIUS_METRES)) {
                    near.add(s);
                }
            }
        }
        return near;
    }

    public static boolean isWithinDistance(double lat, double lng, Station station, int metres) {
        float[] d = new float[1];
        Location.distanceBetween(lat, lng, station.getLatitude(), station.getLongitude(), d);
        // distanceBetween writes the distance in metres into d[0]. The bound is inclusive, so a
        // station exactly 5000 m away counts as nearby.
        return d[0] <= metres;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager m = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a missing LocationManager counts as disabled.
        return m != null && m.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
