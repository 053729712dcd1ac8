/*
 * Shows the splash layout and, after about 10 ms, runs SplashDelayRunnable through a handler bound
 * to the main thread, where the activity is created.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.os.Handler;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

public class SplashActivity extends BaseActivity {

	private Handler handler = new Handler();
	boolean navigated = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		this.handler.postDelayed(new SplashDelayRunnable(this), 10);
	}

	// Back is ignored while the splash screen is shown.
	@Override
	public void onBackPressed() {
	}
}
