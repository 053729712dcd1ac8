/*
 * Lets the user pick apps for smart routing from two tabs, most used and all apps. onCreate shows
 * a loading dialog and starts AppListLoader on a new thread. refreshLists then syncs the
 * smart-proxy checkbox and overlay with AppSettings, closes the dialog and hands both lists to the
 * pager's fragments. Both fragments report selections to one AppSelectionListener, and the shared
 * AppSettings is saved whenever the activity pauses.
 */
package com.bramevik.supervpnfree.activity;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.material.tabs.TabLayout;
import com.bramevik.supervpnfree.activity.adapter.AppListAdapter;

import core.vpn.common.model.AppInfo;
import core.vpn.common.model.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SmartRouteActivity extends BaseActivity {

	AppSettings appSettings;
	AppPagerAdapter pagerAdapter;
	View overlayView;
	private ViewPager pager;
	private TabLayout tabLayout;
	private CheckBox smartProxyCheck;

	Handler handler = new Handler();

	private ProgressDialog loadingDialog;

	@Override protected void onCreate(Bundle savedInstanceState) {
		// The pager gets this adapter's own fragments, so the system restores no old ones.
		super.onCreate(null);
		setContentView(R.layout.smart_route);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		appSettings = AppSettings.getInstance(this);

		tabLayout = findViewById(R.id.tabLayout);
		pager = findViewById(R.id.pager);

		// The fragments are built here with the listener, before the pager asks for them.
		this.pagerAdapter = new AppPagerAdapter(getSupportFragmentManager(), new AppSelectionListener(this));
		pager.setAdapter(this.pagerAdapter);
		tabLayout.setupWithViewPager(pager);

		this.overlayView = findViewById(R.id.list_overlay);
		this.smartProxyCheck = findViewById(R.id.smart_proxy_check);

		// Indeterminate dialog shown until refreshLists dismisses it.
		this.loadingDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading), true);

		Thread thread = new Thread(new AppListLoader(this));
		thread.start();
	}

	final void refreshLists(List<AppInfo> mostUsedApps, List<AppInfo> allApps) {
		// The overlay is visible exactly when smart routing is off, and the checkbox mirrors the
		// saved setting.
		if (this.appSettings.isSmartRouteOn()) {
			this.smartProxyCheck.setChecked(true);
			this.overlayView.setVisibility(View.GONE);
		} else {
			this.smartProxyCheck.setChecked(false);
			this.overlayView.setVisibility(View.VISIBLE);
		}
		this.smartProxyCheck.setOnClickListener(new SmartProxyClickListener(this));

		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
		}

		// A fragment whose view has not been created yet keeps these lists for onCreateView.
		this.pagerAdapter.setAllApps(allApps);
		this.pagerAdapter.setMostUsedApps(mostUsedApps);
	}

	final boolean isSystemApp(ApplicationInfo info) {
		 // Tests the FLAG_SYSTEM bit (value 1) of flags, so flags 0x81 gives true and 0x80 gives
		 // false.
		 return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Closes the loading dialog if the activity is destroyed before refreshLists runs.
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onPause() {
		super.onPause();
		// Persists setting changes made on this screen each time the activity leaves the
		// foreground.
		this.appSettings.save();
	}

public static class AppListFragment extends Fragment {

		private AppListAdapter adapter;
		private AppListAdapter.SelectionListener listener;
		/**
		 * Starts empty, so a view created before setApps shows an empty list.
		 */
		private List<AppInfo> apps = new ArrayList<AppInfo>();

		public void setListener(AppListAdapter.SelectionListener listener) {
			this.listener = listener;
		}

		/**
		 * Before onCreateView the list is kept, and onCreateView shows it.
		 */
		public void setApps(List<AppInfo> apps) {
			this.apps = apps;
			// adapter is null until onCreateView runs.
			if (this.adapter != null) {
				this.adapter.setApps(apps);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.smart_route_app_fragment, container, false);
			ListView listView = view.findViewById(R.id.list_app);
			// The list starts with a copy of the apps given so far; later ones come through setApps.
			this.adapter = new AppListAdapter(getActivity(), new ArrayList<AppInfo>(this.apps));
			this.adapter.setListener(this.listener);
			listView.setAdapter(this.adapter);

			return view;
		}

	}

	public class AppPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Each fragment is created once and getItem returns the same instance every time, so lists
		 * passed to setAllApps and setMostUsedApps reach the page the pager shows.
		 */
		private AppListFragment allAppsFragment;
		private AppListFragment mostUsedFragment;

		public AppPagerAdapter(FragmentManager fm, AppListAdapter.SelectionListener listener) {
			super(fm);
			this.allAppsFragment = new AppListFragment();
			this.allAppsFragment.setListener(listener);

			this.mostUsedFragment =  new AppListFragment();
			this.mostUsedFragment.setListener(listener);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 is the most-used page and any other position the all-apps page, matching
			// getItem.
			if (position == 0) {
				return getString(R.string.most_used);
			} else {
				return getString(R.string.all_app);
			}
		}

		public void setAllApps(List<AppInfo> apps) {
			this.allAppsFragment.setApps(apps);
		}

		public void setMostUsedApps(List<AppInfo> apps) {
			this.mostUsedFragment.setApps(apps);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return this.mostUsedFragment;
			} else {
				return this.allAppsFragment;
			}
		}

		public void notifyAdapters() {
			// Both fragments must already have run onCreateView, since adapter is assigned only
			// there.
			this.allAppsFragment.adapter.notifyDataSetChanged();
			this.mostUsedFragment.adapter.notifyDataSetChanged();
		}

	}

}
