/*
 * Holds the messages of one ticket and builds a row view for each message. setItems replaces the
 * whole list and redraws. Rows reuse recycled views, and a row's id is simply its position.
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
 * One ticket's thread in order: each row shows who wrote the message (user or support) and its text.
 */
public class TicketDetailAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 before setItems is first called. setItems then keeps the
     * given list itself rather than a copy.
     */
    private List<TicketItem> items = new ArrayList<TicketItem>();

    public TicketDetailAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<TicketItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused without inflating again. Both text views are set again on every
        // call, so no text from an earlier row remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ticket_detail_item, parent, false);
        }
        TicketItem item = items.get(position);
        TextView textSender = convertView.findViewById(R.id.textSender);
        TextView textContent = convertView.findViewById(R.id.textContent);
        // isFromUser picks the sender label: true shows the user string, false the support string.
        textSender.setText(item.isFromUser() ? R.string.ticket_sender_user : R.string.ticket_sender_support);
        textContent.setText(item.getContent());
        return convertView;
    }
}
