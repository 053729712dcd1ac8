/*
 * Gets VPN permission, then starts a connection for the notification action passed in the
 * "NOTIFY_ACTION_KEY" extra. onCreate calls VpnService.prepare. If consent is still needed, it
 * starts the system dialog under request code 103; otherwise it connects at once. In every case
 * the activity finishes after one attempt.
 */
package com.bramevik.supervpnfree.activity;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;

import core.vpn.common.model.AppSettings;

public class VpnDialogActivity extends BaseActivity {

	private String notifyAction;

	private void connectVpn() {
		AppSettings settings = AppSettings.getInstance(this);
		String location = settings.getLastLocation();
		// Without a saved location nothing is started and only a toast appears.
		if (location == null || location.length() == 0) {
			Toast.makeText(this, R.string.select_location_first, Toast.LENGTH_SHORT).show();
			return;
		}

		startService(new Intent(this, VpnStateService.class));

		// The button action starts a connect to the last location, and the icon action asks for a
		// reconnect. Any other action starts only VpnStateService.
		if ("NOTIFY_ACTION_CONNECT_BTN".equals(this.notifyAction)) {
			Intent connectIntent = new Intent(this, CharonVpnService.class);
			connectIntent.putExtra(CharonVpnService.KEY_LOCATION, location);
			connectIntent.putExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, true);
			startService(connectIntent);
		} else if ("NOTIFY_ACTION_CONNECT_ICON".equals(this.notifyAction)) {
			Toast.makeText(this, R.string.vpn_reconnect_msg, Toast.LENGTH_SHORT).show();
			Intent reconnectIntent = new Intent(this, CharonVpnService.class);
			reconnectIntent.putExtra(CharonVpnService.KEY_RECONNECT, true);
			startService(reconnectIntent);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If consent is declined, connecting is skipped, but the activity still finishes.
		if (requestCode == 103 && resultCode == RESULT_OK) {
			connectVpn();
		}
		finish();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpn_dialog);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		try {
			this.notifyAction = intent.getStringExtra("NOTIFY_ACTION_KEY");
			Intent vpnIntent = VpnService.prepare(this);
			if (vpnIntent != null) {
				startActivityForResult(vpnIntent, 103);
			} else {
				connectVpn();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
}
