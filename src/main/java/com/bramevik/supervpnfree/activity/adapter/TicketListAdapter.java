/*
 * Backs a list of tickets. setTickets replaces the list and updateTicket flips the viewed flag;
 * each is followed by notifyDataSetChanged so the list redraws. getView then reuses or inflates a
 * ticket_item row and fills its two text views from the ticket at that position.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.model.TicketItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tickets: each row shows the first message and whether the ticket was viewed.
 */
public class TicketListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 before setTickets. setTickets keeps the caller's list object
     * itself, so later changes made to that list show at the next redraw.
     */
    private List<TicketItem> tickets = new ArrayList<TicketItem>();

    public TicketListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setTickets(List<TicketItem> tickets) {
        this.tickets = tickets;
        notifyDataSetChanged();
    }

    /**
     * Marks the ticket with this id viewed, as the detail screen reports on return.
     */
    public void updateTicket(int id) {
        // Every ticket with a matching id is marked, not only the first. An unknown id changes
        // nothing but still triggers a redraw.
        for (TicketItem ticket : tickets) {
            if (ticket.getId() == id) {
                ticket.setViewed(true);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The int ticket id, widened to long, serves as the row id.
        return tickets.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated, since a recycled row already holds both text views. Both
        // fields are set every time, so a reused row never keeps the previous ticket's text or
        // mark.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ticket_item, parent, false);
        }
        TicketItem ticket = tickets.get(position);
        TextView textContent = convertView.findViewById(R.id.textContent);
        TextView textMark = convertView.findViewById(R.id.textMark);
        textContent.setText(ticket.getContent());
        textMark.setText(ticket.isViewed() ? R.string.ticket_mark_viewed : R.string.ticket_mark_new);
        return convertView;
    }
}
