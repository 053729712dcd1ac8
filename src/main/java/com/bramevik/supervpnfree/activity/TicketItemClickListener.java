/*
 * Opens TicketDetailActivity for the tapped row, passing the ticket's numeric id as the string
 * extra "id". It starts the screen for a result with request code 2003.
 */
package com.bramevik.supervpnfree.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import core.vpn.common.model.TicketItem;

/**
 * Opens the tapped ticket. TicketActivity.onActivityResult matches the request code 2003.
 */
class TicketItemClickListener implements AdapterView.OnItemClickListener {
    final TicketActivity activity;

    TicketItemClickListener(TicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item at the tapped position is cast to TicketItem, so the list's adapter
        // must hold TicketItem rows.
        TicketItem ticket = (TicketItem) activity.adapter.getItem(position);
        Intent intent = new Intent(activity, TicketDetailActivity.class);
        intent.putExtra("id", String.valueOf(ticket.getId()));
        activity.startActivityForResult(intent, 2003);
    }
}
