/*
 * Builds the filter screen from Preferences and writes each change back under the same keys. Every
 * control is set to its stored value before its listener is attached. Writes go through put or
 * check, and these set the static reloadRequested flag.
 */
package com.zenvoto.mobile_terminal.activities.fueling.stationselect.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.liquind.smartfuelling.R;

import java.util.Arrays;

import shared.terminal.app.utils.Preferences;

/** The filter screen: search method, fuel type, charging and PACE stations; each change is stored and asks for a reload. */
public class StationFilterFragment extends Fragment {
    /**
     * Static and public, so they outlive this fragment instance; nothing here ever resets them to
     * false.
     */
    public static boolean wasShown, reloadRequested;
    private static final String METHOD = "filter_search_method", NEAR = "user_loc_stations_search", FUEL = "fuel_type_search_value";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wasShown = true;
        View root = inflater.inflate(R.layout.fragment_station_filter, container, false);
        Context c = requireContext();
        RadioGroup method = root.findViewById(R.id.filter_method_rg);
        // Any stored method other than NEAR, including an unset one, checks the all stations
        // button.
        method.check(NEAR.equals(Preferences.getString(c, METHOD)) ? R.id.filter_near_rb : R.id.filter_all_rb);
        method.setOnCheckedChangeListener((group, id) -> put(c, METHOD, id == R.id.filter_near_rb ? NEAR : "all_stations_search"));
        String[] fuels = getResources().getStringArray(R.array.filter_fuel_types);
        Spinner fuel = root.findViewById(R.id.filter_fuel_sp);
        // A stored fuel not found in the array gives indexOf -1, which Math.max turns into
        // position 0.
        fuel.setSelection(Math.max(0, Arrays.asList(fuels).indexOf(Preferences.getString(c, FUEL))));
        fuel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner also calls this once for its initial selection. With position 0 and
            // nothing stored, the condition skips the write, so no reload is asked for.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "no selection", the same as an unset preference.
                if (position > 0 || !Preferences.getString(c, FUEL).isEmpty()) {
                    put(c, FUEL, position == 0 ? "no_selection" : fuels[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        check(root, R.id.filter_charging_cb, "charging_stations_active");
        check(root, R.id.filter_pace_cb, "pace_stations");
        return root;
    }

    private static void check(View root, int id, String key) {
        CheckBox box = root.findViewById(id);
        box.setChecked(Preferences.getBoolean(root.getContext(), key));
        // Attached after setChecked, so restoring the stored state counts as no change. Unlike
        // put, every toggle asks for a reload, even one back to the first state.
        box.setOnCheckedChangeListener((b, on) -> {
            Preferences.putBoolean(b.getContext(), key, on);
            reloadRequested = true;
        });
    }

    private static void put(Context c, String key, String value) {
        // A repeated value, such as the spinner's first callback restoring the stored fuel,
        // neither writes nor asks for a reload.
        if (!value.equals(Preferences.getString(c, key))) {
            Preferences.putString(c, key, value);
            reloadRequested = true;
        }
    }
}
