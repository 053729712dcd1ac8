/*
 * Sends the registration request as soon as the screen opens, with a loading view shown while it
 * runs. Each attempt, first or from the retry button, hides the retry view. It also rebuilds the
 * request from the current base URL and device data.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.model.AppSettings;
import core.vpn.common.util.AppInfoUtil;
import core.vpn.common.util.DeviceInfoUtil;

/**
 * First run: registers the username that MainActivity generated (extra I_USERNAME).
 * AutoRegisterCallback handles the answer; the retry button sends the request again.
 */
public class AutoRegisterActivity extends BaseActivity {

	View loadingView;
	View retryView;
	TextView messageText;
	private String username;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_register);

		this.username = getIntent().getStringExtra("I_USERNAME");
		this.loadingView = findViewById(R.id.loading_wrapper);
		this.retryView = findViewById(R.id.retry_wrapper);
		this.messageText = findViewById(R.id.textRetry);
		findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		register();
	}

	private void register() {
		// The retry view is hidden before sending, so during a repeated attempt only the loading
		// view is visible.
		this.retryView.setVisibility(View.GONE);
		this.loadingView.setVisibility(View.VISIBLE);

		// platform is the fixed value "a". Channel, alias, version code and device id come from
		// the util classes for this install and device.
		ApiRequest request = new ApiRequest();
		request.setBaseUrl(AppSettings.getInstance(this).getBaseUrl());
		request.setPath("/api/register.json");
		request.addParam("username", this.username);
		request.addParam("platform", "a");
		request.addParam("channel", AppInfoUtil.getChannel(this));
		request.addParam("alias", AppInfoUtil.getAlias(this));
		request.addParam("appVersionCode", String.valueOf(DeviceInfoUtil.getVersionCode(this)));
		request.addParam("deviceId", DeviceInfoUtil.getDeviceId(this));
		ApiClient.send(request, new AutoRegisterCallback(this));
	}
}
