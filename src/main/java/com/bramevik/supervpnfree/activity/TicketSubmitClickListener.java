/*
 * Click handler that submits a new support ticket from TicketActivity. It trims the text in the
 * given EditText and rejects an empty result with a toast. Otherwise it posts a ticket built from
 * the stored account credentials, the app channel and alias, the text and the activity's log tail.
 * The reply goes to the activity's sendCallback, which later either dismisses the dialog or
 * restores its content.
 */
package com.bramevik.supervpnfree.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.AppInfoUtil;

class TicketSubmitClickListener implements View.OnClickListener {
    final TicketActivity activity;
    final EditText editText;

    TicketSubmitClickListener(TicketActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        // Trimming first means input of only whitespace, such as three spaces, ends up with length
        // 0 and is rejected.
        String content = editText.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(activity, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        UserAccount account = activity.appSettings.getUserAccount();
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(activity.appSettings.getBaseUrl());
        request.setPath("/api/ticket/new.json");
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("signInUsername", account.getSignInUsername());
        request.addParam("signInPassword", account.getSignInPassword());
        request.addParam("loginType", "" + account.getLoginType());
        request.addParam("platform", "a");
        request.addParam("channel", AppInfoUtil.getChannel(activity));
        request.addParam("alias", AppInfoUtil.getAlias(activity));
        request.addParam("fromUser", "true");
        request.addParam("content", content);
        // The value returned by the activity's getLogTail is sent in the log parameter together
        // with the question.
        request.addParam("log", activity.getLogTail());
        ApiClient.send(request, activity.sendCallback);
        // The dialog switches to its loading state after the request is handed to ApiClient;
        // TicketSendCallback later dismisses it on success or restores its content on failure.
        activity.showDialogLoading(activity.questionDialog);
    }
}
