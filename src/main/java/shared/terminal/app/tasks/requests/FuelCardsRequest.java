/*
 * Runs the fleet card calls through ApiRequest, parses each answer body with org.json and passes
 * the result with its RequestDetails to the CardsListener. listener::isAttached is the active
 * check, so a detached listener gets nothing.
 */
package shared.terminal.app.tasks.requests;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import shared.terminal.app.models.FleetCard;
import shared.terminal.app.models.FleetCardsResponse;
import shared.terminal.app.models.RequestDetails;
import shared.terminal.app.models.StatusResponse;

/** Fleet card calls to the server; answers null when a call fails. */
public class FuelCardsRequest {
    private final CardsListener listener;
    private final Context context;

    public FuelCardsRequest(CardsListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void fetchFleetCards() {
        // The same details object supplies the path for the call and goes back with the answer.
        RequestDetails details = new RequestDetails("GET", "fleetcards");
        ApiRequest.send(context, "GET", details.path, null, listener::isAttached, body -> {
            FleetCardsResponse response = null;
            // A null body from a failed call, a missing cards array or any entry that is not an
            // object throws here, so the listener gets null rather than a partial list.
            try {
                JSONArray array = new JSONObject(body).getJSONArray("cards");
                List<FleetCard> cards = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    cards.add(new FleetCard(array.getJSONObject(i)));
                }
                response = new FleetCardsResponse(cards);
            } catch (Exception ignored) {
            }
            listener.onFleetCardsReceived(response, details);
        });
    }

    /** Makes the card the account's default. */
    public void insertAlias(String cardId) {
        RequestDetails details = new RequestDetails("POST", "fleetcards/" + cardId + "/alias");
        // The body is an empty JSON object, so ApiRequest sends it as a JSON POST.
        ApiRequest.send(context, "POST", details.path, "{}", listener::isAttached, body -> {
            StatusResponse response = null;
            try {
                // The answer must be an object with a string status. Otherwise, or when the call
                // failed, the listener gets a null response.
                response = new StatusResponse(new JSONObject(body).getString("status"));
            } catch (Exception ignored) {
            }
            listener.onAliasInsertResult(response, details);
        });
    }
}
