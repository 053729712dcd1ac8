/*
 * Each product row's buy button calls the adapter's listener with that row's product. The call has
 * no null check, so the adapter must have a listener set.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.view.View;

import core.vpn.common.model.ProductInfo;

/**
 * The buy button of one product row.
 */
class ProductBuyClickListener implements View.OnClickListener {
    final ProductListAdapter adapter;
    final ProductInfo product;

    ProductBuyClickListener(ProductListAdapter adapter, ProductInfo product) {
        this.adapter = adapter;
        this.product = product;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onBuy(product);
    }
}
