/*
 * Adapter for the navigation drawer list. Its items are string resource ids that serve as labels
 * and as keys for icons, badges and click actions. The constructor fixes the menu order and adds
 * the smart route entry only on Lollipop and later. getView binds the label, icon and badge dot
 * and tags each row with its id, and onMenuItemClick maps that id to an action. Support and smart
 * route open activities for a result, FAQ and About open plainly, and Share and Rate go to the
 * DrawerMenuListener when one is set.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.AboutActivity;
import com.bramevik.supervpnfree.activity.FaqActivity;
import com.bramevik.supervpnfree.activity.SmartRouteActivity;
import com.bramevik.supervpnfree.activity.TicketActivity;
import com.bramevik.supervpnfree.activity.drawer.DrawerMenuListener;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Holds string resource ids, not positions. On API 21 and later, position 0 is
     * menu_smart_route; below that, position 0 is menu_support. Code must therefore look items up
     * by id and not assume a position.
     */
    private List<Integer> menuItems = new ArrayList<>();
    private boolean supportBadge = false;
    /**
     * The badge flags are read on each getView, so a change needs notifyDataSetChanged before
     * visible rows redraw, as setAboutBadgeVisible does.
     */
    private boolean aboutBadge = false;
    private DrawerMenuListener listener;

    public DrawerMenuAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // Below API 21 the smart route id is never added, so its branches in onMenuItemClick and
        // getView are not reached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menuItems.add(R.string.menu_smart_route);
        }
        menuItems.add(R.string.menu_support);
        menuItems.add(R.string.menu_share);
        menuItems.add(R.string.menu_rate);
        menuItems.add(R.string.menu_faq);
        menuItems.add(R.string.menu_about);
    }

    /**
     * Takes a resource id, such as one read from a row's tag; an id that matches no branch does
     * nothing.
     */
    public void onMenuItemClick(int resId) {
        if (resId == R.string.menu_support) {
            Intent intent = new Intent(activity, TicketActivity.class);
            // Started for a result, so the hosting activity receives the outcome in
            // onActivityResult under this request code.
            activity.startActivityForResult(intent, 104);
        } else if (resId == R.string.menu_smart_route) {
            Intent intent = new Intent(activity, SmartRouteActivity.class);
            activity.startActivityForResult(intent, 108);
        } else if (resId == R.string.menu_faq) {
            Intent intent = new Intent(activity, FaqActivity.class);
            activity.startActivity(intent);
        } else if (resId == R.string.menu_about) {
            Intent intent = new Intent(activity, AboutActivity.class);
            activity.startActivity(intent);
        } else if (resId == R.string.menu_share) {
            // Share and Rate are handed to the listener; with no listener set, tapping them does
            // nothing.
            if (listener != null) {
                listener.onShareRequested();
            }
        } else if (resId == R.string.menu_rate) {
            if (listener != null) {
                listener.onRateRequested();
            }
        }
    }

    public void setListener(DrawerMenuListener listener) {
        this.listener = listener;
    }

    public void setAboutBadgeVisible(boolean visible) {
        this.aboutBadge = visible;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_menu_item, null);
        }
        int menuResId = menuItems.get(position);
        String menuItemName = activity.getString(menuResId);
        TextView textMenuName = convertView.findViewById(R.id.textMenu);
        textMenuName.setText(menuItemName);
        ImageView imgDot = convertView.findViewById(R.id.imgDot);
        // The dot shows only when the row's id and its flag both match, for example menu_about
        // with aboutBadge true. Every other case hides the dot, which also clears one left on a
        // recycled row.
        if ((menuResId == R.string.menu_support && supportBadge) ||
                (menuResId == R.string.menu_about && aboutBadge)) {
            imgDot.setVisibility(View.VISIBLE);
        } else {
            imgDot.setVisibility(View.GONE);
        }
        ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
        // This switch needs the R.string ids to be final constants; in an Android library module
        // they are not, and it would not compile.
        switch (menuResId) {
            case R.string.menu_support:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_support);
                break;
            case R.string.menu_smart_route:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_smart_proxy);
                break;
            case R.string.menu_faq:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_faq);
                break;
            case R.string.menu_about:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_about);
                break;
            case R.string.menu_share:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_share);
                break;
            case R.string.menu_rate:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_rate);
                break;
        }
        // Storing the resource id as the tag lets a click handler pass it to onMenuItemClick
        // without knowing the row's position.
        convertView.setTag(menuResId);
        return convertView;
    }
}
