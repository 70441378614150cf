/*
 * Runs StationSearchTask on the stations read from stubs/server-data.json and checks which names
 * each combination of filter preferences keeps. search() stores the list through
 * StationListHelper.update, starts the task with the continue operation and waits for its
 * callback. Preferences set by one step stay in force for the next.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.terminal.app.models.Station;
import shared.terminal.app.tasks.search.StationSearchTask;
import shared.terminal.app.utils.Preferences;
import shared.terminal.app.utils.StationListHelper;

public class SearchTaskRulesTest extends AppTestBase {
    private ArrayList<Station> kept;

    private List<String> search() throws Exception {
        ArrayList<Station> stations = Station.listFromJson(JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get("stubs/server-data.json")))).getAsJsonObject().get("stations").toString());
        StationListHelper.update(app, stations);
        // Cleared first so that waitFor ends only once this run's callback has stored a list, not
        // on the previous run's list.
        kept = null;
        StationSearchTask task = new StationSearchTask((result, operation) -> kept = result, app);
        task.setStations(stations);
        task.setOperation("continue");
        task.execute();
        waitFor(() -> kept != null);
        List<String> names = new ArrayList<>();
        kept.forEach(station -> names.add(station.getName()));
        return names;
    }

    @Test
    public void eachFilterPreferenceKeepsOnlyItsStations() throws Exception {
        assertEquals(Arrays.asList("Favourite stations", "Central Fuel", "Lake Garage", "Wallet Fuel", "Wallet Express",
                "Bridge Station", "Hill Garage", "Old Town Fuel", "Airport Road"), search());

        Preferences.putBoolean(app, "charging_stations_active", true);
        Preferences.putBoolean(app, "pace_stations", true);
        Preferences.putString(app, "fuel_type_search_value", "Electric");
        assertEquals(Arrays.asList("Favourite stations", "Volt Hub", "Airport Road"), search());

        // The charging and PACE preferences set above stay on; only the fuel type selection is
        // cleared.
        Preferences.putString(app, "fuel_type_search_value", "no_selection");
        Preferences.putString(app, "filter_search_method", "user_loc_stations_search");
        // The minus one leaves out the leading Favourite stations entry, so ten stations pass the
        // location search before user_latitude and user_longitude are set below.
        assertEquals(10, search().size() - 1);
        Preferences.putString(app, "user_latitude", String.valueOf(LONE[0]));
        Preferences.putString(app, "user_longitude", String.valueOf(LONE[1]));
        assertEquals(Arrays.asList("Airport Road"), search());
    }
}
