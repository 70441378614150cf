// Stands in for the app's server (HTTP/JSON at api_base_url), which can't be had: a JDK HttpServer
// on 127.0.0.1 computing every answer from a JSON data file and the request.
package stationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Serves {"stations":[..], "fleetcards":[..], "news":[..]}; stations may carry brand and tariff. */
public final class StationServer {
    private static final String[] FIELDS = {"id", "code", "name", "address", "environment", "stationType",
            "eWalletId", "latitude", "longitude", "fuelTypes", "favorite"};

    private final HttpServer server;

    private final JsonObject data;

    private int reservations;

    private StationServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StationServer start(int port, Path dataFile) {
        try {
            return new StationServer(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port (8089)] [data file (stubs/server-data.json)]. */
    public static void main(String[] a) {
        start(a.length > 0 ? Integer.parseInt(a[0]) : 8089, Paths.get(a.length > 1 ? a[1] : "stubs/server-data.json"));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String route = ex.getRequestMethod() + " " + p[0] + (p.length == 2 ? "/" + p[1] : p.length == 3 ? "/{id}/" + p[2] : "");
        JsonElement answer;
        int status = 200;
        try {
            answer = answer(route, p, ex);
        } catch (RuntimeException e) {
            answer = object("error", new JsonPrimitive("bad request"));
            status = 400;
        }
        if (answer == null) {
            answer = object("error", new JsonPrimitive("not found"));
            status = 404;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String route, String[] p, HttpExchange ex) {
        switch (route) {
            case "GET stations":
                return stations(all());
            case "GET stations/nearby":
                return nearby(ex.getRequestURI().getRawQuery());
            case "GET stations/{id}/ppoi":
                return ppoi(find(p[1]));
            case "POST reservations":
                JsonElement id = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject().get("stationId");
                return reserve(id == null || id.isJsonNull() ? null : find(id.getAsString()));
            case "GET fleetcards":
                return object("cards", data.get("fleetcards"));
            case "POST fleetcards/{id}/alias":
                return makeDefault(p[1]);
            case "GET news":
                return object("news", data.get("news"));
            default:
                return null;
        }
    }

    private List<JsonObject> all() {
        List<JsonObject> list = new ArrayList<>();
        data.getAsJsonArray("stations").forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private JsonObject find(String id) {
        return all().stream().filter(s -> s.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    /** The stations as the app reads them: the station fields only, null where absent. */
    private static JsonArray stations(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject s : list) {
            JsonObject o = new JsonObject();
            for (String f : FIELDS) {
                o.add(f, s.has(f) ? s.get(f) : JsonNull.INSTANCE);
            }
            if (o.get("favorite").isJsonNull()) {
                o.addProperty("favorite", false);
            }
            array.add(o);
        }
        return array;
    }

    /** Stations within 5 km (haversine), nearest first; else one entry whose code is null. */
    private JsonArray nearby(String query) {
        double[] at = {number(query, "latitude"), number(query, "longitude")};
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject s : all()) {
            if (distance(at, s) <= 5000) {
                near.add(s);
            }
        }
        near.sort(Comparator.comparingDouble(s -> distance(at, s)));
        if (near.isEmpty()) {
            near.add(JsonParser.parseString("{latitude:0,longitude:0,fuelTypes:[]}").getAsJsonObject());
        }
        return stations(near);
    }

    private static double number(String query, String key) {
        return Double.parseDouble(query.replaceAll(".*\\b" + key + "=([^&]*).*", "$1"));
    }

    private static double distance(double[] at, JsonObject s) {
        double lat = s.get("latitude").getAsDouble(), dLat = Math.toRadians(lat - at[0]);
        double dLng = Math.toRadians(s.get("longitude").getAsDouble() - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Brand and tariff of a known station, null where it has none. */
    private static JsonObject ppoi(JsonObject s) {
        if (s == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        for (String f : new String[]{"brand", "tariff"}) {
            o.add(f, s.has(f) ? s.get(f) : JsonNull.INSTANCE);
        }
        return o;
    }

    /** Indoor station: a new match code; outdoor: error code 1001; unknown: 1002. */
    private JsonObject reserve(JsonObject s) {
        JsonObject o = new JsonObject();
        boolean indoor = s != null && "Indoor".equals(s.get("environment").getAsString());
        if (indoor) {
            o.addProperty("matchCode", String.format("M%05d", ++reservations));
        } else {
            o.addProperty("errorCode", s == null ? "1002" : "1001");
        }
        if (s != null) {
            o.addProperty("indoor", indoor);
        }
        return o;
    }

    /** Makes a known card the only default one; status error for an unknown card. */
    private JsonObject makeDefault(String id) {
        JsonArray cards = data.getAsJsonArray("fleetcards");
        boolean known = false;
        for (JsonElement c : cards) {
            known |= c.getAsJsonObject().get("id").getAsString().equals(id);
        }
        if (known) {
            for (JsonElement c : cards) {
                c.getAsJsonObject().addProperty("isDefault", c.getAsJsonObject().get("id").getAsString().equals(id));
            }
        }
        return object("status", new JsonPrimitive(known ? "success" : "error"));
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
