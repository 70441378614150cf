/*
 * Holds one station parsed from JSON, or a header row made by header, with read-only getters.
 * Being Serializable lets a Station travel in a fragment's arguments, which is how the pump and
 * PACE screens read it. Header rows carry only a name and the header flag, and their other strings
 * stay null.
 */
package shared.terminal.app.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** A fuelling station from the server, or a header row of the list. */
public class Station implements Serializable {
    private String id, code, name, address, environment, stationType, eWalletId;

    private double latitude, longitude;

    /**
     * Initialised here so getFuelTypes never returns null, even for headers or stations without
     * fuelTypes.
     */
    private ArrayList<String> fuelTypes = new ArrayList<>();

    private boolean favorite, header;

    /** Reads one station; a JSON null reads as the string "null" (Android's optString). */
    public static Station fromJson(JSONObject o) {
        Station s = new Station();
        s.id = o.optString("id");
        s.code = o.optString("code");
        s.name = o.optString("name");
        s.address = o.optString("address");
        s.environment = o.optString("environment");
        s.stationType = o.optString("stationType");
        s.eWalletId = o.optString("eWalletId");
        // Missing or non-numeric coordinates read as 0, so such a station sits at 0, 0.
        s.latitude = o.optDouble("latitude", 0);
        s.longitude = o.optDouble("longitude", 0);
        s.favorite = o.optBoolean("favorite");
        JSONArray fuels = o.optJSONArray("fuelTypes");
        // A missing or non-array fuelTypes leaves the list empty.
        for (int i = 0; fuels != null && i < fuels.length(); i++) {
            s.fuelTypes.add(fuels.optString(i));
        }
        return s;
    }

    /** A JSON array of stations, or null when the text is no such array. */
    public static ArrayList<Station> listFromJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<Station> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public static Station header(String title) {
        Station s = new Station();
        s.header = true;
        s.name = title;
        return s;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getStationType() {
        return stationType;
    }

    public String getEWalletId() {
        return eWalletId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ArrayList<String> getFuelTypes() {
        return fuelTypes;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isHeader() {
        return header;
    }

    @Override
    public String toString() {
        // Returns the name, so a header shows its title wherever toString is used.
        return name;
    }
}
