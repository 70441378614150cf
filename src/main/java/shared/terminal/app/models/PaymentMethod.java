package shared.terminal.app.models;

/** A means of payment, here built from a fleet card; only what the app uses is kept. */
public class PaymentMethod {
    final String id, type, alias, cardNumber;

    final boolean isDefault;

    public PaymentMethod(String id, String accountId, String provider, String type, String alias, String cardNumber,
                         String holder, int expirationYear, String expirationMonth, String brand, String token,
                         String country, boolean isDefault) {
        this.id = id;
        this.type = type;
        this.alias = alias;
        this.cardNumber = cardNumber;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }
}
