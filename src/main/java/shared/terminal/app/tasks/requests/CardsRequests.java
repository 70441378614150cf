/*
 * Static helpers that build a new FuelCardsRequest per call from the given listener and context,
 * so no request state is shared between calls.
 */
package shared.terminal.app.tasks.requests;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsListener;

/** Static entry points to the fleet card calls. */
public final class CardsRequests {
    public static void fetchFleetCards(Context context, CardsListener listener) {
        new FuelCardsRequest(listener, context).fetchFleetCards();
    }

    public static void insertAlias(Context context, CardsListener listener, String cardId) {
        new FuelCardsRequest(listener, context).insertAlias(cardId);
    }
}
