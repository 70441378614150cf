/*
 * Fetches the fleet cards each time its view is built and fills the list from the answer. The tap
 * handler posts the card id and waits for the status answer. Of the listener callbacks, only the
 * fleet card and alias answers do anything; the others are empty.
 */
package com.zenvoto.mobile_terminal.activities.fragments.cards;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.liquind.smartfuelling.R;

import java.util.ArrayList;

import shared.terminal.app.models.CardDetails;
import shared.terminal.app.models.FleetCard;
import shared.terminal.app.models.FleetCardsResponse;
import shared.terminal.app.models.PaymentMethod;
import shared.terminal.app.models.RequestDetails;
import shared.terminal.app.models.StatusResponse;
import shared.terminal.app.tasks.requests.CardsRequests;

/** Lists the fleet cards (alias, number); a tap makes that card the default through insertAlias, then goes back. */
public class CardsFragment extends Fragment implements CardsListener {
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cards, container, false);
        list = root.findViewById(R.id.cards_list);
        // A new fetch starts each time the view is created, for example when coming back from the
        // back stack.
        CardsRequests.fetchFleetCards(getContext(), this);
        return root;
    }

    @Override
    public void onFleetCardsReceived(FleetCardsResponse response, RequestDetails details) {
        // A null response means the call or the parsing failed, and the rows already shown stay.
        if (response == null || list == null) {
            return;
        }
        // Clears old rows so a second answer does not append duplicates.
        list.removeAllViews();
        for (FleetCard card : response.getCards()) {
            // Both rows of a card share this listener, so tapping the alias or the number picks
            // the same card id.
            View.OnClickListener pick = v -> CardsRequests.insertAlias(getContext(), this, card.getId());
            addRow(card.getAlias(), true, pick);
            addRow(card.getCardNumber(), false, pick);
        }
    }

    private void addRow(String text, boolean bold, View.OnClickListener click) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Padding is in pixels. The bold alias row gets 24 above and the number row 24 below, so
        // each card reads as one block.
        row.setPadding(32, bold ? 24 : 0, 32, bold ? 0 : 24);
        row.setOnClickListener(click);
        list.addView(row);
    }

    @Override
    public void onAliasInsertResult(StatusResponse response, RequestDetails details) {
        // Any other status, or a failed call, leaves the screen open with no message.
        if (response != null && "success".equals(response.getStatus())) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean isAttached() {
        // isAdded turns false once the fragment is removed, so answers arriving after that are
        // dropped.
        return isAdded();
    }

    @Override
    public void onCardUpdateResult(StatusResponse response, RequestDetails details) {
    }

    @Override
    public void onCardDeleteResult(StatusResponse response, RequestDetails details) {
    }

    @Override
    public void onCardDetailsReceived(CardDetails response, RequestDetails details) {
    }

    @Override
    public void onRequestFailed(RequestDetails details) {
    }

    @Override
    public void onPaymentMethodsReceived(ArrayList<PaymentMethod> methods, RequestDetails details) {
    }
}
