/*
 * Checks what a tap on a station row leads to under various preferences and server answers. PACE
 * stations open PaceStationFragment and plain ones open SelectPumpFragment. For an e-wallet user,
 * one station opens pumps and another fails the PPOI match, whose confirm starts a geo: intent.
 * With the distance check on, an out-of-range station warns and an in-range one first needs GPS
 * enabled. Failed reservations give a reason, and a reservation answered while paused shows
 * QrCodeFragment only after resume.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.fueling.pace.PaceStationFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pump.SelectPumpFragment;
import com.zenvoto.mobile_terminal.activities.fueling.qrcode.QrCodeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import shared.terminal.app.utils.Preferences;

public class StationSelectionTest extends AppTestBase {

    @Test
    public void paceAndPlainStationsOpenTheirScreens() {
        Preferences.putBoolean(app, "pace_stations", true);
        startWithFullList();
        tap("Pace Point");
        assertTrue(shown() instanceof PaceStationFragment);
        back();
        waitFor(() -> rows().contains("Lake Garage"));
        tap("Lake Garage");
        assertTrue(shown() instanceof SelectPumpFragment);
    }

    @Test
    public void eWalletStationsOpenPumpsOnAMatchElseOfferNavigation() {
        Preferences.putBoolean(app, "is_car_e_wallet_user", true);
        startWithFullList();
        tap("Wallet Fuel");
        waitFor(() -> shown() instanceof SelectPumpFragment);
        back();
        waitFor(() -> !rows().isEmpty());
        tap("Wallet Express");
        waitForDialog(R.string.ppoi_matching_dialog_title);
        press(R.id.dialog_positive_btn);
        assertEquals("geo:47.3755,8.536?q=47.3755,8.536 (47.3755 8.536)",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void theDistanceCheckWarnsOutOfRangeAndOpensPumpsInRange() {
        Preferences.putBoolean(app, "is_distance_check_on", true);
        Preferences.putInt(app, "reserve_station_distance", 200);
        start(true);
        fix(new double[]{47.3745, 8.545}, 5);
        waitForDialog(R.string.location_detected_title);
        press(R.id.dialog_positive_btn);
        tap("Wallet Fuel");
        waitForDialog(R.string.out_of_range_dialog_title);
        press(R.id.dialog_negative_btn);
        // With GPS off, the in-range tap gives the enable-GPS dialog instead of pumps; once GPS is
        // back on, the same tap opens SelectPumpFragment.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap("Old Town Fuel");
        assertEquals(app.getString(R.string.enable_gps_dialog_body), message());
        press(R.id.dialog_negative_btn);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap("Old Town Fuel");
        waitFor(() -> shown() instanceof SelectPumpFragment);
    }

    @Test
    public void aRefusedOrFailedReservationSaysWhy() throws Exception {
        startWithFullList();
        // Emptying the server's stations after the list has loaded makes the reservation name an
        // unknown station. StationServer answers that with error code 1002, which the app shows as
        // error_unknown_station.
        restartServer(data("stations", "[]"));
        tap("Bridge Station");
        waitForDialog(R.string.fail_to_reserve_station);
        assertEquals(app.getString(R.string.error_unknown_station), message());
        press(R.id.dialog_positive_btn);
        // With the server stopped, the request itself fails, so the message is
        // reservation_request_failed rather than a server-side reason.
        server.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        tap("Hill Garage");
        waitFor(() -> dialog() != null && message().equals(app.getString(R.string.reservation_request_failed)));
    }

    @Test
    public void aReservationAnsweredWhilePausedOpensTheQrCodeOnResume() {
        startWithFullList();
        // The server holds the answer until the screen has paused.
        synchronized (server) {
            tap("Bridge Station");
            controller.pause();
        }
        // After 300 ms the answer has had time to arrive while the screen is paused, and the QR
        // code screen must still not show until resume.
        LockSupport.parkNanos(300_000_000);
        idle();
        assertFalse(shown() instanceof QrCodeFragment);
        controller.resume();
        idle();
        assertTrue(shown() instanceof QrCodeFragment);
    }
}
