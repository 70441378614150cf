/*
 * Shows the list of fuel stations and routes a chosen station into the next fueling step. A
 * GoogleApiClient connection starts checks for internet, GPS and the location permission, and then
 * high-accuracy location updates. The first accurate reading either reuses nearby stations saved
 * in preferences or asks StationsRequest for stations near it. A denied permission, a failed
 * request or a missing signal falls back to fetching all stations. Results pass through
 * loadStations, and through StationSearchTask when filters apply, into the adapter and
 * StationsViewModel, and then fleet cards are checked. Static flags shared across callbacks and
 * instances decide whether a location request runs.
 */
package com.zenvoto.mobile_terminal.activities.stationselect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.LoadingHost;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.NavigationHost;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsListener;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.fueling.pace.PaceStationFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pump.SelectPumpFragment;
import com.zenvoto.mobile_terminal.activities.fueling.qrcode.QrCodeFragment;
import com.zenvoto.mobile_terminal.activities.fueling.stationselect.filter.StationFilterFragment;
import com.liquind.smartfuelling.R;

import shared.terminal.app.adapters.StationsAdapter;
import shared.terminal.app.models.CardDetails;
import shared.terminal.app.models.FleetCard;
import shared.terminal.app.models.FleetCardsResponse;
import shared.terminal.app.models.PaymentMethod;
import shared.terminal.app.models.RequestDetails;
import shared.terminal.app.models.Station;
import shared.terminal.app.models.StatusResponse;
import shared.terminal.app.tasks.requests.CardsRequests;
import shared.terminal.app.tasks.requests.FuelCardsRequest;
import shared.terminal.app.tasks.requests.ReservationRequest;
import shared.terminal.app.tasks.requests.StationsRequest;
import shared.terminal.app.tasks.search.StationSearchTask;
import shared.terminal.app.utils.Dialogs;
import shared.terminal.app.utils.ErrorCodes;
import shared.terminal.app.utils.LocationUtils;
import shared.terminal.app.utils.NetworkUtils;
import shared.terminal.app.utils.PaymentTypes;
import shared.terminal.app.utils.Preferences;
import shared.terminal.app.utils.StationListHelper;
import shared.terminal.app.utils.ViewUtils;
import shared.terminal.app.viewmodels.MapViewModel;
import shared.terminal.app.viewmodels.StationsViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/*
 * Lists the stations and starts the actions that follow once a station is selected.
 *
 * The stations are loaded in one of these ways:
 * - The user's current location is requested and the associated stations are loaded.
 * - When the fragment is shown again through the back button, the stations kept in the view model
 * are shown again so the sorting order and the UI are kept.
 *
 * The "click" listener from the RecyclerView is kept in this class. As an item is clicked,
 * the appropriate action gets launched from here.
 *
 * */

public class SelectStationFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, StationsListener, ReservationListener,
        StationsAdapter.Listener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchListener, CardsListener {

    /**
     * Counts location updates received since the last reset. It is static, so the count is shared
     * by every instance and survives recreation of the fragment. onLocationChanged compares it
     * with the max_location_updates resource.
     */
    private static int locationUpdateCount = 0;

    /**
     * Static. Set true only in onConnected, and requestLocationUpdates and onResume both require it.
     */
    private static boolean locationRequested = false;

    /**
     * Static, so the location-denied toast is shown once per creation: onCreate clears it and
     * onRequestPermissionsResult sets it.
     */
    private static boolean locationDeniedShown = false;

    /**
     * Captured in onCreate and cast to the host interfaces NavigationHost, LoadingHost and
     * FragmentHost wherever the fragment drives the shared toolbar, loading indicator or
     * navigation.
     */
    private FragmentActivity hostActivity;

    private AlertDialog noNearStationDialog;

    /**
     * Working list that feeds the adapter, the search task and the query listener. It is replaced
     * by a copy of the adapter's stations when an outdoor station is selected or another payment
     * type is in use.
     */
    private ArrayList<Station> stationList;

    /**
     * Created in onCreate, and created again before a fetch when onDestroy has cleared it.
     */
    private StationsRequest stationsRequestHandler;

    private FuelCardsRequest fuelCardRequestHandler;

    /**
     * Created on the first indoor reservation; onDestroy releases it.
     */
    private ReservationRequest paymentRequestHandler;

    /**
     * Built in onCreate with the LocationServices API, and its connection callbacks drive the
     * location flow. onDestroy sets it to null, and onCreate builds a new one if this object is
     * reused.
     */
    private GoogleApiClient googleApiClient = null;

    /**
     * Serves only the last-known-location lookup in the distance check of stationSelected;
     * continuous updates go through googleApiClient.
     */
    private FusedLocationProviderClient fusedLocationClient;

    private StationsAdapter stationAdapter;

    /**
     * Reset and set by onFleetCardsReceived while it scans the cards for a default one.
     */
    private boolean defaultCardFound;

    private TextView noStationsText;

    private SwipeRefreshLayout refreshLayout;

    private SearchView searchView;

    private FrameLayout searchContainer;

    /**
     * Activity-scoped, so the selected station it holds is visible to other screens of the same
     * activity.
     */
    private MapViewModel mapViewModel;

    private StationsViewModel stationsViewModel;

    /**
     * True when the next connection callback may start a location request. A request clears it, so
     * later callbacks in the same visible period do not repeat the request.
     */
    private boolean firstResume = false;

    /**
     * Read once per view from the payment_type_value preference. When it is true, fleet cards are
     * not fetched after the list is shown.
     */
    private boolean isOtherPayment;

    /**
     * Each dialog field holds the latest dialog of its kind so that its own button handlers can
     * dismiss it. Showing the same kind again overwrites the field.
     */
    private AlertDialog serverErrorDialog;

    private AlertDialog noInternetDialog;

    private AlertDialog noGpsDialog;

    private AlertDialog aliasErrorDialog;

    private AlertDialog confirmStationDialog;

    private AlertDialog moreStationsDialog;

    private AlertDialog gpsDisabledDialog;

    private AlertDialog outOfRangeDialog;

    private AlertDialog noGpsSignalDialog;

    private AlertDialog locationFailedDialog;

    private AlertDialog reserveFailedDialog;

    private AlertDialog ppoiDialog;

    /**
     * Collects the dialogs shown by this fragment. onPause walks it and dismisses the ones still
     * showing, unless a selection is pending.
     */
    private List<AlertDialog> openDialogs = new ArrayList<>();

    /**
     * Package-visible and static, so the pending reservation state outlives this instance. It is
     * set when a reservation is sent, and cleared when the QR code opens or the reservation fails.
     */
    static boolean stationSelectionPending = false;

    /**
     * True only after onStationReserved ran, so onResume knows the stored station has a match code.
     */
    private static boolean stationSelectionFromResume = false;

    /**
     * Static pause marker: onPause sets it, onResume clears it, and onStationReserved checks it
     * before opening the QR code.
     */
    private static boolean isPaused = false;

    /**
     * Match code of the last successful reservation, handed to QrCodeFragment by showQrCode.
     */
    private String transactionMatchCode = "";

    /**
     * Read in onResume and reapplied after each search task result.
     */
    private String lastQuery = "";

    /**
     * Elapsed-realtime stamp of the last accepted indoor selection. Taps within one second of it
     * are ignored.
     */
    private long lastStationClickTime = 0;

    /**
     * Static reference to the shared fragment returned by getInstance, so the object stays
     * reachable between uses.
     */
    @SuppressLint("StaticFieldLeak")
    private static SelectStationFragment instance = null;

    /**
     * Creates the fragment lazily on the first call and returns the same object afterwards. Values
     * in instance fields, such as stationList or lastQuery, therefore carry over when the fragment
     * is shown again.
     */
    public static SelectStationFragment getInstance() {
        if (instance == null) {
            instance = new SelectStationFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_station, container, false);
        // True only when the stored payment type equals the OTHER_PAYMENT enum name exactly.
        isOtherPayment = Preferences.getString(getContext(), "payment_type_value").equals(PaymentTypes.PaymentType.OTHER_PAYMENT.name());

        // hostActivity comes from onCreate, which runs before onCreateView. Without it the header,
        // title and navigation item are left alone and searchView and searchContainer stay
        // unassigned.
        if (hostActivity != null) {
            ((NavigationHost) hostActivity).setHeaderVisibility(View.GONE);
            ((NavigationHost) hostActivity).setScreenTitle(getString(R.string.select_opt_activity_title));
            ((NavigationHost) hostActivity).setToolbarButtons(true, true);
            ((NavigationHost) hostActivity).selectNavigationItem(0, true);

            SearchManager searchManager = (SearchManager) hostActivity.getSystemService(Context.SEARCH_SERVICE);
            searchView = root.findViewById(R.id.filter_stations_list_sv);
            searchContainer = root.findViewById(R.id.search_view_cont);

            // The search view is wired only when the search service exists.
            // setIconifiedByDefault(false) keeps the field expanded, and dropping focus keeps the
            // keyboard from opening when the screen appears.
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(hostActivity.getComponentName()));
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setFocusable(false);
                searchView.clearFocus();
            }
        }

        refreshLayout = root.findViewById(R.id.stations_container_str);
        if (refreshLayout != null) {
            // A pull-to-refresh clears the query and the list, then repeats the connectivity, GPS
            // and permission checks that lead to a new location request.
            refreshLayout.setOnRefreshListener(this::resetSearchAndReload);
        }

        noStationsText = root.findViewById(R.id.no_stations_found_tv);

        RecyclerView stationsRecyclerView = root.findViewById(R.id.opts_list_rv);
        // When the view is rebuilt from the back stack, stationList may still hold stations, and
        // they are sorted here. On a fresh fragment the list is empty and nothing happens.
        sortStations();
        if (stationsRecyclerView != null) {
            RecyclerView.LayoutManager stationsLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            stationsRecyclerView.setLayoutManager(stationsLinearLayoutManager);
            stationsRecyclerView.setHasFixedSize(true);

            // The adapter reports taps back through stationSelected, because this fragment is its
            // listener.
            stationAdapter = new StationsAdapter(getContext(), this);
            stationsRecyclerView.setAdapter(stationAdapter);

        }

        // firstResume is true only for a fresh creation. onPause sets it again on every pause.
        if (savedInstanceState == null) {
            firstResume = true;
        }

        // The list is cleared only while shouldRequestLocation is true, which onCreate sets.
        resetStationList();

        // A loaded view model means a full list was fetched before, for example before the user
        // opened another screen. Those stations are copied back and shown through the search task
        // with the "back" operation, and no location request is made. Otherwise the next
        // connection callback requests the location.
        if (stationsViewModel.isLoaded() && stationsViewModel.getStations() != null) {
            stationList.clear();
            stationList.addAll(stationsViewModel.getStations());
            loadStations("back");
            MainActivity.shouldRequestLocation = false;
        } else {
            MainActivity.shouldRequestLocation = true;
        }

        // The banner shows only while both the has_news_flag preference and
        // MainActivity.shouldShowNewsBanner are true. The observer is tied to the view lifecycle,
        // so it stops when the view is destroyed.
        stationsViewModel.getNewsEvent().observe(getViewLifecycleOwner(), show -> {
            if (Preferences.getBoolean(getContext(), "has_news_flag") && MainActivity.shouldShowNewsBanner) {
                showNewsBanner();
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
        // The fused client is obtained here for the distance check only. Location updates use the
        // GoogleApiClient built below.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        if (hostActivity != null) {
            // The client is built with the application context, and this fragment is registered
            // for both success and failure of the connection. The connection itself starts later
            // in resetStationList, called from onCreateView.
            GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(hostActivity.getApplicationContext());

            googleApiClientBuilder.addConnectionCallbacks(this);
            googleApiClientBuilder.addOnConnectionFailedListener(this);
            googleApiClientBuilder.addApi(LocationServices.API);

            googleApiClient = googleApiClientBuilder.build();
            // Both view models are scoped to the activity, so their stations and selection outlive
            // this fragment's view and are shared with other fragments of the activity.
            mapViewModel = new ViewModelProvider(hostActivity).get(MapViewModel.class);
            stationsViewModel = new ViewModelProvider(hostActivity).get(StationsViewModel.class);
            stationsRequestHandler = new StationsRequest(this, hostActivity);
        }

        stationList = new ArrayList<>();
        // Each creation starts with a location request due and lets the denied toast appear again.
        MainActivity.shouldRequestLocation = true;

        locationDeniedShown = false;
    }

    /*
    * onRequestPermissionsResult
    *
    * Invoked when the user answers the location permission request with allow or deny.
    * */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 131 is the request code passed in requestLocationPermission, and answers with other
        // codes are ignored. shouldRequestLocation is cleared first, and requestLocationUpdates
        // sets it back to true when it actually starts updates.
        if (requestCode == 131) {
            MainActivity.shouldRequestLocation = false;

            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            } else {
                // The toast appears at most once until locationDeniedShown is reset in onCreate.
                if (!locationDeniedShown) {
                    Toast.makeText(getContext(), getResources().getString(R.string.location_denied_title),
                            Toast.LENGTH_LONG).show();
                    locationDeniedShown = true;
                }

                // Without the permission, the full station list is fetched instead of nearby
                // stations.
                fetchStations();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // On the first failure since creation or a pause, while visible, locationRequested is
        // cleared before the settings checks. Once internet, GPS and the permission are in place,
        // requestLocationUpdates then shows the location-failed dialog, and its OK fetches all
        // stations. When no request was due, the flag is set again so the next callback does
        // request.
        if (MainActivity.shouldRequestLocation) {
            if (firstResume && isVisible()) {
                locationRequested = false;
                this.checkLocationSettings();
                firstResume = false;
            }
        } else {
            MainActivity.shouldRequestLocation = true;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Requests the location when one is due and either the fragment is visible on its first
        // connection since creation or a pause, or nothing is listed yet. Setting
        // locationRequested first is what lets requestLocationUpdates register for updates.
        // Clearing firstResume keeps a later reconnect from repeating the request unless the list
        // is still empty.
        if (MainActivity.shouldRequestLocation) {
            if ((firstResume && isVisible()) || stationList.isEmpty()) {
                locationRequested = true;
                this.checkLocationSettings();
                firstResume = false;
            }
        } else {
            // A skipped request sets the flag again, so the following connection callback does
            // request.
            MainActivity.shouldRequestLocation = true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

        // Reconnects only on the first suspension after creation or a pause while visible.
        // locationRequested is cleared meanwhile, so updates are not registered until onConnected
        // sets it again.
        if (firstResume && isVisible()) {
            locationRequested = false;
            googleApiClient.connect();
            firstResume = false;
        }
    }

    /*
    * checkLocationSettings
    *
    *  This method makes the necessary checks to make sure that the
    *  internet connection and the location services are currently on.
    * */

    private void checkLocationSettings() {
        // Order matters here. Without internet only the no-internet dialog appears, and the GPS
        // and permission checks wait until the user retries from that dialog.
        if (hostActivity != null) {
            if (!NetworkUtils.isConnected(hostActivity)) {
                this.showNoInternetDialog();
            } else {
                this.checkGpsEnabled();
            }
        }
    }

    /*
    * requestLocationUpdates
    *
    * Requests high accuracy location updates. Without the location permission the full list
    * of stations is fetched instead.
    * */

    private void requestLocationUpdates() {

        // Runtime permissions exist from API level M on. Below it this check is skipped and the
        // install-time grant applies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (hostActivity != null && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.fetchStations();
                return;
            }
        }

        // Keeps the location request marked as due while updates are being registered, because
        // onCreateView and onRequestPermissionsResult may have cleared it.
        MainActivity.shouldRequestLocation = true;
        LocationRequest locationRequestHighAccuracy = LocationRequest.create();

        // High accuracy, with updates every 3000 ms and none faster than every 1000 ms.
        // onLocationChanged stops them after the first accurate reading or after too many updates.
        int LOCATION_REQUEST_PRIORITY_CRITERIA = LocationRequest.PRIORITY_HIGH_ACCURACY;
        int LOCATION_REQUEST_INTERVAL = 3000;
        int LOCATION_REQUEST_FASTEST_INTERVAL = 1000;

        locationRequestHighAccuracy.setPriority(LOCATION_REQUEST_PRIORITY_CRITERIA);
        locationRequestHighAccuracy.setInterval(LOCATION_REQUEST_INTERVAL);
        locationRequestHighAccuracy.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);

        // Updates are requested only after onConnected set locationRequested and while the client is
        // connected. Otherwise the failure dialog leads to the full station list.
        if (locationRequested && googleApiClient.isConnected()) {
            // The result callback reports whether the registration succeeded, not a location. On
            // failure the listener is removed and the dialog lets the user fall back to all
            // stations. On success the pull-to-refresh spinner gives way to the activity's loading
            // indicator.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequestHighAccuracy, this).setResultCallback(
                    status -> {
                        if (!status.isSuccess()) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

                            if (hostActivity != null && isAdded()) {
                                locationFailedDialog = Dialogs.create(
                                        hostActivity,
                                        hostActivity.getResources().getString(R.string.location_failed_title),
                                        hostActivity.getResources().getString(R.string.location_failed_body),
                                        hostActivity.getResources().getString(R.string.ok_text), v -> {
                                            locationFailedDialog.dismiss();
                                            fetchStations();
                                        }, null, null);
                                locationFailedDialog.show();
                                openDialogs.add(locationFailedDialog);
                            }
                        } else {

                            this.stopRefreshing();

                            if (hostActivity != null) {
                                ((LoadingHost) hostActivity).showLoading();
                            }
                        }
                    }
            );
        }
        else {
            // Reached when locationRequested is false or the client is not connected, for example
            // after onConnectionFailed or onConnectionSuspended cleared the flag.
            if (hostActivity != null && isAdded()) {
                locationFailedDialog = Dialogs.create(
                        hostActivity,
                        hostActivity.getResources().getString(R.string.location_failed_title),
                        hostActivity.getResources().getString(R.string.location_failed_body),
                        hostActivity.getResources().getString(R.string.ok_text), v -> {
                            locationFailedDialog.dismiss();
                            fetchStations();
                        }, null, null);
                locationFailedDialog.show();
                openDialogs.add(locationFailedDialog);
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        try {
            double latitude;
            double longitude;

            // Both limits come from integer resources; reading them needs the fragment to be
            // attached.
            int LOCATION_ACCURACY_THRESHOLD = getResources().getInteger(R.integer.location_accuracy);
            int MAX_LOCATION_UPDATES = getResources().getInteger(R.integer.max_location_updates);

            // A reading counts only if it reports an accuracy radius, in meters, at or below the
            // threshold. On such a reading, updates stop and the coordinates are stored as
            // strings, which hasActiveFilters checks for the user-location search. Stations near
            // the reading are then loaded.
            if (location.hasAccuracy() && location.getAccuracy() <= LOCATION_ACCURACY_THRESHOLD) {
                locationUpdateCount = 0;
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                Preferences.putString(getContext(), "user_latitude", String.valueOf(location.getLatitude()));
                Preferences.putString(getContext(), "user_longitude", String.valueOf(location.getLongitude()));
                Preferences.putBoolean(getContext(), "user_coordinates_saved", true);

                latitude = location.getLatitude();
                longitude = location.getLongitude();
                loadNearbyStations(latitude, longitude);
            }

            // The counter also advances after an accepted reading, which reset it to zero, so it
            // then holds one. Example: with max_location_updates at 5, the sixth update in a row
            // without an accepted reading makes the count 6. That stops updates and shows the
            // no-signal dialog, whose OK fetches all stations.
            locationUpdateCount++;

            if (locationUpdateCount > MAX_LOCATION_UPDATES) {
                locationUpdateCount = 0;
                // The client may have disconnected meanwhile, so removal is done only while it is
                // connected.
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                }

                if (hostActivity != null && isAdded()) {

                    noGpsSignalDialog = Dialogs.create(
                            hostActivity,
                            hostActivity.getResources().getString(R.string.no_gps_signal_title),
                            hostActivity.getResources().getString(R.string.no_gps_signal_body),
                            hostActivity.getResources().getString(R.string.ok_text), v -> {
                                noGpsSignalDialog.dismiss();
                                fetchStations();
                            }, null, null);

                    noGpsSignalDialog.show();
                    openDialogs.add(noGpsSignalDialog);
                }
            }

        } catch (Exception ex) {
            // Any exception, including resource lookups after the fragment has detached, is logged
            // and the update is dropped.
            ex.printStackTrace();
            Log.e("SELECT_STATION_FRAGMENT", "Error occurred onLocationChanged", ex);
        }
    }

    /*
    * loadNearbyStations
    *
    * The stations saved in the preferences are used if any of them is near the user's
    * coordinates. Otherwise the saved stations are cleared and the nearby stations are
    * requested from the API with the user's coordinates.
    * */

    private void loadNearbyStations(double latitude, double longitude) {
        this.stopRefreshing();

        // Stations saved by confirmNearbyStations for an earlier single-station match are reused
        // when at least one of them lies near the new coordinates. They are appended to
        // stationList as it stands, and no network request is made.
        ArrayList<Station> nearbyStations = Preferences.getSavedStations(getContext());
        boolean showMarkers = false;

        if (nearbyStations != null && nearbyStations.size() > 0) {
            if (LocationUtils.getStationsNearby(latitude, longitude, nearbyStations).size() > 0) {
                stationList.addAll(nearbyStations);
                showMarkers = true;

                loadStations("continue");
            } else {
                // Saved stations that are no longer near are cleared, so the next reading does not
                // check them again.
                Preferences.clearStations(getContext());
            }
        }

        if (!showMarkers) {
            if (hostActivity != null) {
                ((LoadingHost) hostActivity).showLoading();
                // The handler may have been cleared by onDestroy, so it is recreated before use.
                if(stationsRequestHandler ==null){
                    stationsRequestHandler=new StationsRequest(this,hostActivity);
                }
                stationsRequestHandler.fetchNearbyStations(latitude, longitude);
                // onResume reads this to reload after ten minutes.
                Preferences.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());
            }
        }
    }

    /*
    * fetchStations
    *
    * This method calls the requestHandler to request the full list of stations from the API.
    * */

    private void fetchStations() {
        this.stopRefreshing();
        if (hostActivity != null) {
            ((LoadingHost) hostActivity).showLoading();
            // Both handlers are recreated if onDestroy released them; only the stations handler is
            // used for the fetch.
            if(stationsRequestHandler ==null){
                stationsRequestHandler=new StationsRequest(this,hostActivity);
            }
            if(fuelCardRequestHandler==null){
                fuelCardRequestHandler=new FuelCardsRequest(this,hostActivity);
            }
            stationsRequestHandler.fetchStations();

            // Records the fetch time so that onResume can tell when the list is older than ten
            // minutes.
            Preferences.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Clears the query, collapses the search field and empties the list, adapter and view model
     * before restarting the checks that lead to a new location request. The window is also set to
     * ignore touch input while this runs.
     */
    private void resetSearchAndReload() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
        stationList.clear();
        stationAdapter.setStations(null, true);
        stationsViewModel.setDisplayedStations(null);
        checkLocationSettings();
        if (hostActivity != null) {
            hostActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /*
    *  loadStations
    *
    * This method shows the stations directly, or filters them with the search task when
    * filters are active or the stations were already loaded.
    * */

    private void loadStations(String operation) {
        // The list is shown directly only when no filter is active and no full list has been
        // loaded yet, and a nearby result then also asks for confirmation. Otherwise
        // StationSearchTask filters the list in the background and answers through
        // displayStationInformation, which hides the loading indicator. Example: after
        // onStationsReceived marks the view model loaded, later calls go through the task even
        // without filters.
        if (!hasActiveFilters() && !stationsViewModel.isLoaded()) {
            stationAdapter.setStations(stationList, true);
            stationsViewModel.setDisplayedStations(stationList);
            if (operation.equals("stations_found_in_area")) {
                confirmNearbyStations(stationList);
            }

            if (hostActivity != null) {
                ((LoadingHost) hostActivity).hideLoading();
            }
            ViewUtils.setVisible(true, searchContainer);
        } else {
            // "back" restores a list the user already saw, so no loading indicator is shown for
            // it.
            if (!operation.equals("back")) {
                if (hostActivity != null) {
                    ((LoadingHost) hostActivity).showLoading();
                }
            }

            StationSearchTask task = new StationSearchTask(this, getContext());
            task.setStations(stationList);
            task.setOperation(operation);
            task.execute();
        }
    }

    /*
    * showNoInternetDialog
    *
    * Shown when there is no connection to the Internet. The user can open the settings,
    * or cancel and reload once the connection is back.
    * */

    private void showNoInternetDialog() {

        // Opens the general settings screen, where the user can turn on a network connection.
        final Intent gpsOptionsIntent = new Intent(Settings.ACTION_SETTINGS);

        if (hostActivity != null && isAdded()) {
            noInternetDialog = Dialogs.create(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.no_internet_connection_title),
                    hostActivity.getResources().getString(R.string.no_internet_connection_alert_message),
                    hostActivity.getResources().getString(R.string.settings_text), v -> {
                        noInternetDialog.dismiss();
                        hostActivity.startActivity(gpsOptionsIntent);
                    },
                    getResources().getString(R.string.cancel_text), view -> {
                        noInternetDialog.dismiss();

                        // Cancel checks the connection again. If it has come back, the whole
                        // reload runs; otherwise the spinner and loading indicator stop and the
                        // list stays as it is.
                        if (NetworkUtils.isConnected(hostActivity)) {
                            resetSearchAndReload();
                        } else {
                            this.stopRefreshing();

                            if (hostActivity != null) {
                                ((LoadingHost) hostActivity).hideLoading();
                            }
                        }
                    });

            noInternetDialog.show();
            openDialogs.add(noInternetDialog);
        }
    }


    /*
    *
    *  checkGpsEnabled
    *
    * This method checks the status of the GPS provider through the Location Manager. If it is
    * disabled, a dialog proposes the user to open the corresponding settings screen.
    * */

    private void checkGpsEnabled() {
        // Only the GPS provider is checked. With GPS off, the user can open the location settings
        // or cancel and get the full list. When locationManager is null, neither branch runs and
        // the flow stops here.
        LocationManager locationManager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);
        String gpsProviderSetting = Settings.Secure.getString(hostActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(locationManager!=null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            final Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            if (hostActivity != null && isAdded()) {
                noGpsDialog = Dialogs.create(
                        hostActivity,
                        hostActivity.getResources().getString(R.string.no_gps_connection_title),
                        hostActivity.getResources().getString(R.string.no_GPS_connection_alert_message),
                        hostActivity.getResources().getString(R.string.settings_text), v -> {
                            noGpsDialog.dismiss();
                            hostActivity.startActivity(gpsOptionsIntent);
                        },
                        getResources().getString(R.string.cancel_text), view -> {
                            noGpsDialog.dismiss();
                            fetchStations();
                        });

                noGpsDialog.show();
                openDialogs.add(noGpsDialog);
            }
        }else if(locationManager !=null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // With GPS on, the flow moves to the permission step, which either asks the user or
            // starts updates.
            this.requestLocationPermission();
        }
    }

    /*
    * requestLocationPermission
    *
    * This method requests the location permission from the user, or requests the location
    * updates directly when it is already granted.
    * */

    private void requestLocationPermission() {
        if (hostActivity != null) {
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult with the same code, 131.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 131);
            } else {

                this.requestLocationUpdates();
            }
        }
    }

    private void stopRefreshing() {
        // Does nothing before the view exists, since refreshLayout is null then, and touches the
        // indicator only while it spins.
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    // Clears the shown stations when a location request is due, then connects the client.
    private void resetStationList() {
        // Clears the list only when a location request is due. The client is connected in both
        // cases, and its callbacks decide whether a request follows.
        if (MainActivity.shouldRequestLocation) {
            stationList.clear();
            stationAdapter.setStations(null, true);
            stationsViewModel.setDisplayedStations(null);
        }
        googleApiClient.connect();
    }

    // Stations flagged as favorite come first, the rest is ordered by name and then by id.
    private void sortStations() {
        // StationListHelper prepares the list before sorting and receives it again afterwards.
        // Example: a favorite named B sorts before a non-favorite named A, because
        // Boolean.compare(false, true) is negative. Two non-favorites with the same name are
        // ordered by their ids' compareTo.
        if (stationList != null && !stationList.isEmpty()) {
            StationListHelper.prepare(stationList);
            Collections.sort(stationList, (first, second) -> {
                if (first.isFavorite() == second.isFavorite()) {
                    if (first.getName().equals(second.getName())) {
                        return first.getId().compareTo(second.getId());
                    }
                    return first.getName().compareTo(second.getName());
                }
                return Boolean.compare(second.isFavorite(), first.isFavorite());
            });
            StationListHelper.update(getContext(), stationList);
        }
    }

    private boolean hasActiveFilters() {
        boolean activeFilters = false;

        // Any of four conditions marks filters as active: a user-location search with stored
        // coordinates, a chosen fuel type other than no_selection, charging stations turned off,
        // or pace stations turned off. A user-location search without stored coordinates is
        // switched to all_stations_search as a side effect. Example: with no fuel type stored and
        // both toggles true, the result is false unless the user-location search applies.
        String searchMethod = Preferences.getString(getContext(), "filter_search_method");

        if ("user_loc_stations_search".equals(searchMethod)) {
            if (!TextUtils.isEmpty(Preferences.getString(getContext(), "user_latitude"))
                    && !TextUtils.isEmpty(Preferences.getString(getContext(), "user_longitude"))) {
                activeFilters = true;
            } else {
                Preferences.putString(getContext(), "filter_search_method", "all_stations_search");
            }
        }

        if (!Preferences.getString(getContext(), "fuel_type_search_value").isEmpty() &&
                !Preferences.getString(getContext(), "fuel_type_search_value").equals("no_selection")) {
            activeFilters = true;
        }

        if (!Preferences.getBoolean(getContext(), "charging_stations_active")) {
            activeFilters = true;
        }

        if (!Preferences.getBoolean(getContext(), "pace_stations")) {
            activeFilters = true;
        }

        return activeFilters;
    }

    /*
    * stationSelected
    *
    * This method initiates the sequence of actions that is needed to
    * successfully select the station.
    * */

    @Override
    public void stationSelected(Station selectedStation) {
        // There are two paths. Outdoor stations, and any station when another payment type is
        // used, open the next screen directly. Indoor stations paid otherwise are reserved first
        // and continue in onStationReserved or onReservationFailed.
        if (hostActivity != null) {
            String paymentSource = Preferences.getString(getContext(), "payment_type_value");
            if (selectedStation.getEnvironment().equals("Outdoor") || paymentSource.equals(PaymentTypes.PaymentType.OTHER_PAYMENT.name())) {

                Bundle bundle = new Bundle();

                bundle.putSerializable("selected_station", selectedStation);

                Preferences.putBoolean(getContext(), "display_cards_popup", true);

                if (selectedStation.getStationType().equals("PaceStation")) {
                    Fragment paceStationFragment = new PaceStationFragment();
                    paceStationFragment.setArguments(bundle);
                    ((FragmentHost) hostActivity).showFragment(paceStationFragment, "PACE_STATION_FRAGMENT");

                } else {

                    boolean isCarElectronicWallet = Preferences.getBoolean(getContext(), "is_car_e_wallet_user");
                    boolean isDistanceCheckEnabled = Preferences.getBoolean(getContext(), "is_distance_check_on");

                    // An eWalletId other than the text "null" sends a matching request for
                    // e-wallet users, and the answer comes back through displayPPOI.
                    if (isCarElectronicWallet && !selectedStation.getEWalletId().equals("null")) {
                        stationsRequestHandler.requestPpoiMatch(selectedStation);
                        ((LoadingHost) hostActivity).showLoading();
                    } else if (isDistanceCheckEnabled) {

                        Log.d("DISTANCE FLOW", "onClick: DISTANCE FLOW ON");

                        // The allowed distance comes from the reserve_station_distance preference
                        // and is checked by LocationUtils.isWithinDistance against the last known
                        // location. A null last location ends the check without any dialog.
                        final int MAX_DISTANCE_RANGE = Preferences.getInt(getContext(), "reserve_station_distance");
                        if (LocationUtils.isLocationEnabled(getContext())) {
                            Log.d("DISTANCE FLOW", "onClick: LOCATION ENABLED");
                            // The listener is bound to the activity, so it is dropped if the
                            // activity stops before the location arrives.
                            fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        if (LocationUtils.isWithinDistance(location.getLatitude(), location.getLongitude(), selectedStation, MAX_DISTANCE_RANGE)) {
                                            Log.d("DISTANCE FLOW", "onClick: IN RANGE");
                                            Fragment destFragment = new SelectPumpFragment();
                                            destFragment.setArguments(bundle);
                                            ((FragmentHost) hostActivity).showFragment(destFragment, "SELECT_PUMP_FRAGMENT");
                                        } else {
                                            Log.d("DISTANCE FLOW", "onClick: OUT OF RANGE");
                                            outOfRangeDialog = Dialogs.create(
                                                    hostActivity,
                                                    getString(R.string.out_of_range_dialog_title),
                                                    getString(R.string.out_of_range_dialog_body),
                                                    getString(R.string.bottom_sheet_navigate_button_text), v -> {
                                                        outOfRangeDialog.dismiss();
                                                        navigateToStation(selectedStation);
                                                    },
                                                    getResources().getString(R.string.ok_text), view -> outOfRangeDialog.dismiss());
                                            outOfRangeDialog.show();
                                            openDialogs.add(outOfRangeDialog);
                                        }
                                    }
                                }
                            });
                        } else {
                            Log.d("DISTANCE FLOW", "onClick: LOCATION DISABLED");
                            gpsDisabledDialog = Dialogs.create(
                                    hostActivity,
                                    getString(R.string.no_gps_connection_title),
                                    getString(R.string.enable_gps_dialog_body),
                                    getString(R.string.ok_text), v -> {
                                        gpsDisabledDialog.dismiss();
                                        final Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(gpsOptionsIntent);
                                    },
                                    getResources().getString(R.string.cancel_label), view -> gpsDisabledDialog.dismiss());
                            gpsDisabledDialog.show();
                            openDialogs.add(gpsDisabledDialog);

                        }
                    } else {
                        Fragment destFragment = new SelectPumpFragment();
                        destFragment.setArguments(bundle);
                        ((FragmentHost) hostActivity).showFragment(destFragment, "SELECT_PUMP_FRAGMENT");
                    }
                }

                // The working list becomes a copy of what the adapter holds, and the map view
                // model records the selection for other screens.
                if (stationAdapter != null && stationAdapter.getStations() != null) {
                    stationList = new ArrayList<>(stationAdapter.getStations());
                }

                mapViewModel.setSelectedStation(selectedStation);

            } else {

                // Example: a tap at 10,000 ms elapsed is accepted. A second tap at 10,400 ms gives
                // 400 < 1000 and returns without updating the stamp, so a third tap at 11,050 ms
                // is accepted.
                long SystemClockTime = SystemClock.elapsedRealtime();

                if (SystemClockTime - lastStationClickTime < 1000) {
                    return;
                }
                lastStationClickTime = SystemClock.elapsedRealtime();

                if (hostActivity != null) {
                    ((LoadingHost) hostActivity).showLoading();
                }

                String selectedStationProperties = new Gson().toJson(selectedStation);
                // Stored so that onResume can rebuild the station if the reservation completes while the
                // fragment is paused.
                Preferences.putString(getContext(), "selected_station", selectedStationProperties);

                if(paymentRequestHandler ==null){
                    paymentRequestHandler=new ReservationRequest(this,hostActivity);
                }
                // The reply comes back to this fragment through onStationReserved or
                // onReservationFailed.
                paymentRequestHandler.reserve(selectedStation);

                // The pending flag keeps open dialogs from being dismissed in onPause. It also blocks
                // the stale-list reload in onResume until the reservation answers.
                stationSelectionPending = true;
                // Cleared until the reservation succeeds, so onResume cannot open a QR code for an
                // earlier reservation.
                stationSelectionFromResume = false;
            }
        }
    }

    @Override
    public void onNearbyStationsReceived(ArrayList<Station> nearbyStations) {
        // The reply is read through its first element, so a non-null list needs at least one
        // entry. A real first station shows the list and asks for confirmation. A lone station
        // whose code is "null" means nothing is near, so saved stations are cleared and the user
        // is sent to the full list. A null list is a server error. Several entries led by a "null"
        // code show no dialog.
        if (hostActivity != null && isAdded()) {
            if (nearbyStations != null) {
                if (!nearbyStations.get(0).getCode().equals("null")) {
                    stationList.clear();
                    stationList.addAll(nearbyStations);
                    stationsViewModel.setStations(nearbyStations);
                    loadStations("stations_found_in_area");
                } else if (nearbyStations.get(0).getCode().equals("null") && nearbyStations.size() == 1) {
                    Preferences.clearStations(getContext());
                    if (hostActivity != null) {
                        noNearStationDialog = Dialogs.create(
                                hostActivity,
                                hostActivity.getResources().getString(R.string.no_near_station_title),
                                hostActivity.getResources().getString(R.string.no_near_station_body),
                                hostActivity.getResources().getString(R.string.ok_text), v -> {
                                    noNearStationDialog.dismiss();
                                    fetchStations();
                                }, null, null);

                        noNearStationDialog.show();
                        openDialogs.add(noNearStationDialog);
                    }
                }
            } else {
                Preferences.clearStations(getContext());
                if (hostActivity != null) {
                    serverErrorDialog = Dialogs.create(
                            hostActivity,
                            hostActivity.getResources().getString(R.string.server_error_title),
                            hostActivity.getResources().getString(R.string.server_error_stations_retrieving),
                            hostActivity.getResources().getString(R.string.ok_text), v -> serverErrorDialog.dismiss(),
                            null, null);

                    serverErrorDialog.show();
                    openDialogs.add(serverErrorDialog);
                }
            }
        }

        // The loading indicator and spinner stop whenever hostActivity is set, even if the
        // fragment has detached.
        if (hostActivity != null) {
            ((LoadingHost) hostActivity).hideLoading();
        }

        this.stopRefreshing();
    }

    @Override
    public void onStationsReceived(ArrayList<Station> stations) {
        // A successful full list marks the view model as loaded. From then on loadStations routes
        // through the search task, and onCreateView restores the list from the view model. The
        // loading indicator stays until displayStationInformation hides it.
        if (hostActivity != null && isAdded()) {
            stationList.clear();
            if (stations != null) {
                stationList.addAll(stations);
                stationsViewModel.setStations(stations);
                stationsViewModel.setLoaded(true);
                loadStations("continue");
            } else {
                serverErrorDialog = Dialogs.create(
                        hostActivity,
                        hostActivity.getResources().getString(R.string.server_error_title),
                        hostActivity.getResources().getString(R.string.server_error_stations_retrieving),
                        hostActivity.getResources().getString(R.string.ok_text), v -> serverErrorDialog.dismiss(),
                        null, null);

                serverErrorDialog.show();
                openDialogs.add(serverErrorDialog);

                if (hostActivity != null) {
                    ((LoadingHost) hostActivity).hideLoading();
                }
                this.stopRefreshing();
            }
        }
    }

    /*
    * confirmNearbyStations
    *
    * This method asks the user whether to use the stations nearby.
    * If a single station was found it can be confirmed directly, else cancelling calls the
    * fetchStations method which GETs the full list of the available stations.
    * */

    private void confirmNearbyStations(final ArrayList<Station> nearbyStations) {

        // Example: [header, A] has two entries with a header first, so A is the station and A's
        // text fills the message; [A] alone works the same way. Such a single match is saved to
        // preferences so that loadNearbyStations can reuse it on the next reading. Two or more
        // real stations only show an informative dialog, and an empty list shows nothing.
        if (nearbyStations.size() == 1 || (nearbyStations.size() == 2 && nearbyStations.get(0).isHeader())) {
            Preferences.saveStations(getContext(), nearbyStations);
            final Station station = (nearbyStations.size() == 1) ? nearbyStations.get(0) : nearbyStations.get(1);

            String stationTag = nearbyStations.get(0).isHeader() ? nearbyStations.get(1).toString() : nearbyStations.get(0).toString();
            String message = String.format(hostActivity.getResources().getString(R.string.location_detected_body), stationTag);

            if (hostActivity != null) {
                confirmStationDialog = Dialogs.create(
                        hostActivity,
                        hostActivity.getResources().getString(R.string.location_detected_title),
                        HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY),
                        hostActivity.getResources().getString(R.string.confirm_text), v -> {
                            confirmStationDialog.dismiss();
                            // Confirming an e-wallet station sends the matching request from here;
                            // other stations go through stationSelected as if tapped.
                            if (Preferences.getBoolean(getContext(), "is_car_e_wallet_user") && !"null".equals(station.getEWalletId())) {
                                stationsRequestHandler.requestPpoiMatch(station);
                                ((LoadingHost) hostActivity).showLoading();
                            } else {
                                stationSelected(station);
                            }
                        },
                        getResources().getString(R.string.cancel_text), view -> {
                            confirmStationDialog.dismiss();
                            // Cancelling fetches the full list and forgets the saved match.
                            fetchStations();
                            Preferences.clearStations(getContext());
                        });

                confirmStationDialog.show();
                openDialogs.add(confirmStationDialog);
            }
        } else if (nearbyStations.size() >= 2) {

            if (hostActivity == null) {
                return;
            }
            moreStationsDialog = Dialogs.create(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.location_detected_title),
                    hostActivity.getResources().getString(R.string.more_stations_located),
                    hostActivity.getResources().getString(R.string.ok_text), v -> moreStationsDialog.dismiss(),
                    getResources().getString(R.string.cancel_text), view -> {
                        moreStationsDialog.dismiss();
                        fetchStations();
                        Preferences.clearStations(getContext());
                    });

            moreStationsDialog.show();
            openDialogs.add(moreStationsDialog);
        }
    }

    private void navigateToStation(Station destStation) {
        // Builds a geo URI that centers on the station and drops a pin labelled with its own
        // coordinates. Example: 48.1 and 11.5 give geo:48.1,11.5?q=48.1,11.5 (48.1 11.5).
        LatLng destStationCoords = new LatLng(destStation.getLatitude(), destStation.getLongitude());

        String stationLabel = "";
        String mapsUriString = "";
        try {
            stationLabel = destStationCoords.latitude + " " + destStationCoords.longitude;
            mapsUriString = "geo:" + destStationCoords.latitude + "," + destStationCoords.longitude +
                    "?q=" + destStationCoords.latitude + "," + destStationCoords.longitude + " (" + stationLabel + ")";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUriString));
            // The first attempt starts the map in a new task. If no activity handles it, the same
            // URI is tried without the flag, and failing that a toast is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUriString));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
    * displayStationInformation
    *
    * This method displays the stations returned by the search task
    * in the RecyclerView.
    * */

    @Override
    public void displayStationInformation(final ArrayList<Station> typedStations, String operation) {
        // The shown stations go to the view model as well as the adapter, so the same list can be
        // restored after a return. The nearby confirmation runs only for results that are not
        // empty.
        stationAdapter.setStations(typedStations, true);
        stationsViewModel.setDisplayedStations(typedStations);

        if (typedStations.size() > 0) {
            if (operation.equals("stations_found_in_area")) {
                confirmNearbyStations(typedStations);
            }

            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }

            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }

            ViewUtils.setVisible(true, searchContainer);

        } else {
            // An empty result shows the filter message and hides the search field.
            String message = hostActivity.getResources().getString(R.string.no_stations_by_filter);

            if (noStationsText != null) {
                noStationsText.setText(message);
                noStationsText.setVisibility(View.VISIBLE);
            }

            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }

            ViewUtils.setVisible(false, searchContainer);
        }

        // Reapplies the query read in onResume, so a typed search survives reloads.
        stationAdapter.filter(lastQuery);

        if (hostActivity != null) {
            ((LoadingHost) hostActivity).hideLoading();
        }

        Preferences.getBoolean(getContext(), "multiple_cards");

        // unless another payment type is used, fetch fleet card information
        if (!isOtherPayment) {
            this.fetchFleetCards();
        }
    }

    /*
    * fetchFleetCards
    *
    * This method initiates a request to fetch information associated to the
    * user's fleet cards if any is available.
    * */

    private void fetchFleetCards() {
        // The reply arrives in onFleetCardsReceived, which hides the loading indicator shown here.
        if (hostActivity != null) {
            ((LoadingHost) hostActivity).showLoading();
        }
        CardsRequests.fetchFleetCards(getContext(), this);
    }

    /*
    * updateSelectedStation
    *
    * This method passes the current selected station to the map view model
    * to keep track of the selected station.
    *
    * */

    private void updateSelectedStation() {
        // Takes the first real station of the filtered list and skips a leading header. Example:
        // [header, A, B] selects A, and an empty list clears the selection.
        List<Station> stations = stationAdapter.getFilteredStations();

        if (stations != null && !stations.isEmpty()) {
            Station selectedStation = stations.get((stations.get(0).isHeader()) ? 1 : 0);
            mapViewModel.setSelectedStation(selectedStation);
        } else {
            mapViewModel.setSelectedStation(null);
        }
    }

    /*
    * noStationsFound
    * @param inputQuery
    *
    * Updates the textView that informs the user that no stations match the
    * current filter query.
    * */

    @Override
    public void noStationsFound(boolean filteredResults, String inputQuery) {
        if (filteredResults) {
            // Uses the same three-character threshold as the query handler onQueryTextChange. Shorter queries show
            // the list unfiltered.
            if (hostActivity != null && inputQuery != null && !inputQuery.equals("") && inputQuery.length() >= 3) {
                String message = String.format(hostActivity.getResources().getString(R.string.no_stations_found_through_filtering_text), inputQuery);

                if (noStationsText != null) {
                    noStationsText.setText(message);
                    noStationsText.setVisibility(View.VISIBLE);
                }

                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                if (noStationsText != null) {
                    noStationsText.setVisibility(View.INVISIBLE);
                }

                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }

            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }

        // Runs after every filter result, so the map follows the first visible station.
        updateSelectedStation();
    }

    @Override
    public void onAliasInsertResult(StatusResponse request, RequestDetails senderParams) {
        // On success the cards are fetched again, so the reply passes through onFleetCardsReceived
        // once more. On failure an error dialog is shown; it is not added to openDialogs, so
        // onPause leaves it open. default_fleet_card_set is set in both cases.
        if (hostActivity != null) {
            ((LoadingHost) hostActivity).hideLoading();
        }
        if (request != null && Objects.equals(request.getStatus(), "success")) {
            if (Objects.equals(request.getStatus(), "success")) {
                fetchFleetCards();
            }
        }

        else {
            if (hostActivity != null && isAdded()) {
                aliasErrorDialog = Dialogs.create(
                        hostActivity,
                        getResources().getString(R.string.fail_alias_assert_insert_header),
                        getResources().getString(R.string.fail_alias_assert_insert_body),
                        hostActivity.getResources().getString(R.string.ok_text), v -> aliasErrorDialog.dismiss(),
                        null, null);

                aliasErrorDialog.show();
            }
        }

        Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
    }

    /*
    * showQrCode
    *
    * This method opens the QrCodeFragment for the reserved station, passing the
    * transaction match code.
    *
    * */

    private void showQrCode(Station selectedStation) {
        // The QR screen replaces the content container and goes on the back stack, so Back returns
        // here and onCreateView restores the list from the view model. The environment is fixed to
        // indoor because only reserved stations reach this method.
        Bundle bundle = new Bundle();
        bundle.putString("environment_in_use", "indoor");
        bundle.putString("transaction_match_code", transactionMatchCode);
        bundle.putSerializable("selected_station", selectedStation);

        Fragment destFragment = new QrCodeFragment();
        destFragment.setArguments(bundle);
        ((LoadingHost) hostActivity).hideLoading();

        if (hostActivity != null) {
            FragmentTransaction transaction = hostActivity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
            transaction.replace(R.id.content, destFragment, "QRCODE_FRAGMENT");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onFleetCardsReceived(FleetCardsResponse callerMessage, RequestDetails senderRequest) {
        if (hostActivity != null) {
            ((LoadingHost) hostActivity).hideLoading();
        }
        // There are three outcomes. A default card stores its PIN and mileage flags. Without a
        // default, two or more cards open CardsFragment so the user can choose one, and a single
        // card gets an alias inserted through startCardPayment. An empty card list does nothing.
        // Example: cards [X, Y] with no default open CardsFragment and select navigation item 3.
        if (callerMessage != null) {
            defaultCardFound = false;
            for (FleetCard card : callerMessage.getCards()) {
                if (card.isDefault()) {
                    defaultCardFound = true;

                    Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
                    // ignore_pin_flag is the inverse of isPinRequired, so a card that needs a PIN
                    // stores false.
                    boolean ignorePinFlag = !(card.isPinRequired());
                    boolean requestFuelingMileage = card.isMileageRequired();

                    Preferences.putBoolean(getContext(), "ignore_pin_flag", ignorePinFlag);
                    Preferences.putBoolean(getContext(), "request_mileage", requestFuelingMileage);

                    break;
                }
            }

            if (!defaultCardFound) {

                if (callerMessage.getCards().size() >= 2) {
                    Preferences.putBoolean(getContext(), "default_fleet_card_set", false);

                    Fragment fleetCardsFragment = new CardsFragment();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("set_default_fleet_card", true);
                    bundle.putBoolean("enable_back_button", true);
                    bundle.putString("fragment_name", "SELECT_STATION_FRAGMENT");

                    fleetCardsFragment.setArguments(bundle);

                    ((FragmentHost) hostActivity).showFragment(fleetCardsFragment, "CARDS_FRAGMENT");
                    ((NavigationHost) hostActivity).selectNavigationItem(3, true);
                } else if (!callerMessage.getCards().isEmpty()) {
                    // The first four characters of the expiration date are parsed as the year, and
                    // characters five and six are kept as the month text, so a YYYY-MM shape is
                    // expected. A shorter or non-numeric start throws here.
                    int expirationYear = 0;
                    String expirationMonth = "";

                    FleetCard fleetCard = callerMessage.getCards().get(0);

                    if (fleetCard.getExpirationDate() != null) {
                        expirationYear = Integer.parseInt(fleetCard.getExpirationDate().substring(0, 4));
                        expirationMonth = fleetCard.getExpirationDate().substring(5, 7);
                    }

                    boolean ignorePinFlag = false;
                    boolean requestFuelingMileage = false;

                    boolean isDefaultCard = fleetCard.isDefault();

                    // For a single card that is not the default, the stored PIN and mileage flags
                    // keep their previous values.
                    if (isDefaultCard) {
                        ignorePinFlag = !(fleetCard.isPinRequired());
                        requestFuelingMileage = fleetCard.isMileageRequired();


                        Preferences.putBoolean(getContext(), "ignore_pin_flag", ignorePinFlag);
                        Preferences.putBoolean(getContext(), "request_mileage", requestFuelingMileage);
                    }

                    String currentCardNumber = fleetCard.getCardNumber();

                    // Only the id is read afterwards. startCardPayment sends it to
                    // CardsRequests.insertAlias, whose answer comes to onAliasInsertResult.
                    PaymentMethod paymentRequest = new PaymentMethod(
                            fleetCard.getId(),
                            null,
                            null,
                            "FLEETCARD",
                            fleetCard.getAlias(),
                            currentCardNumber,
                            null,
                            expirationYear, expirationMonth,
                            null,
                            null,
                            null,
                            isDefaultCard);

                    startCardPayment(paymentRequest);
                }
            }
        }
    }

    private void startCardPayment(PaymentMethod paymentRequest) {
        CardsRequests.insertAlias(getContext(), this, paymentRequest.getId());
    }

    @Override
    public void onCardUpdateResult(StatusResponse request, RequestDetails senderParams) {
    }

    /*
    * displayPPOI
    * @param station
    * @param brand
    * @param tariff
    *
    *  Opens the pump selection when brand and tariff are known for the station, otherwise
    *  shows a dialog that offers to navigate to the station.
    */

    @Override
    public void displayPPOI(final Station station, String brand, String tariff) {
        ((LoadingHost) hostActivity).hideLoading();
        // The pump screen opens only when both brand and tariff are present. If either is null,
        // the dialog offers navigation to the station instead. The loading indicator shown when
        // matching was requested is hidden first.
        if (brand != null && tariff != null) {

            Bundle bundle = new Bundle();

            bundle.putSerializable("selected_station", station);

            Fragment destFragment = new SelectPumpFragment();
            destFragment.setArguments(bundle);
            ((FragmentHost) hostActivity).showFragment(destFragment, "SELECT_PUMP_FRAGMENT");
        } else {

            ppoiDialog = Dialogs.create(
                    hostActivity,
                    getString(R.string.ppoi_matching_dialog_title),
                    getString(R.string.ppoi_matching_dialog_text),
                    getString(R.string.bottom_sheet_navigate_button_text), v -> {
                        ppoiDialog.dismiss();
                        navigateToStation(station);
                    },
                    getResources().getString(R.string.ok_text), view -> ppoiDialog.dismiss()
            );

            ppoiDialog.show();
            openDialogs.add(ppoiDialog);
        }
    }

    @Override
    public void onStationReserved(Station station, String matchCode, boolean isIndoor) {
        if (hostActivity != null) {
            // The match code is stored before the pause check, so showQrCode can pass it whether
            // the QR screen opens now or later from onResume.
            transactionMatchCode = matchCode;
            stationSelectionFromResume = true;
            // While paused, stationSelectionPending stays true and stationSelectionFromResume is
            // set, so onResume opens the QR code later.
            if (!isPaused) {
                showQrCode(station);
                stationSelectionPending = false;
            }
        }
    }

    @Override
    public void onCardDeleteResult(StatusResponse request, RequestDetails senderParams) {
    }

    @Override
    public void onCardDetailsReceived(CardDetails callerMessage, RequestDetails senderRequest) {
    }

    @Override
    public void onRequestFailed(RequestDetails senderRequest) {
    }

    /*
    * onReservationFailed
    *
    *  Shows why the station could not be reserved.
    */

    @Override
    public void onReservationFailed(String transactionMatchCode, Boolean isIndoor) {
        // Both flags are cleared, so onResume neither opens a QR code nor keeps blocking the
        // ten-minute reload. The parameter shadows the field of the same name and carries the
        // failure text.
        stationSelectionPending = false;
        stationSelectionFromResume = false;

        if (hostActivity != null & isAdded()) {
            String error = transactionMatchCode;

            // Only text that ErrorCodes.isErrorCode accepts is parsed as an integer and replaced
            // by its message; any other text is shown as is.
            if (ErrorCodes.isErrorCode(error)) {
                error = ErrorCodes.getMessage(Integer.parseInt(error), getContext());
            }
            String title = getResources().getString(R.string.fail_to_reserve_station);

            if (hostActivity != null) {
                reserveFailedDialog = Dialogs.create(
                        hostActivity,
                        title,
                        error,
                        hostActivity.getResources().getString(R.string.ok_text), v -> reserveFailedDialog.dismiss(),
                        null, null);

                reserveFailedDialog.show();
            }
        }

        if (hostActivity != null) {
            ((LoadingHost) hostActivity).hideLoading();
        }
    }

    @Override
    public boolean isActive() {
        // Both checks report isAdded, so they always agree.
        return this.isAdded();
    }

    @Override
    public boolean isAttached() {
        return this.isAdded();
    }

    /*
    * onPause
    *
    * Unless a station selection is pending, the open dialogs are dismissed and
    * the refresh indicator is stopped.
    * */

    @Override
    public void onPause() {
        // firstResume is set on every pause, so the first connection callback after resuming may
        // request the location again. With a selection pending, dialogs stay open and the spinner
        // keeps its state.
        super.onPause();
        hideKeyboard();
        isPaused = true;
        firstResume = true;

        if (!stationSelectionPending) {

            // isDestroyed keeps dialogs of an activity that is already gone from being dismissed.
            if (hostActivity != null && !hostActivity.isDestroyed()) {
                for (AlertDialog dialog : openDialogs) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            this.stopRefreshing();
        }
    }

    /*
    * onResume
    *
    * Reloads the stations when the last update is older than ten minutes, and shows the
    * QR code of a station that was reserved while the fragment was paused.
    *
    * */

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        hideKeyboard();
        // Example: with the last update at time T, a resume after T + 600,000 ms passes the check,
        // since 600,000 ms is ten minutes. The reload starts here only if the client is still
        // connected; otherwise shouldRequestLocation lets the next onConnected request it. A
        // pending selection blocks the reload.
        if (locationRequested && !stationSelectionPending && (Calendar.getInstance().getTimeInMillis() - Preferences.getLong(getContext(), "last_stations_update") > 600000) ) {
            MainActivity.shouldRequestLocation = true;

            if (googleApiClient.isConnected()) {
                resetSearchAndReload();
            }
        }

        // Returning from the filter screen reloads the list only when that screen asked for it,
        // and the QR check is skipped in that case.
        if (StationFilterFragment.wasShown) {
            if (StationFilterFragment.reloadRequested) {
                this.loadStations("continue");
                StationFilterFragment.reloadRequested = false;
            }
            StationFilterFragment.wasShown = false;
        } else {
            if (stationSelectionPending && stationSelectionFromResume) {
                // The station is rebuilt from the JSON stored in stationSelected. isPaused was
                // cleared above, so the inner check passes whenever this point is reached.
                Station selectedStation = new Gson().fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
                if (!isPaused) {
                    showQrCode(selectedStation);
                    stationSelectionPending = false;
                    stationSelectionFromResume = false;
                }
            }
        }

        // Captured after any reload started above, so a result arriving later filters with this
        // query.
        lastQuery = searchView.getQuery().toString();
    }

    // Stops the location updates and disconnects the client.
    @Override
    public void onDestroyView() {
        // The client is disconnected together with the view. onCreateView reconnects it through
        // resetStationList when the view is rebuilt.
        super.onDestroyView();
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    private void hideKeyboard() {
        if (hostActivity != null) {
            // Hides the soft keyboard from whichever view holds focus; nothing happens when no
            // view is focused.
            View view = hostActivity.getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String inputQuery) {
        // Submitting filters with the full query, whatever its length.
        stationAdapter.filter(inputQuery);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String inputQuery) {
        // Typing filters only from three characters on, and shorter input shows the whole list.
        // Example: "Ar" clears the filter and "Ara" applies it. Nothing happens while stationList
        // is empty.
        if (stationList.size() > 0) {
            if (inputQuery.length() >= 3) {
                stationAdapter.filter(inputQuery);
            } else {
                stationAdapter.filter("");
            }
        }

        return false;
    }

    @Override
    public boolean onClose() {
        // Closing the search field removes any filter.
        stationAdapter.filter("");
        return false;
    }

    @Override
    public void onPaymentMethodsReceived(ArrayList<PaymentMethod> response, RequestDetails senderRequest) {
    }

    /*
   * onDestroy
   *
   * Unregisters this fragment from the GoogleApiClient and releases the client
   * and the request handlers.
   * */

    @Override
    public void onDestroy() {
        // googleApiClient is set to null here, which relies on onDestroyView having disconnected
        // it; the fragment lifecycle always calls onDestroyView before onDestroy. getInstance can
        // hand out this object again, and onCreate then rebuilds the client and the stations
        // handler.
        super.onDestroy();
        googleApiClient.unregisterConnectionCallbacks(this);
        googleApiClient.unregisterConnectionFailedListener(this);
        googleApiClient = null;
        paymentRequestHandler =null;
        stationsRequestHandler =null;
    }

    private void showNewsBanner() {
        // Shows the banner for 5000 ms, and tapping it opens NewsActivity and clears the banner.
        // Clearing MainActivity.shouldShowNewsBanner keeps further news events from showing it
        // again while that flag stays false.
        Alerter banner = Alerter.create(hostActivity);
        banner.setText(R.string.news_banner_body);
        banner.setDuration(5000L);
        banner.setBackgroundColorInt(Color.rgb(65, 154, 215));
        banner.setOnClickListener(view -> {
            startActivity(new Intent(hostActivity, NewsActivity.class));
            Alerter.clearCurrent(hostActivity);
        });
        banner.show();
        MainActivity.shouldShowNewsBanner = false;
    }
}
