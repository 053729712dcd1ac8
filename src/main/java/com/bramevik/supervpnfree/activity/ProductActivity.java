/*
 * Builds the product list from string-array resources, stores it in AppSettings and shows it with
 * a buy button per row. A buy tap shows the progress view and asks BillingManager to launch that
 * product's purchase. The runnables created from ProductBillingCallback then act through
 * hideProgress, the adapter or finishWithPurchases. onDestroy ends billing and drops pending
 * handler posts.
 */
package com.bramevik.supervpnfree.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.adapter.ProductListAdapter;
import com.bramevik.supervpnfree.activity.billing.BillingManager;

import core.vpn.common.model.AppSettings;
import core.vpn.common.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP products, each with a buy button. A bought purchase, or an owned one not consumed yet,
 * goes back to MainActivity in EXTRA_PURCHASES (their JSON forms) with RESULT_OK; MainActivity
 * applies it with the server and consumes it.
 */
public class ProductActivity extends BaseActivity {
    public static final String EXTRA_PURCHASES = "purchases";

    public interface PurchaseListener {
        void onBuy(ProductInfo product);
    }

    /**
     * Created with the activity on the UI thread, so runnables posted to it run there; onDestroy
     * clears its queue.
     */
    final Handler handler = new Handler();
    BillingManager billingManager;
    ProductListAdapter adapter;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);
        setTitle(R.string.buy);
        progress = findViewById(R.id.progressProduct);

        // Stored in AppSettings before the adapter is built; the adapter is given no list here.
        AppSettings.getInstance(this).setProducts(loadProducts());
        adapter = new ProductListAdapter(this, new PurchaseListener() {
            @Override
            public void onBuy(ProductInfo product) {
                progress.setVisibility(View.VISIBLE);
                // billingManager is assigned at the end of onCreate, before any tap can reach this
                // listener.
                billingManager.launchPurchase(product.getId());
            }
        });
        ((ListView) findViewById(R.id.listProduct)).setAdapter(adapter);

        // Created last; the callback gets this activity so it can reach hideProgress, the adapter
        // and finishWithPurchases.
        billingManager = new BillingManager(this, new ProductBillingCallback(this));
    }

    /**
     * The products on sale, from the product_* string arrays.
     */
    private List<ProductInfo> loadProducts() {
        Resources res = getResources();
        // The four arrays are read by index of ids, so they must share length and order. A shorter
        // array throws ArrayIndexOutOfBoundsException, and a non-numeric price throws
        // NumberFormatException. e.g. ids[0], titles[0], prices[0] "1.99" and descriptions[0] make
        // a first product priced 1.99.
        String[] ids = res.getStringArray(R.array.product_ids);
        String[] titles = res.getStringArray(R.array.product_titles);
        String[] prices = res.getStringArray(R.array.product_prices);
        String[] descriptions = res.getStringArray(R.array.product_descriptions);
        List<ProductInfo> products = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            products.add(new ProductInfo(ids[i], titles[i], Double.parseDouble(prices[i]), descriptions[i]));
        }
        return products;
    }

    final void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    final void finishWithPurchases(List<Purchase> purchases) {
        ArrayList<String> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Each purchase is sent as its original JSON string, since the result extra is a
            // string list.
            list.add(purchase.getOriginalJson());
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PURCHASES, list));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The billing connection is ended and queued posts are removed before super.onDestroy, so
        // no posted runnable acts on the destroyed activity.
        billingManager.destroy();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
