package com.bramevik.supervpnfree.activity;

import com.bramevik.supervpnfree.activity.adapter.AppListAdapter;

/**
 * Both tabs show the same apps' checkboxes, so a change in one redraws both.
 */
class AppSelectionListener implements AppListAdapter.SelectionListener {

	final SmartRouteActivity activity;

	AppSelectionListener(SmartRouteActivity activity) {
		this.activity = activity;
	}

	@Override public void onSelectionChanged() {
		this.activity.pagerAdapter.notifyAdapters();
	}
}
