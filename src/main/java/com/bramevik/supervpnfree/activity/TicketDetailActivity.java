/*
 * Shows one ticket's thread, with the id taken from the "id" intent extra. onCreate shows the
 * loading state and sends a ticketDetail request whose reply goes to viewedCallback. markViewed
 * sends setViewed to markViewedCallback and also sets RESULT_OK with the id as an int extra for
 * the calling screen. The reply button gets a TicketReplyClickListener, and the view switches
 * between loading, retry and content states.
 */
package com.bramevik.supervpnfree.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.adapter.TicketDetailAdapter;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.model.AppSettings;
import core.vpn.common.model.Ticket;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.AppInfoUtil;

public class TicketDetailActivity extends BaseActivity {

	AppSettings appSettings;
	private ProgressBar loadingBar;
	TextView retryText;
	private ListView ticketList;
	ApiCallback<Ticket> replyCallback = new DetailCallback(this);
	private ApiCallback<Ticket> viewedCallback = new ViewedCallback(this);
	private ApiCallback<UserAccount> markViewedCallback = new MarkViewedCallback(this);
	String ticketId;
	TicketDetailAdapter adapter;
	private Button replyButton;
	EditText input;
	Dialog dialog;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_detail);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Kept as a string, but markViewed later requires it to parse as a decimal int, such as
		// "42".
		this.ticketId = getIntent().getStringExtra("id");
		this.appSettings = AppSettings.getInstance(this);
		this.loadingBar = findViewById(R.id.loading);
		this.retryText = findViewById(R.id.textRetry);
		this.input = findViewById(R.id.input);
		this.ticketList = findViewById(R.id.listTicket);
		this.adapter = new TicketDetailAdapter(this);
		this.ticketList.setAdapter(this.adapter);

		this.replyButton = findViewById(R.id.btnReply);
		this.replyButton.setOnClickListener(new TicketReplyClickListener(this));

		this.loadDetail();
	}

	/**
	 * Sends the same credential and app fields as markViewed, plus ticketId. The two requests
	 * differ only in path and callback.
	 */
	private void loadDetail() {
		this.showLoading();
		UserAccount account = this.appSettings.getUserAccount();
		ApiRequest request = new ApiRequest();
		request.setBaseUrl(this.appSettings.getBaseUrl());
		request.setPath("/api/ticket/ticketDetail.json");
		request.addParam("username", account.getUsername());
		request.addParam("password", account.getPassword());
		request.addParam("signInUsername", account.getSignInUsername());
		request.addParam("signInPassword", account.getSignInPassword());
		request.addParam("loginType", account.getLoginType()+"");
		request.addParam("platform", "a");
		request.addParam("channel", AppInfoUtil.getChannel(this));
		request.addParam("alias", AppInfoUtil.getAlias(this));
		request.addParam("ticketId", this.ticketId);

		ApiClient.send(request, this.viewedCallback);
	}

	final void markViewed() {
		UserAccount account = this.appSettings.getUserAccount();
		ApiRequest request = new ApiRequest();
		request.setBaseUrl(this.appSettings.getBaseUrl());
		request.setPath("/api/ticket/setViewed.json");
		request.addParam("username", account.getUsername());
		request.addParam("password", account.getPassword());
		request.addParam("signInUsername", account.getSignInUsername());
		request.addParam("signInPassword", account.getSignInPassword());
		request.addParam("loginType", account.getLoginType()+"");
		request.addParam("platform", "a");
		request.addParam("channel", AppInfoUtil.getChannel(this));
		request.addParam("alias", AppInfoUtil.getAlias(this));
		request.addParam("ticketId", this.ticketId);

		// setResult does not wait for markViewedCallback, so the caller receives the id as soon as
		// this method runs.
		ApiClient.send(request, this.markViewedCallback);

		Intent intent = new Intent();
		// Integer.parseInt throws NumberFormatException for a null or non-numeric id: "42" gives
		// 42, while "abc" throws.
		intent.putExtra("ticketId", Integer.parseInt(this.ticketId));
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog does not outlive the activity.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	/**
	 * The reply button is shown only in this state; loading and retry both hide it.
	 */
	final void showContent() {
		this.loadingBar.setVisibility(View.GONE);
		this.retryText.setVisibility(View.GONE);
		this.ticketList.setVisibility(View.VISIBLE);
		this.replyButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the dialog, swaps its loading bar for the content wrap, and allows back cancelling but
	 * not outside touches.
	 */
	private void showDialogContent(Dialog dialog) {
		if (dialog == null) {
			return;
		}

		dialog.show();

		ProgressBar loading = dialog.findViewById(R.id.loading);
		View dialogWrap = dialog.findViewById(R.id.dialogWrap);
		loading.setVisibility(View.GONE);
		dialogWrap.setVisibility(View.VISIBLE);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}

	private void showLoading() {
		this.loadingBar.setVisibility(View.VISIBLE);
		this.retryText.setVisibility(View.GONE);
		this.ticketList.setVisibility(View.GONE);
		this.replyButton.setVisibility(View.GONE);
	}

	final void showRetry() {
		// Shows only the retry text, while the list and the reply button stay hidden.
		this.loadingBar.setVisibility(View.GONE);
		this.retryText.setVisibility(View.VISIBLE);
		this.ticketList.setVisibility(View.GONE);
		this.replyButton.setVisibility(View.GONE);
	}

}
