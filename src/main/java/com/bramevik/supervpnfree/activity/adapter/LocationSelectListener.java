package com.bramevik.supervpnfree.activity.adapter;

import core.vpn.common.model.LocationInfo;

/**
 * Told which location a row of LocationListAdapter was tapped for.
 */
public interface LocationSelectListener {
    void onLocationSelected(LocationInfo location);
}
