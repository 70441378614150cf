/*
 * Reads one card object from the server's JSON once, in the constructor, and exposes it through
 * getters; nothing changes afterwards. Missing strings read as empty and missing booleans as
 * false, through org.json's opt methods.
 */
package shared.terminal.app.models;

import org.json.JSONObject;

/** A fleet card of the account. */
public class FleetCard {
    private final String id, alias, cardNumber, expirationDate;

    private final boolean isDefault, pinRequired, mileageRequired;

    public FleetCard(JSONObject o) {
        id = o.optString("id");
        alias = o.optString("alias");
        cardNumber = o.optString("cardNumber");
        // isNull is true for an absent key or a JSON null, so either case gives a Java null rather
        // than optString's text.
        expirationDate = o.isNull("expirationDate") ? null : o.optString("expirationDate");
        isDefault = o.optBoolean("isDefault");
        pinRequired = o.optBoolean("pinRequired");
        mileageRequired = o.optBoolean("mileageRequired");
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isMileageRequired() {
        return mileageRequired;
    }
}
