/*
 * Handles the answer to loading a ticket's thread in TicketDetailActivity. Success with data fills
 * the list and shows the content. A network error, a failed result or missing data shows the retry
 * view.
 */
package com.bramevik.supervpnfree.activity;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.Ticket;

/**
 * Result of loading the thread. Once shown, the ticket is marked viewed.
 */
class ViewedCallback implements ApiCallback<Ticket> {
    final TicketDetailActivity activity;

    ViewedCallback(TicketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkError() {
        activity.showRetry();
    }

    @Override
    public void onResponse(ApiResult<Ticket> result) {
        if (result.isSuccess() && result.getData() != null) {
            activity.adapter.setItems(result.getData().getTickets());
            activity.showContent();
            // Marked viewed only after the thread is shown, so a failed load leaves the ticket
            // unmarked.
            activity.markViewed();
        } else {
            activity.showRetry();
        }
    }
}
