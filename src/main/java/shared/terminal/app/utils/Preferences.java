/*
 * Reads and writes typed values in one private SharedPreferences file, with fixed defaults for
 * missing keys. It also stores a station list as Gson JSON under its own key. Every method opens
 * the file through prefs, so all callers share the same store.
 */
package shared.terminal.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import shared.terminal.app.models.Station;

/** The app's settings (SharedPreferences "preferences"); "" / false / 0 for a missing key. */
public final class Preferences {
    private static final String SAVED_STATIONS = "saved_stations";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static boolean contains(Context c, String key) {
        // Use this to tell a stored "", false or 0 from a missing key, which the getters can't do.
        return prefs(c).contains(key);
    }

    public static String getString(Context c, String key) {
        return prefs(c).getString(key, "");
    }

    public static void putString(Context c, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // it already sees the value.
        prefs(c).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context c, String key) {
        return prefs(c).getBoolean(key, false);
    }

    public static void putBoolean(Context c, String key, boolean value) {
        prefs(c).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context c, String key) {
        return prefs(c).getInt(key, 0);
    }

    public static void putInt(Context c, String key, int value) {
        prefs(c).edit().putInt(key, value).apply();
    }

    public static long getLong(Context c, String key) {
        return prefs(c).getLong(key, 0);
    }

    public static void putLong(Context c, String key, long value) {
        prefs(c).edit().putLong(key, value).apply();
    }

    /** The saved nearby stations, or null when none are saved. */
    public static ArrayList<Station> getSavedStations(Context c) {
        String json = prefs(c).getString(SAVED_STATIONS, null);
        // The TypeToken keeps the list's element type, which a plain class literal would lose to
        // erasure, so Gson builds Station objects rather than maps.
        return json == null ? null : new Gson().fromJson(json, new TypeToken<ArrayList<Station>>() { }.getType());
    }

    public static void saveStations(Context c, ArrayList<Station> stations) {
        putString(c, SAVED_STATIONS, new Gson().toJson(stations));
    }

    public static void clearStations(Context c) {
        prefs(c).edit().remove(SAVED_STATIONS).apply();
    }
}
