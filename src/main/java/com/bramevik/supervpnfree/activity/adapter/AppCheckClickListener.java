/*
 * Each app row's checkbox gets its own listener that holds that row's app. A click stores the new
 * checked state under the app's package name in the adapter's settings. It then calls the
 * adapter's selection listener if one is set.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;

/**
 * Saves the checkbox state of one app and tells the adapter's listener.
 */
class AppCheckClickListener implements View.OnClickListener {
    final AppListAdapter adapter;
    final ApplicationInfo info;

    AppCheckClickListener(AppListAdapter adapter, ApplicationInfo info) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        adapter.settings.setAppSelected(info.packageName, ((CheckBox) view).isChecked());
        if (adapter.listener != null) {
            adapter.listener.onSelectionChanged();
        }
    }
}
