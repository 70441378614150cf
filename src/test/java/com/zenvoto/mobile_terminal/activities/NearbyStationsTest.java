/*
 * Checks how the app reacts to simulated GPS fixes and to the device state at start. One nearby
 * station leads to a reservation, and several give a short list. No nearby station or a lost
 * signal offers the full list, while no internet or GPS off opens their dialogs. Row counts refer
 * to the stations in the shipped server data.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.fueling.qrcode.QrCodeFragment;

import org.junit.Test;

public class NearbyStationsTest extends AppTestBase {

    @Test
    public void aFixNearOneStationAsksToConfirmItAndConfirmingReservesIt() {
        start(true);
        fix(LONE, 5);
        waitForDialog(R.string.location_detected_title);
        assertTrue(message().contains("Airport Road"));
        press(R.id.dialog_positive_btn);
        // Confirming reserves the station, and the QR screen then shows the match code from the
        // server data.
        waitFor(() -> shown() instanceof QrCodeFragment);
        // One more idle lets the new screen set its text.
        idle();
        assertEquals(app.getString(R.string.screen_qr_code, "M00001"), text(R.id.screen_text_tv));
    }

    @Test
    public void aFixNearSeveralStationsListsThemAndSaysSo() {
        start(true);
        fix(CENTRE, 5);
        waitForDialog(R.string.location_detected_title);
        assertEquals(app.getString(R.string.more_stations_located), message());
        // Seven rows remain after the list is narrowed to the stations near CENTRE.
        assertEquals(7, rows().size());
        // Dialogs close when the screen pauses.
        controller.pause();
        assertNull(dialog());
    }

    @Test
    public void aFixFarFromEveryStationOffersTheFullList() {
        start(true);
        fix(FAR, 5);
        waitForDialog(R.string.no_near_station_title);
        press(R.id.dialog_positive_btn);
        waitFor(() -> rows().size() == 8);
    }

    @Test
    public void inaccurateFixesPastTheLimitGiveTheNoSignalDialog() {
        start(true);
        // Five fixes with 500 m accuracy stay within the limit and open nothing; the sixth opens
        // the no-signal dialog.
        for (int i = 0; i < 5; i++) {
            fix(CENTRE, 500);
        }
        assertEquals("", dialogTitle());
        fix(CENTRE, 500);
        assertEquals(app.getString(R.string.no_gps_signal_title), dialogTitle());
        press(R.id.dialog_positive_btn);
        waitFor(() -> rows().size() == 8);
    }

    @Test
    public void withoutInternetTheNoInternetDialogOpens() {
        // There is no active network from before the activity is created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(true);
        assertEquals(app.getString(R.string.no_internet_connection_title), dialogTitle());
    }

    @Test
    public void withGpsOffItsDialogOpensAndCancelLoadsTheFullList() {
        // The GPS provider is off before start; LocationUtils.isLocationEnabled reads this state.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(true);
        assertEquals(app.getString(R.string.no_gps_connection_title), dialogTitle());
        // Cancelling falls back to the full list of eight rows.
        press(R.id.dialog_negative_btn);
        waitFor(() -> rows().size() == 8);
    }
}
