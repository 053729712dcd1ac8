package com.bramevik.supervpnfree.activity;

import android.view.View;
import android.widget.CheckBox;

/**
 * Saves the smart-proxy switch and shows the overlay over the lists exactly when it is off.
 */
class SmartProxyClickListener implements View.OnClickListener {

	final SmartRouteActivity activity;

	SmartProxyClickListener(SmartRouteActivity activity) {
		this.activity = activity;
	}

	@Override public void onClick(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		this.activity.appSettings.setSmartRouteOn(checked);
		this.activity.overlayView.setVisibility(checked ? View.GONE : View.VISIBLE);
	}
}
