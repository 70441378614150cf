/*
 * Holds the three payment kinds in an enum; the class itself can't be instantiated.
 */
package shared.terminal.app.utils;

/** The ways an account pays for fuelling. */
public final class PaymentTypes {

    private PaymentTypes() {
    }

    public enum PaymentType {
        FLEET_CARD, E_WALLET, OTHER_PAYMENT
    }
}
