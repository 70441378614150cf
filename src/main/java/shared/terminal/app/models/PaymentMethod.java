/*
 * Built from the full set of card payment fields, it stores only the id; the other twelve
 * arguments are not kept.
 */
package shared.terminal.app.models;

/** A means of payment, here built from a fleet card; only its id is kept. */
public class PaymentMethod {
    private final String id;

    public PaymentMethod(String id, String accountId, String provider, String type, String alias, String cardNumber,
                         String holder, int expirationYear, String expirationMonth, String brand, String token,
                         String country, boolean isDefault) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
