/*
 * Callbacks for station calls: nearby and full lists, one station with brand and tariff, and an
 * isActive query.
 */
package com.zenvoto.mobile_terminal.activities.stationselect;

import java.util.ArrayList;

import shared.terminal.app.models.Station;

/** Receives the answers of StationsRequest. */
public interface StationsListener {
    void onNearbyStationsReceived(ArrayList<Station> nearbyStations);

    void onStationsReceived(ArrayList<Station> stations);

    void displayPPOI(Station station, String brand, String tariff);

    boolean isActive();
}
