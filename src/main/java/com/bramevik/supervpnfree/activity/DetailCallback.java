/*
 * Handles the server's answer to a reply sent from TicketDetailActivity. On success with data, the
 * input is cleared and the list is replaced with the returned thread. A network error, a failed
 * result or missing data only shows a short error toast, leaving the typed text in place for
 * another try.
 */
package com.bramevik.supervpnfree.activity;

import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.Ticket;

/**
 * Result of a reply: the answer is the updated thread.
 */
class DetailCallback implements ApiCallback<Ticket> {
    final TicketDetailActivity activity;

    DetailCallback(TicketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkError() {
        Toast.makeText(activity, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(ApiResult<Ticket> result) {
        if (result.isSuccess() && result.getData() != null) {
            activity.input.setText("");
            activity.adapter.setItems(result.getData().getTickets());
            activity.showContent();
        } else {
            Toast.makeText(activity, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
        }
    }
}
