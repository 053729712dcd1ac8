/*
 * Drives the ticket screen through four view states: loading, retry, list with retry text, and
 * list only. Each state sets the progress bar, retry text, list and new-ticket button together.
 * onCreate wires the button and item clicks and starts loadTickets. The open-ticket dialog
 * switches between a content view and a non-cancelable loading view, and getLogTail supplies up to
 * 250 lines of the VPN log. A RESULT_OK under request code 2003 updates one ticket in the adapter.
 */
package com.bramevik.supervpnfree.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.adapter.TicketListAdapter;
import com.bramevik.supervpnfree.logic.CharonVpnService;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.model.AppSettings;
import core.vpn.common.model.Ticket;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.AppInfoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's support tickets and opens new ones. loadTickets reports to listCallback,
 * which holds a TicketListCallback.
 */
public class TicketActivity extends BaseActivity {

	AppSettings appSettings;
	private ProgressBar loadingBar;
	TextView retryText;
	private ListView ticketList;
	ApiCallback<Ticket> sendCallback = new TicketSendCallback(this);
	private ApiCallback<Ticket> listCallback = new TicketListCallback(this);
	TicketListAdapter adapter;
	private Button newTicketButton;
	Dialog questionDialog;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		this.appSettings = AppSettings.getInstance(this);
		this.loadingBar = findViewById(R.id.loading);
		this.retryText = findViewById(R.id.textRetry);
		this.ticketList = findViewById(R.id.listTicket);
		this.newTicketButton = findViewById(R.id.btnNewTicket);
		this.newTicketButton.setOnClickListener(new NewTicketClickListener(this));
		this.ticketList.setOnItemClickListener(new TicketItemClickListener(this));

		this.adapter = new TicketListAdapter(this);
		this.ticketList.setAdapter(this.adapter);

		loadTickets();
	}

	/**
	 * Reads the VPN log keeping a window of its last lines, and returns the last 250, each ending
	 * in "\n". For a 1000-line log that gives lines 751 to 1000, the end of the file.
	 * Returns "" if the file is missing or any read fails.
	 */
	final String getLogTail() {
		// Cap on buffered lines: reaching 500 drops the oldest 250, so the buffer stays bounded
		// for a log of any size.
		final int MAX_LINES = 500;
		try {
			String filePath = CharonVpnService.getLogFile(this);
			File file = new File(filePath);
			if (!file.exists()) {
				return "";
			}

			// The list is trimmed as soon as it reaches 500 entries, so it never grows past this
			// initial capacity.
			List<String> lines = new ArrayList<String>(MAX_LINES);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
				if (lines.size() >= MAX_LINES) {
					lines.subList(0, MAX_LINES - 250).clear();
				}
			}

			reader.close();

			List<String> tail = new ArrayList<String>(250);
			// Short logs are returned whole, so a 40-line log gives all 40 lines.
			if (lines.size() > 250) {
				tail = lines.subList(lines.size() - 250, lines.size());
			} else {
				tail = lines;
			}

			StringBuilder logTail = new StringBuilder();
			for (String tailLine : tail) {
				logTail.append(tailLine).append("\n");
			}

			return logTail.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";


	}

	/**
	 * Switches to the loading state, then sends a listTicket request carrying both account
	 * credential pairs, the login type and the app identifiers. The reply goes to listCallback.
	 */
	final void loadTickets() {
		this.showLoading();

		UserAccount account = this.appSettings.getUserAccount();
		ApiRequest request = new ApiRequest();
		request.setBaseUrl(appSettings.getBaseUrl());
		request.setPath("/api/ticket/listTicket.json");
		request.addParam("username", account.getUsername());
		request.addParam("password", account.getPassword());
		request.addParam("signInUsername", account.getSignInUsername());
		request.addParam("signInPassword", account.getSignInPassword());
		// The login type is turned into text by string concatenation.
		request.addParam("loginType", account.getLoginType()+"");
		request.addParam("platform", "a");
		request.addParam("channel", AppInfoUtil.getChannel(this));
		request.addParam("alias", AppInfoUtil.getAlias(this));

		ApiClient.send(request, this.listCallback);
	}

	/**
	 * Unlike showListOnly, this keeps retryText visible beside the list.
	 */
	final void showList() {
		this.loadingBar.setVisibility(View.GONE);
		this.retryText.setVisibility(View.VISIBLE);
		this.ticketList.setVisibility(View.VISIBLE);
		this.newTicketButton.setVisibility(View.GONE);
	}

	final void showListOnly() {
		this.loadingBar.setVisibility(View.GONE);
		this.retryText.setVisibility(View.GONE);
		this.ticketList.setVisibility(View.VISIBLE);
		this.newTicketButton.setVisibility(View.GONE);
	}

	private void showLoading() {
		this.loadingBar.setVisibility(View.VISIBLE);
		this.retryText.setVisibility(View.GONE);
		this.ticketList.setVisibility(View.GONE);
		// Every view-state method here hides newTicketButton.
		this.newTicketButton.setVisibility(View.GONE);
	}

	final void showOpenDialog() {
		// Only one open-ticket dialog exists at a time, because any earlier one is dismissed
		// first.
		if (this.questionDialog != null) {
			this.questionDialog.dismiss();
		}

		this.questionDialog = new Dialog(this);
		this.questionDialog.setContentView(R.layout.ticket_open_dialog);
		this.questionDialog.setTitle(R.string.ticket_open);

		final EditText textView = this.questionDialog.findViewById(R.id.editContent);
		textView.requestFocus();

		// Asks the window to show the keyboard as well as requesting it directly, with focus
		// already on the text field.
		this.questionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
		}

		Button btnSend = this.questionDialog.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new TicketSubmitClickListener(this, textView));

		this.questionDialog.show();
		// Forces the content view visible and the loading bar hidden, whatever the layout's
		// initial visibility.
		showDialogContent(this.questionDialog);
	}

	/**
	 * Hides the form behind the loading bar and blocks both back and outside-touch cancelling
	 * until showDialogContent is called.
	 */
	final void showDialogLoading(Dialog dialog) {
		if (dialog == null) {
			return;
		}

		ProgressBar loading = dialog.findViewById(R.id.loading);
		View dialogWrap = dialog.findViewById(R.id.dialogWrap);
		loading.setVisibility(View.VISIBLE);
		dialogWrap.setVisibility(View.GONE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	final void showDialogContent(Dialog dialog) {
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

	final void showRetry() {
		this.loadingBar.setVisibility(View.GONE);
		this.retryText.setVisibility(View.VISIBLE);
		this.ticketList.setVisibility(View.GONE);
		this.newTicketButton.setVisibility(View.GONE);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts only RESULT_OK with a non-zero int "ticketId" extra, the kind
		// TicketDetailActivity.markViewed sets. 0 is the default for a missing extra, so it is
		// ignored.
		if (requestCode == 2003 &&
				resultCode == RESULT_OK && data != null && data.getIntExtra("ticketId", 0) != 0) {
			this.adapter.updateTicket(data.getIntExtra("ticketId", 0));
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_ticket, menu);
		// Inflates the ticket menu, whose questions item opens the new-ticket dialog.
		return super.onCreateOptionsMenu(menu);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog window does not outlive the activity.
		if (this.questionDialog != null) {
			this.questionDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.questions:
				showOpenDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
