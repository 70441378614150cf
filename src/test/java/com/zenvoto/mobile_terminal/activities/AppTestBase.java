/*
 * Base for app tests under Robolectric. Before each test it resets static app state and starts a
 * local StationServer on port 8089, serving the shipped data plus one default card; after each
 * test it stops the server. Tests then call start or startWithFullList, drive the GPS with fix,
 * and read the results through waitFor, rows, shown and the dialog helpers. Server answers come
 * back on other threads, and the helpers run the main looper with idle so that their callbacks
 * execute.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.fueling.stationselect.filter.StationFilterFragment;
import com.zenvoto.mobile_terminal.activities.stationselect.SelectStationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import shared.terminal.app.adapters.StationsAdapter;
import shared.terminal.app.models.Station;
import stationserver.StationServer;

/** Runs MainActivity under Robolectric against the server stand-in, with a simulated GPS. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Near Airport Road, the only station of its area. */
    static final double[] LONE = {47.4100, 8.6100};
    /** In the centre of the area with nine stations. */
    static final double[] CENTRE = {47.3769, 8.5417};
    /** Far from every station. */
    static final double[] FAR = {46.0, 7.0};
    /** One default card, so that the list is not followed by the cards screen. */
    static final String DEFAULT_CARD = "[{'id':'c1','alias':'Car','cardNumber':'7077','expirationDate':'2027-05',"
            + "'isDefault':true,'pinRequired':true,'mileageRequired':true}]";
    /**
     * The path is relative to the working directory the tests run in.
     */
    static final Path SHIPPED_DATA = Paths.get("stubs/server-data.json");

    final Context app = RuntimeEnvironment.getApplication();
    StationServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Elapsed-realtime stamp of the last simulated fix, in nanoseconds.
     */
    private long fixTime;

    @Before
    public void startServer() throws Exception {
        // The fragment is a static singleton with static flags: each test starts from a fresh one.
        for (Field field : SelectStationFragment.class.getDeclaredFields()) {
            // Only non-final statics are reset: booleans to false, ints to 0 and every other type
            // to null. A static long or other primitive would make field.set throw.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? (Object) 0 : null);
            }
        }
        // Static flags of other app classes are set back to their starting values as well.
        MainActivity.shouldShowNewsBanner = true;
        StationFilterFragment.wasShown = false;
        StationFilterFragment.reloadRequested = false;
        // Tests that need other cards call restartServer with data(...) before start.
        server = StationServer.start(8089, data("fleetcards", DEFAULT_CARD));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The shipped data with the one default card and one part replaced (JSON with single quotes). */
    static Path data(String key, String json) throws Exception {
        // Always starts from the shipped file and puts the default card in first, so a key of
        // "fleetcards" replaces that card; for example, data("fleetcards", "[]") gives a server
        // with no cards.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(SHIPPED_DATA))).getAsJsonObject();
        data.add("fleetcards", JsonParser.parseString(DEFAULT_CARD.replace('\'', '"')));
        // Every ' becomes ", so the values can't contain a literal apostrophe.
        data.add(key, JsonParser.parseString(json.replace('\'', '"')));
        Path file = Files.createTempFile("server-data", ".json");
        Files.write(file, data.toString().getBytes());
        return file;
    }

    void restartServer(Path data) {
        // The old server is stopped first because the new one binds the same port.
        server.stop();
        server = StationServer.start(8089, data);
    }

    void start(boolean locationGranted) {
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Taps within a second of the clock's start count as double taps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        idle();
    }

    /** Starts without the location permission and denies it when asked: the full list loads. */
    void startWithFullList() {
        start(false);
        denyLocation();
        waitFor(() -> !rows().isEmpty());
    }

    void denyLocation() {
        // Requires that the activity has requested a permission, otherwise request is null; a
        // single DENIED result is sent, which answers only the first requested permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    void fix(double[] at, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Each fix is stamped 4 s after the previous one on the elapsed-realtime clock, so every
        // simulated fix is newer; the first one is at 4 s.
        location.setElapsedRealtimeNanos(fixTime += 4_000_000_000L);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; answers come from other threads. */
    void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s and sleeps 10 ms between rounds; each round first runs the main
        // looper, so callbacks already posted from other threads execute.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message names the current rows and dialog title to show where the
                // app stopped.
                fail("timed out with rows " + rows() + ", dialog " + dialogTitle());
            }
            LockSupport.parkNanos(10_000_000);
        }
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        // Gives an empty list while there is no activity or no list view, so polling before the
        // list appears returns nothing instead of failing.
        RecyclerView list = activity == null ? null : activity.findViewById(R.id.opts_list_rv);
        if (list != null) {
            // Reads the adapter's filtered stations, so the names come from the list data, not
            // from drawn rows.
            for (Station station : ((StationsAdapter) list.getAdapter()).getFilteredStations()) {
                names.add(station.getName());
            }
        }
        return names;
    }

    /** Taps the list's row of that station. */
    void tap(String name) {
        RecyclerView list = activity.findViewById(R.id.opts_list_rv);
        // Measuring and laying out the list at 1080 by 5000 px makes the RecyclerView create its
        // child rows at a known size; only stations whose rows fit in that height can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.station_name_tv))) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row " + name);
    }

    static String text(View root, int id) {
        // Throws if the view has no such id or it isn't a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The title of the open dialog, "" when none is open. */
    String dialogTitle() {
        return dialog() == null ? "" : text(dialog().getWindow().getDecorView(), R.id.dialog_title_tv);
    }

    String message() {
        // Requires an open dialog; without one, dialog() is null and this throws.
        return text(dialog().getWindow().getDecorView(), R.id.dialog_message_tv);
    }

    void waitForDialog(int title) {
        // Compares against the resource's text, so it waits until that dialog is the one showing.
        waitFor(() -> dialogTitle().equals(app.getString(title)));
    }

    void press(int button) {
        // The button id is looked up in the open dialog's view, for example dialog_positive_btn.
        dialog().findViewById(button).performClick();
        idle();
    }
}
