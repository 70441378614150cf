/*
 * Inflates the shared fragment_screen TextView and writes the PACE screen text above the name of
 * the station passed in its arguments.
 */
package com.zenvoto.mobile_terminal.activities.fueling.pace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.liquind.smartfuelling.R;

import shared.terminal.app.models.Station;

/** Shows the PACE screen for the selected station. */
public class PaceStationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_screen, container, false);
        // Needs arguments holding a Station under selected_station. requireArguments throws when
        // the fragment has no arguments at all.
        Station station = (Station) requireArguments().getSerializable("selected_station");
        view.setText(getString(R.string.screen_pace) + "\n" + station.getName());
        return view;
    }
}
