/*
 * Lists the locations stored in AppSettings. The activity is itself the adapter's listener, so a
 * tap on a row comes to onLocationSelected. That method stores the location's id and name as the
 * selection, then finishes.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.adapter.LocationListAdapter;
import com.bramevik.supervpnfree.activity.adapter.LocationSelectListener;

import core.vpn.common.model.AppSettings;
import core.vpn.common.model.LocationInfo;

/**
 * Lists the server locations. A tap saves the choice and returns RESULT_OK.
 */
public class LocationActivity extends BaseActivity implements LocationSelectListener {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		ListView list = findViewById(R.id.listLocation);
		list.setAdapter(new LocationListAdapter(this, AppSettings.getInstance(this).getLocations(), this));
	}

	@Override
	public void onLocationSelected(LocationInfo location) {
		AppSettings.getInstance(this).setSelectedLocation(location.getId(), location.getName());
		// RESULT_OK tells the caller a new location was saved. Leaving by the up or back button
		// sets no result, so the caller receives RESULT_CANCELED and can tell nothing changed.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
