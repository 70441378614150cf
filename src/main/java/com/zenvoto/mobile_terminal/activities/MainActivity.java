/*
 * Sets up the main screen. It wires the four navigation buttons, fills missing account preferences
 * from resources, shows the station list as the root screen on first creation, and starts a news
 * fetch. When news exists, that fetch raises a flag and a view model event. The host methods act
 * on views from activity_main, so they need onCreate to have run first. The buttons array is
 * shared by the listeners, setToolbarButtons and selectNavigationItem.
 */
package com.zenvoto.mobile_terminal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.fueling.stationselect.filter.StationFilterFragment;
import com.zenvoto.mobile_terminal.activities.stationselect.SelectStationFragment;

import shared.terminal.app.tasks.requests.NewsRequest;
import shared.terminal.app.utils.Preferences;
import shared.terminal.app.viewmodels.StationsViewModel;

/**
 * The launcher activity: hosts the screens in its content area, with a header, a screen title, a
 * navigation bar (0 station list, 1 filter screen, 2 news screen, 3 cards screen) and a progress
 * view over the content.
 */
public class MainActivity extends AppCompatActivity implements FragmentHost, LoadingHost, NavigationHost {

    /**
     * Static, so the value is shared by every instance and outlives a recreation of this activity
     * while the process lives.
     */
    public static boolean shouldRequestLocation = true;

    public static boolean shouldShowNewsBanner = true;

    private Button[] navigationButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The order here fixes the indexes 0 to 3 that setToolbarButtons and selectNavigationItem
        // use.
        navigationButtons = new Button[]{findViewById(R.id.nav_stations_btn), findViewById(R.id.nav_filter_btn),
                findViewById(R.id.nav_news_btn), findViewById(R.id.nav_cards_btn)};
        // Popping everything, including the oldest entry, returns to the root station list, which
        // was committed without a back stack entry.
        navigationButtons[0].setOnClickListener(v ->
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE));
        navigationButtons[1].setOnClickListener(v -> {
            showFragment(new StationFilterFragment(), "STATION_FILTER_FRAGMENT");
            selectNavigationItem(1, true);
        });
        // News opens as its own activity, so the content area and the marked navigation item stay
        // as they are.
        navigationButtons[2].setOnClickListener(v -> startActivity(new Intent(this, NewsActivity.class)));
        navigationButtons[3].setOnClickListener(v -> {
            showFragment(new CardsFragment(), "CARDS_FRAGMENT");
            selectNavigationItem(3, true);
        });

        // Runs on every creation but only fills keys that are missing, so values stored later are
        // never overwritten.
        saveAccountSettings();
        // After a recreation the fragment manager restores the shown fragments itself, and
        // replacing again would put a second station list in place.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, SelectStationFragment.getInstance(), "SELECT_STATION_FRAGMENT").commit();
        }

        StationsViewModel stationsViewModel = new ViewModelProvider(this).get(StationsViewModel.class);
        // The supplier tells the request whether this activity still exists. A null or empty list
        // leaves has_news_flag as it was rather than clearing it.
        NewsRequest.fetchNews(this, () -> !isDestroyed(), news -> {
            if (news != null && !news.isEmpty()) {
                Preferences.putBoolean(this, "has_news_flag", true);
                stationsViewModel.fireNewsEvent();
            }
        });
    }

    /** Writes the shipped account settings into Preferences where they are absent. */
    private void saveAccountSettings() {
        if (!Preferences.contains(this, "payment_type_value")) {
            Preferences.putString(this, "payment_type_value", getString(R.string.payment_type_value));
        }
        if (!Preferences.contains(this, "is_car_e_wallet_user")) {
            Preferences.putBoolean(this, "is_car_e_wallet_user", getResources().getBoolean(R.bool.is_car_e_wallet_user));
        }
        if (!Preferences.contains(this, "is_distance_check_on")) {
            Preferences.putBoolean(this, "is_distance_check_on", getResources().getBoolean(R.bool.is_distance_check_on));
        }
        if (!Preferences.contains(this, "reserve_station_distance")) {
            Preferences.putInt(this, "reserve_station_distance", getResources().getInteger(R.integer.reserve_station_distance));
        }
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // Each shown fragment gets a back stack entry, so Back, or the stations button, returns
        // through them.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).addToBackStack(null).commit();
    }

    @Override
    public void showLoading() {
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        findViewById(R.id.loading_view).setVisibility(View.GONE);
        // Also clears FLAG_NOT_TOUCHABLE on the window so touches reach it again, whether or not
        // the flag was set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void setHeaderVisibility(int visibility) {
        findViewById(R.id.header_tv).setVisibility(visibility);
    }

    @Override
    public void setScreenTitle(String title) {
        ((TextView) findViewById(R.id.screen_title_tv)).setText(title);
    }

    @Override
    public void setToolbarButtons(boolean showFilter, boolean showNews) {
        // Only the filter and news buttons can be hidden; the stations and cards buttons keep
        // their visibility.
        navigationButtons[1].setVisibility(showFilter ? View.VISIBLE : View.GONE);
        navigationButtons[2].setVisibility(showNews ? View.VISIBLE : View.GONE);
    }

    /** Marks button index, and unmarks the others when it is selected. */
    @Override
    public void selectNavigationItem(int index, boolean selected) {
        for (int i = 0; i < navigationButtons.length; i++) {
            // Example with buttons 0 and 1 marked: (1, true) keeps 1 and unmarks 0. (1, false)
            // unmarks only 1 and leaves 0 marked, because the others keep their state when nothing
            // is being selected.
            boolean marked = i == index ? selected : navigationButtons[i].isSelected() && !selected;
            navigationButtons[i].setSelected(marked);
            navigationButtons[i].setTextColor(ContextCompat.getColor(this,
                    marked ? R.color.selected_navigation : R.color.navigation));
        }
    }
}
