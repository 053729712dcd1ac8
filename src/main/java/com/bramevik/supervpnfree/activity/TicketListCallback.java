/*
 * Handles the server reply listing the user's support tickets for TicketActivity. A non-empty list
 * is loaded into the adapter and shown on its own. An empty list puts the "no tickets" text into
 * the retry text view. A failed reply or a network error switches to the retry state.
 */
package com.bramevik.supervpnfree.activity;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.Ticket;
import core.vpn.common.model.TicketItem;

import java.util.List;

class TicketListCallback implements ApiCallback<Ticket> {
    final TicketActivity activity;

    TicketListCallback(TicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkError() {
        activity.showRetry();
    }

    @Override
    public void onResponse(ApiResult<Ticket> result) {
        if (result.isSuccess()) {
            Ticket ticket = result.getData();
            List<TicketItem> tickets = ticket.getTickets();
            // An empty list is still a successful reply, so it does not take the retry branch;
            // only the text shown in the retry view changes.
            if (tickets.size() > 0) {
                activity.adapter.setTickets(tickets);
                activity.showListOnly();
            } else {
                activity.retryText.setText(R.string.ticket_empty);
                activity.showList();
            }
        } else {
            activity.retryText.setText(R.string.network_error_retry);
            activity.showRetry();
        }
    }
}
