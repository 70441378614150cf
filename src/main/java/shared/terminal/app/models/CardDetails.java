/*
 * Immutable holder of a card's id, alias and number, all set once in the constructor.
 */
package shared.terminal.app.models;

/** Minimal data of one card. */
public class CardDetails {
    public final String id, alias, cardNumber;

    public CardDetails(String id, String alias, String cardNumber) {
        this.id = id;
        this.alias = alias;
        this.cardNumber = cardNumber;
    }
}
