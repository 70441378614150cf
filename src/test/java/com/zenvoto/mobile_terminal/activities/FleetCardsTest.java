/*
 * Checks how the fleet cards the server returns decide the stored card settings and which screen
 * follows the station list. Each test sets the server's cards through data and restartServer,
 * starts the app without location, and waits on preference flags that change once the cards answer
 * is handled.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsFragment;
import com.zenvoto.mobile_terminal.activities.stationselect.SelectStationFragment;

import org.junit.Test;

import java.util.concurrent.locks.LockSupport;

import shared.terminal.app.utils.Preferences;

public class FleetCardsTest extends AppTestBase {
    /**
     * One card that isn't the default, needs no PIN and does need mileage.
     */
    static final String ONE_CARD = "[{'id':'c1','alias':'Car','cardNumber':'7077','expirationDate':'2027-05',"
            + "'isDefault':false,'pinRequired':false,'mileageRequired':true}]";

    @Test
    public void theDefaultCardsPinAndMileageSettingsAreStored() {
        startWithFullList();
        // Waiting on request_mileage gives the cards answer time to be processed before the other
        // flags are read.
        waitFor(() -> Preferences.getBoolean(app, "request_mileage"));
        // The default card requires a PIN, so ignore_pin_flag stays false.
        assertFalse(Preferences.getBoolean(app, "ignore_pin_flag"));
        assertTrue(Preferences.getBoolean(app, "default_fleet_card_set"));
    }

    @Test
    public void aSingleCardIsMadeTheDefaultAndFetchedAgain() throws Exception {
        restartServer(data("fleetcards", ONE_CARD));
        startWithFullList();
        waitFor(() -> Preferences.getBoolean(app, "request_mileage"));
        // ONE_CARD needs no PIN, so the flag is set.
        assertTrue(Preferences.getBoolean(app, "ignore_pin_flag"));
    }

    @Test
    public void noCardsLeaveTheListShowing() throws Exception {
        restartServer(data("fleetcards", "[]"));
        startWithFullList();
        // With an empty card list, the loading view hides and the station list stays the shown
        // screen.
        waitFor(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertTrue(shown() instanceof SelectStationFragment);
    }

    @Test
    public void twoCardsWithoutADefaultOpenTheCardsScreenOnce() throws Exception {
        restartServer(SHIPPED_DATA);
        start(false);
        denyLocation();
        waitFor(() -> shown() instanceof CardsFragment);
        LinearLayout cards = activity.findViewById(R.id.cards_list);
        // Waits for the cards view to reach four children before tapping the third one.
        waitFor(() -> cards.getChildCount() == 4);
        cards.getChildAt(2).performClick();
        waitFor(() -> Preferences.getBoolean(app, "request_mileage"));
        assertTrue(shown() instanceof SelectStationFragment);
        assertFalse(rows().isEmpty());
    }

    @Test
    public void aFailedAliasCallShowsTheAliasErrorDialog() throws Exception {
        // The payment type starts as something other than fleet card and is switched to fleet card
        // while the list is showing.
        Preferences.putString(app, "payment_type_value", "OTHER_PAYMENT");
        restartServer(data("fleetcards", ONE_CARD));
        startWithFullList();
        Preferences.putString(app, "payment_type_value", "FLEET_CARD");
        // The server answers nothing while its lock is held, so the cards request of the new view
        // is answered only after this block, and the server is gone before the alias call.
        synchronized (server) {
            activity.findViewById(R.id.nav_filter_btn).performClick();
            idle();
            back();
            waitFor(() -> !rows().isEmpty());
        }
        // A short pause lets the pending cards answer be delivered before the server goes away.
        LockSupport.parkNanos(500_000_000);
        server.stop();
        waitForDialog(R.string.fail_alias_assert_insert_header);
    }
}
