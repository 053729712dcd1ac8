/*
 * Adapter for the products offered in ProductActivity. The product list is read once from
 * AppSettings when the adapter is built. Each row shows the title, a dollar price and a
 * description, and its buy button gets a ProductBuyClickListener bound to that product and to this
 * adapter. Each row's tag holds its ProductInfo.
 */
package com.bramevik.supervpnfree.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.ProductActivity;

import core.vpn.common.model.AppSettings;
import core.vpn.common.model.ProductInfo;
import core.vpn.common.util.AppInfoUtil;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private AppSettings settings;
    /**
     * Package-private so ProductBuyClickListener in this package can reach it through the adapter.
     */
    ProductActivity.PurchaseListener listener;
    private List<ProductInfo> products;

    public ProductListAdapter(Context context, ProductActivity.PurchaseListener listener) {
        this.context = context;
        this.settings = AppSettings.getInstance(context);
        // The list is taken once here, and the adapter has no setter to replace it.
        this.products = settings.getProducts();
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_item, null);
        }
        ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
        TextView txtName = convertView.findViewById(R.id.textName);
        TextView txtPrice = convertView.findViewById(R.id.textPrice);
        TextView txtDesc = convertView.findViewById(R.id.textDesc);
        Button btnBuy = convertView.findViewById(R.id.btnBuy);
        ProductInfo product = products.get(position);
        txtName.setText(product.getTitle());
        // The dollar sign is a fixed prefix added here in front of the text that
        // AppInfoUtil.formatPrice returns.
        txtPrice.setText("$" + AppInfoUtil.formatPrice(product.getPrice()));
        txtDesc.setText(product.getDescription());
        // A new listener is bound on every bind, so a recycled row's button always acts on the
        // product now at that position.
        btnBuy.setOnClickListener(new ProductBuyClickListener(this, product));
        // Tagging the row with its product lets code holding only the view get the ProductInfo
        // back.
        convertView.setTag(product);
        return convertView;
    }

}
