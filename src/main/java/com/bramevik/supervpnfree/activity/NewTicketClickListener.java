/*
 * Any click it receives calls showOpenDialog on the TicketActivity it was made with.
 */
package com.bramevik.supervpnfree.activity;

import android.view.View;

class NewTicketClickListener implements View.OnClickListener {
    final TicketActivity activity;

    NewTicketClickListener(TicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showOpenDialog();
    }
}
