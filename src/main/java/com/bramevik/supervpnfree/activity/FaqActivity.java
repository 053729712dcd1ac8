/*
 * Loads faq.html from the configured base URL into a WebView, with a loading view shown over it.
 * FaqWebViewClient calls hideLoading when the page ends, and the up button closes the screen.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.model.AppSettings;

/**
 * Shows the FAQ page of the server. FaqWebViewClient hides the loading indicator when the page
 * ends.
 */
public class FaqActivity extends BaseActivity {

	private View loadingView;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Assigned before the client is attached and the load starts, so hideLoading always finds
		// the view set.
		this.loadingView = findViewById(R.id.loading);
		WebView webView = findViewById(R.id.webFaq);
		webView.setWebViewClient(new FaqWebViewClient(this));
		webView.loadUrl(AppSettings.getInstance(this).getBaseUrl() + "/faq.html");
	}

	/**
	 * Package-level so that FaqWebViewClient, in the same package, can call it.
	 */
	final void hideLoading() {
		this.loadingView.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
