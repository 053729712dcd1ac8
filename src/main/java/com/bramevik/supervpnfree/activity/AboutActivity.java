/*
 * Shows the app name and the version name read from the package manager, with an up button that
 * closes the screen.
 */
package com.bramevik.supervpnfree.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		((TextView) findViewById(R.id.textAppName)).setText(R.string.app_name);
		// If the package lookup fails, the version stays empty and the version text is still set,
		// just formatted with an empty value.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textVersion)).setText(getString(R.string.about_version, versionName));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns to the
		// previous screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
