/*
 * A single callback that receives the kept stations together with an operation string.
 */
package com.zenvoto.mobile_terminal.activities.stationselect;

import java.util.ArrayList;

import shared.terminal.app.models.Station;

/** Receives the stations that StationSearchTask kept. */
public interface SearchListener {
    void displayStationInformation(ArrayList<Station> typedStations, String operation);
}
