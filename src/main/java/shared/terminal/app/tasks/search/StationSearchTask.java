/*
 * Filters a station list in an AsyncTask and hands the result to a SearchListener on the main
 * thread. Callers set the stations and an operation tag before execute. doInBackground reads the
 * filter settings from Preferences and may first narrow the list to stations near the stored user
 * position. It then applies the fuel and station type rules and drops header rows that no longer
 * sit above a favourite. onPostExecute passes the result and the unchanged operation tag to the
 * listener.
 */
package shared.terminal.app.tasks.search;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvoto.mobile_terminal.activities.stationselect.SearchListener;

import java.util.ArrayList;
import java.util.List;

import shared.terminal.app.models.Station;
import shared.terminal.app.utils.LocationUtils;
import shared.terminal.app.utils.Preferences;

/** Keeps the stations that pass the filter preferences, off the main thread, and hands them to the listener. */
public class StationSearchTask extends AsyncTask<Void, Void, ArrayList<Station>> {
    private final SearchListener listener;
    private final Context context;
    private ArrayList<Station> stations = new ArrayList<>();
    private String operation;

    public StationSearchTask(SearchListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setStations(ArrayList<Station> list) {
        // Copies the list, so later changes by the caller don't reach the background work; null
        // becomes an empty list.
        stations = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    protected ArrayList<Station> doInBackground(Void... none) {
        List<Station> near = null;
        String lat = Preferences.getString(context, "user_latitude"), lng = Preferences.getString(context, "user_longitude");
        // Preferences answers "" for a missing key, so the narrowing runs only when both
        // coordinates are stored; otherwise near stays null and admits every station.
        if ("user_loc_stations_search".equals(Preferences.getString(context, "filter_search_method"))
                && !lat.isEmpty() && !lng.isEmpty()) {
            ArrayList<Station> real = new ArrayList<>();
            for (Station s : stations) {
                if (!s.isHeader()) {
                    real.add(s);
                }
            }
            near = LocationUtils.getStationsNearby(Double.parseDouble(lat), Double.parseDouble(lng), real);
        }
        String fuel = Preferences.getString(context, "fuel_type_search_value");
        // An empty or "no_selection" fuel value matches every station, including one whose fuel
        // types are null.
        boolean anyFuel = fuel.isEmpty() || "no_selection".equals(fuel);
        boolean charging = Preferences.getBoolean(context, "charging_stations_active");
        boolean pace = Preferences.getBoolean(context, "pace_stations");
        ArrayList<Station> result = new ArrayList<>();
        for (Station s : stations) {
            // Header rows always pass this loop; the pruning pass below decides whether they stay.
            if (s.isHeader() || ((near == null || near.contains(s))
                    && (anyFuel || (s.getFuelTypes() != null && s.getFuelTypes().contains(fuel)))
                    && (charging || !"ChargingStation".equals(s.getStationType()))
                    && (pace || !"PaceStation".equals(s.getStationType())))) {
                result.add(s);
            }
        }
        // A header stays only above a favourite station that passed.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).isHeader() && (i + 1 == result.size() || !result.get(i + 1).isFavorite())) {
                result.remove(i);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Station> result) {
        listener.displayStationInformation(result, operation);
    }
}
