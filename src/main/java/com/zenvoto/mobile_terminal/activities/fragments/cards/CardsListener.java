/*
 * FuelCardsRequest delivers the fleet card and alias answers here, passing null when the call or
 * the parsing failed, along with the RequestDetails naming the method and path. isAttached is read
 * on the main thread just before delivery, as ApiRequest's active check.
 */
package com.zenvoto.mobile_terminal.activities.fragments.cards;

import java.util.ArrayList;

import shared.terminal.app.models.CardDetails;
import shared.terminal.app.models.FleetCardsResponse;
import shared.terminal.app.models.PaymentMethod;
import shared.terminal.app.models.RequestDetails;
import shared.terminal.app.models.StatusResponse;

/** Receives the answers of the card requests; they arrive only while isAttached(). */
public interface CardsListener {
    void onFleetCardsReceived(FleetCardsResponse response, RequestDetails details);
    void onCardUpdateResult(StatusResponse response, RequestDetails details);
    void onCardDeleteResult(StatusResponse response, RequestDetails details);
    void onCardDetailsReceived(CardDetails response, RequestDetails details);
    void onRequestFailed(RequestDetails details);
    void onPaymentMethodsReceived(ArrayList<PaymentMethod> methods, RequestDetails details);
    void onAliasInsertResult(StatusResponse response, RequestDetails details);
    boolean isAttached();
}
