/*
 * Handles the server reply to a new support ticket sent from TicketActivity. On success it closes
 * the question dialog, if there is one, and reloads the ticket list. On a network error or a
 * failed reply it shows an error toast and switches the dialog from its loading state back to its
 * content, so the user can edit and send again.
 */
package com.bramevik.supervpnfree.activity;

import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.Ticket;

class TicketSendCallback implements ApiCallback<Ticket> {
    final TicketActivity activity;

    TicketSendCallback(TicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkError() {
        Toast.makeText(activity, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
        activity.showDialogContent(activity.questionDialog);
    }

    @Override
    public void onResponse(ApiResult<Ticket> result) {
        if (result.isSuccess()) {
            // The dialog may be null here, so the dismiss call is guarded; the ticket list reloads
            // either way.
            if (activity.questionDialog != null) {
                activity.questionDialog.dismiss();
            }
            activity.loadTickets();
        } else {
            Toast.makeText(activity, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
            activity.showDialogContent(activity.questionDialog);
        }
    }
}
