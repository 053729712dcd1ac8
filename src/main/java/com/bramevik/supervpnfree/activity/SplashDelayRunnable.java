package com.bramevik.supervpnfree.activity;

import android.content.Intent;

/**
 * Leaves the splash screen for MainActivity, once per splash screen.
 */
class SplashDelayRunnable implements Runnable {
	final SplashActivity activity;

	SplashDelayRunnable(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.navigated || activity.isFinishing()) {
			return;
		}
		activity.navigated = true;
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.finish();
	}
}
