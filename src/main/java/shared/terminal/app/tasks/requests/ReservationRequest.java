/*
 * Posts a reservation for one station and reports the outcome to the listener: the match code on
 * success, the server's error code otherwise, or a local failure text when the answer can't be
 * read. The station's own environment supplies the indoor flag whenever the answer leaves it out.
 */
package shared.terminal.app.tasks.requests;

import android.app.Activity;

import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.stationselect.ReservationListener;

import org.json.JSONObject;

import shared.terminal.app.models.Station;

/** Reserves an indoor station on the server for a match code. */
public class ReservationRequest {
    private final ReservationListener listener;
    private final Activity activity;

    public ReservationRequest(ReservationListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /** Answers with the match code, the server's error code, or a text when the call fails. */
    public void reserve(Station station) {
        String body = "{\"stationId\":" + JSONObject.quote(station.getId()) + "}";
        // Fallback for the answer's indoor flag: environment "Indoor" gives true, and any other or
        // null environment gives false.
        boolean indoor = "Indoor".equals(station.getEnvironment());
        ApiRequest.send(activity, "POST", "reservations", body, () -> !activity.isDestroyed(), answer -> {
            try {
                JSONObject o = new JSONObject(answer);
                // isNull is true both for a missing key and for JSON null, so either one takes the
                // error branch; if errorCode is also missing, getString throws and the catch
                // reports the local text.
                if (!o.isNull("matchCode")) {
                    listener.onStationReserved(station, o.getString("matchCode"), o.optBoolean("indoor", indoor));
                } else {
                    listener.onReservationFailed(o.getString("errorCode"), o.optBoolean("indoor", indoor));
                }
            } catch (Exception e) {
                listener.onReservationFailed(activity.getString(R.string.reservation_request_failed), indoor);
            }
        });
    }
}
