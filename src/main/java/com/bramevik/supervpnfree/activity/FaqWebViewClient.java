/*
 * WebView client for FaqActivity that clears the loading indicator when a page finishes or fails,
 * and shows a short error toast on failure.
 */
package com.bramevik.supervpnfree.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

class FaqWebViewClient extends WebViewClient {
    final FaqActivity activity;

    FaqWebViewClient(FaqActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.hideLoading();
    }

    /**
     * The four-argument form is the older error callback, and the framework still routes
     * main-frame load errors to it.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.hideLoading();
        Toast.makeText(activity, R.string.loading_error_msg, Toast.LENGTH_SHORT).show();
    }
}
