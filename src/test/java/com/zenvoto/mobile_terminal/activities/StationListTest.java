/*
 * Drives the station list screen and checks what it shows: the title, the selected stations button
 * and the row names after start, and the server error dialog when the server is stopped. It also
 * covers filtering from the search field and from the filter screen, pull-to-refresh, and the
 * return from the pump screen. Tests start the activity through AppTestBase helpers and compare
 * rows() by station name.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.liquind.smartfuelling.R;

import com.zenvoto.mobile_terminal.activities.fueling.pump.SelectPumpFragment;

import org.junit.Test;

import java.lang.reflect.Field;

import java.util.Arrays;


public class StationListTest extends AppTestBase {

    @Test
    public void startShowsTheServersStationsUnderTheTitle() {
        startWithFullList();
        assertEquals(app.getString(R.string.select_opt_activity_title), text(R.id.screen_title_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.header_tv).getVisibility());
        assertTrue(activity.findViewById(R.id.nav_stations_btn).isSelected());
        // Charging and PACE stations stay out while their filters are off.
        assertEquals(Arrays.asList("Central Fuel", "Lake Garage", "Wallet Fuel", "Wallet Express",
                "Bridge Station", "Hill Garage", "Old Town Fuel", "Airport Road"), rows());
    }

    @Test
    public void aStoppedServerGivesTheServerErrorDialog() {
        server.stop();
        start(false);
        denyLocation();
        waitForDialog(R.string.server_error_title);
    }

    @Test
    public void theSearchFieldFiltersByThreeLettersAndSaysWhenNothingMatches() {
        startWithFullList();
        SearchView search = activity.findViewById(R.id.filter_stations_list_sv);
        // Three letters filter the list (gar keeps only the two Garage stations), while two
        // letters, ga below, still leave all eight rows.
        search.setQuery("gar", false);
        assertEquals(Arrays.asList("Lake Garage", "Hill Garage"), rows());
        search.setQuery("ga", false);
        assertEquals(8, rows().size());
        // Submitting a query with no match shows no_stations_found_tv, with the query filled into
        // its text.
        search.setQuery("xyz", true);
        assertEquals(String.format(app.getString(R.string.no_stations_found_through_filtering_text), "xyz"),
                text(R.id.no_stations_found_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_stations_found_tv).getVisibility());
    }

    @Test
    public void theFilterScreensFuelTypeNarrowsTheListOnReturn() {
        startWithFullList();
        activity.findViewById(R.id.nav_filter_btn).performClick();
        idle();
        Spinner fuel = activity.findViewById(R.id.filter_fuel_sp);
        fuel.setSelection(4);
        // The item-selected listener is also called by hand with the same position, so the choice
        // takes effect without waiting for the spinner to report it.
        fuel.getOnItemSelectedListener().onItemSelected(fuel, null, 4, 4);
        back();
        waitFor(() -> rows().size() == 1);
        assertEquals(Arrays.asList("Airport Road"), rows());
    }

    @Test
    public void aFilterThatKeepsNoStationSaysSo() {
        start(true);
        // A fix at FAR brings up the no-near-station dialog. Confirming it still fills the list,
        // which the near radio button on the filter screen then empties.
        fix(FAR, 5);
        waitForDialog(R.string.no_near_station_title);
        press(R.id.dialog_positive_btn);
        waitFor(() -> !rows().isEmpty());
        activity.findViewById(R.id.nav_filter_btn).performClick();
        idle();
        ((RadioButton) activity.findViewById(R.id.filter_near_rb)).setChecked(true);
        back();
        waitFor(() -> rows().isEmpty());
        assertEquals(app.getString(R.string.no_stations_by_filter), text(R.id.no_stations_found_tv));
    }

    @Test
    public void pullToRefreshClearsTheSearchAndLoadsAgain() throws Exception {
        startWithFullList();
        SearchView search = activity.findViewById(R.id.filter_stations_list_sv);
        search.setQuery("gar", false);
        // The restarted server holds only Only One, so the final wait can tell the refreshed list
        // from the first one.
        restartServer(data("stations", "[{'id':'1','code':'A','name':'Only One','environment':'Outdoor',"
                + "'stationType':'FuelStation','latitude':47.37,'longitude':8.54,'fuelTypes':['Diesel']}]"));
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter
        // for it, so reflection fetches it and a call to onRefresh stands in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.stations_container_str))).onRefresh();
        assertEquals("", search.getQuery().toString());
        denyLocation();
        waitFor(() -> rows().equals(Arrays.asList("Only One")));
    }

    @Test
    public void backFromThePumpScreenShowsTheSameListWithoutAsking() {
        startWithFullList();
        tap("Lake Garage");
        assertTrue(shown() instanceof SelectPumpFragment);
        // Stopping the server shows that the list comes back without a new request. A stopped
        // server gives the error dialog in aStoppedServerGivesTheServerErrorDialog, yet here the
        // eight rows return and dialogTitle stays empty.
        server.stop();
        back();
        waitFor(() -> rows().size() == 8);
        assertEquals("", dialogTitle());
    }
}
