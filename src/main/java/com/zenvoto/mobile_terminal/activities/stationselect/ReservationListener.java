/*
 * Callbacks for a reservation. Success gives the station, its match code and an indoor flag;
 * failure gives the code and a flag that may be null.
 */
package com.zenvoto.mobile_terminal.activities.stationselect;

import shared.terminal.app.models.Station;

/** Receives the answer of ReservationRequest. */
public interface ReservationListener {
    void onStationReserved(Station station, String matchCode, boolean isIndoor);

    void onReservationFailed(String transactionMatchCode, Boolean isIndoor);
}
