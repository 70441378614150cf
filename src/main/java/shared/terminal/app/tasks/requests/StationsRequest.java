/*
 * Issues three GET calls for station data and hands each answer to the matching StationsListener
 * method. Every call passes listener.isActive to ApiRequest as its liveness check. Station lists
 * are parsed by Station.listFromJson, while the PPOI answer is read here field by field.
 */
package shared.terminal.app.tasks.requests;

import android.app.Activity;

import com.zenvoto.mobile_terminal.activities.stationselect.StationsListener;

import org.json.JSONObject;

import shared.terminal.app.models.Station;

/** Station calls to the server: all stations, nearby stations, a station's PPOI match. */
public class StationsRequest {
    private final StationsListener listener;
    private final Activity activity;

    public StationsRequest(StationsListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    public void fetchStations() {
        ApiRequest.send(activity, "GET", "stations", null, listener::isActive,
                body -> listener.onStationsReceived(Station.listFromJson(body)));
    }

    public void fetchNearbyStations(double latitude, double longitude) {
        // Coordinates are appended in Java's default double format, e.g. 47.41 and 8.61 give
        // stations/nearby?latitude=47.41&longitude=8.61.
        ApiRequest.send(activity, "GET", "stations/nearby?latitude=" + latitude + "&longitude=" + longitude, null,
                listener::isActive, body -> listener.onNearbyStationsReceived(Station.listFromJson(body)));
    }

    /** Asks the station's brand and tariff; each is null when absent or when the call fails. */
    public void requestPpoiMatch(Station station) {
        ApiRequest.send(activity, "GET", "stations/" + station.getId() + "/ppoi", null, listener::isActive, body -> {
            JSONObject o = null;
            try {
                // A null body or unreadable JSON leaves o null, so displayPPOI still runs, with
                // both values null.
                o = body == null ? null : new JSONObject(body);
            } catch (Exception ignored) {
            }
            listener.displayPPOI(station, text(o, "brand"), text(o, "tariff"));
        });
    }

    private static String text(JSONObject o, String key) {
        // isNull covers a missing key and JSON null alike; any other value, a number too, comes
        // back as its string form.
        return o == null || o.isNull(key) ? null : o.optString(key);
    }
}
