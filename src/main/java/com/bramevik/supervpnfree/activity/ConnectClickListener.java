package com.bramevik.supervpnfree.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.logic.VpnStateService;

class ConnectClickListener implements View.OnClickListener {

	final MainActivity activity;

	ConnectClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Does nothing while vpnService is null. When disabled, it opens LocationActivity with request
	 * code REQUEST_LOCATION. Otherwise it disconnects and shows a toast.
	 */
	@Override public void onClick(View v) {
		if (this.activity.vpnService != null) {
			if (this.activity.vpnService.getState() == VpnStateService.State.DISABLED) {
				Intent intent = new Intent(this.activity, LocationActivity.class);
				this.activity.startActivityForResult(intent, MainActivity.REQUEST_LOCATION);
			} else {
				this.activity.disconnectVpn();
				Toast.makeText(this.activity, R.string.disconnect_first, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
