package com.bramevik.supervpnfree.activity.adapter;

import android.view.View;

import core.vpn.common.model.LocationInfo;

/**
 * Click on a location row: hands the row's location to the adapter's listener.
 */
class LocationClickListener implements View.OnClickListener {
    final LocationListAdapter adapter;
    final LocationInfo location;

    LocationClickListener(LocationListAdapter adapter, LocationInfo location) {
        this.adapter = adapter;
        this.location = location;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            adapter.listener.onLocationSelected(location);
        }
    }
}
