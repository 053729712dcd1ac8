/*
 * ListView adapter showing installed apps, each with an icon, a label and a checkbox whose state
 * comes from the per-package selection stored in AppSettings. Each row's checkbox gets an
 * AppCheckClickListener bound to that row's ApplicationInfo and to this adapter, so the listener
 * can reach the adapter's settings and optional SelectionListener. The adapter keeps the list it
 * was given, and setApps replaces that list's contents in place.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.model.AppInfo;
import core.vpn.common.model.AppSettings;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private List<AppInfo> apps;
    /**
     * Package-private so the row click listeners in this package can reach the selection stored in
     * settings.
     */
    AppSettings settings;
    SelectionListener listener;

    /**
     * The list passed in becomes the adapter's own backing list, so it must be modifiable for
     * setApps to work.
     */
    public AppListAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.settings = AppSettings.getInstance(context);
        this.packageManager = context.getPackageManager();
        this.apps = apps;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setApps(List<AppInfo> apps) {
        // Clearing and refilling the existing list keeps anyone holding the same list in step. If
        // the argument is that same list, clear() empties it before addAll copies anything,
        // leaving zero items.
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and every field below, including the click listener, is set
        // again, which overwrites state left from an earlier position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_item, null);
        }
        ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
        TextView txtName = convertView.findViewById(R.id.txtName);
        CheckBox checkApp = convertView.findViewById(R.id.checkApp);
        AppInfo appInfo = apps.get(position);
        ApplicationInfo info = appInfo.applicationInfo;
        imgIcon.setImageDrawable(info.loadIcon(packageManager));
        txtName.setText(appInfo.label);
        // The checked state is read from settings on every bind, so a row scrolled back into view
        // reflects any selection change made since.
        checkApp.setChecked(settings.isAppSelected(info.packageName));
        checkApp.setOnClickListener(new AppCheckClickListener(this, info));
        return convertView;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
