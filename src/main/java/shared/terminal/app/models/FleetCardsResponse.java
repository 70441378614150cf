/*
 * Wraps the card list parsed from one answer; the list is kept as passed, not copied.
 */
package shared.terminal.app.models;

import java.util.List;

/** The server's answer to the fleet cards request. */
public class FleetCardsResponse {
    private final List<FleetCard> cards;

    public FleetCardsResponse(List<FleetCard> cards) {
        this.cards = cards;
    }

    public List<FleetCard> getCards() {
        return cards;
    }
}
