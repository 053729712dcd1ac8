package com.bramevik.supervpnfree.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import core.vpn.common.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs on a background thread. "All apps" are the installed apps that can be launched or were
 * installed by the user; "most used" are the user-installed ones that can be launched. Both are
 * sorted by label and handed to the activity on the UI thread.
 */
class AppListLoader implements Runnable {

	final SmartRouteActivity activity;

	AppListLoader(SmartRouteActivity activity) {
		this.activity = activity;
	}

	@Override public void run() {
		PackageManager pm = this.activity.getPackageManager();
		final List<AppInfo> mostUsedApps = new ArrayList<AppInfo>();
		final List<AppInfo> allApps = new ArrayList<AppInfo>();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			if (info.packageName.equals(this.activity.getPackageName())) {
				continue;
			}
			boolean launchable = pm.getLaunchIntentForPackage(info.packageName) != null;
			boolean system = this.activity.isSystemApp(info);
			if (!launchable && system) {
				continue;
			}
			AppInfo app = new AppInfo();
			app.applicationInfo = info;
			app.label = String.valueOf(info.loadLabel(pm));
			allApps.add(app);
			if (launchable && !system) {
				mostUsedApps.add(app);
			}
		}

		Comparator<AppInfo> byLabel = new Comparator<AppInfo>() {
			@Override public int compare(AppInfo a, AppInfo b) {
				return a.label.compareToIgnoreCase(b.label);
			}
		};
		Collections.sort(allApps, byLabel);
		Collections.sort(mostUsedApps, byLabel);

		this.activity.handler.post(new Runnable() {
			@Override public void run() {
				activity.refreshLists(mostUsedApps, allApps);
			}
		});
	}
}
