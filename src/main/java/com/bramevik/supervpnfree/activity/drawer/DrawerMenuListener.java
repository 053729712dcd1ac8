package com.bramevik.supervpnfree.activity.drawer;

/**
 * Receives the drawer menu items that the drawer adapter does not handle itself.
 */
public interface DrawerMenuListener {
    void onShareRequested();

    void onRateRequested();
}
