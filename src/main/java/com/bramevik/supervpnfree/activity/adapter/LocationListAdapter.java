/*
 * Adapter for the server location list. Each row shows a flag for the location's country code and
 * its name, and is styled as checked when its id equals the selected location's id. The selected
 * location is looked up once in the constructor from AppSettings and the given list. Each row
 * carries a LocationClickListener bound to its location and to this adapter. Child views are
 * cached in a ViewHolder stored as the row's tag.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.model.AppSettings;
import core.vpn.common.model.LocationInfo;
import core.vpn.common.util.FlagUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<LocationInfo> locations;
    /**
     * This field is reassigned on every getView, so it only refers to the row currently being
     * bound.
     */
    private ViewHolder holder;
    private AppSettings settings;
    /**
     * Only the constructor assigns this, so the highlighted row is the one AppSettings matched at
     * construction.
     */
    private LocationInfo selectedLocation;
    private Map<String, Drawable> drawableCache = new ConcurrentHashMap<>();
    private long lastSelectedTime = 0L;
    /**
     * Package-private so code in this package, such as LocationClickListener, can reach it.
     */
    LocationSelectListener listener;

    public LocationListAdapter(Context context, List<LocationInfo> locations, LocationSelectListener listener) {
        this.context = context;
        this.locations = locations;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        settings = AppSettings.getInstance(context);
        // If this returns null, getView marks no row as selected.
        selectedLocation = settings.findSelectedLocation(locations);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.location_item, null);
        }
        // A newly inflated view has no tag, so its holder is created and its child views looked up
        // once; recycled views reuse the tagged holder.
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.flagView = convertView.findViewById(R.id.imgFlag);
            holder.signalIcon = convertView.findViewById(R.id.signal);
            holder.nameView = convertView.findViewById(R.id.textName);
            holder.itemWrap = convertView.findViewById(R.id.itemWrap);
            holder.checkIcon = convertView.findViewById(R.id.imgCheck);
            holder.speedText = convertView.findViewById(R.id.textSpeed);
            holder.speedProgress = convertView.findViewById(R.id.progressSpeed);
            holder.ratingBar = convertView.findViewById(R.id.rating);
        }
        LocationInfo loc = locations.get(position);
        holder.flagView.setImageDrawable(FlagUtil.getFlagDrawable(loc.getCountryCode()));
        holder.nameView.setText(loc.getName());
        holder.itemWrap.setOnClickListener(new LocationClickListener(this, loc));
        // With no selection, selectedObjectId stays null, equals(null) is false, and every row
        // binds as unchecked.
        String selectedObjectId = null;
        if (selectedLocation != null) {
            selectedObjectId = selectedLocation.getId();
        }
        // Rows are matched by id, not by object identity, so the selection still matches when the
        // list holds a different LocationInfo with the same id; each loc must have a non-null id.
        boolean selected = loc.getId().equals(selectedObjectId);
        if (selected) {
            holder.itemWrap.setBackgroundResource(R.drawable.location_item_checked);
            holder.checkIcon.setImageResource(R.drawable.location_item_check_checked);
        } else {
            holder.itemWrap.setBackgroundResource(R.drawable.location_item_unchecked);
            holder.checkIcon.setImageResource(R.drawable.location_item_check_normal);
        }
        // Background, check icon and selected state are set in both branches, so a recycled row
        // never keeps an earlier row's highlight.
        holder.itemWrap.setSelected(selected);
        return convertView;
    }

    private class ViewHolder {
        ImageView flagView;
        TextView nameView;
        ImageView checkIcon;
        View itemWrap;
        TextView speedText;
        ProgressBar speedProgress;
        RatingBar ratingBar;
        ImageView signalIcon;
    }
}
