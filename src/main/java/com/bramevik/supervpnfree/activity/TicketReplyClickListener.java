/*
 * Builds and sends a reply to an open support ticket using the text typed in TicketDetailActivity,
 * after checking that the text is not empty. The request carries both stored credential pairs, the
 * login type, the app channel and alias, the ticket id and a flag marking the message as from the
 * user.
 */
package com.bramevik.supervpnfree.activity;

import android.view.View;
import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.AppInfoUtil;

/**
 * Sends a reply to the ticket in TicketDetailActivity. The result goes to the activity's
 * replyCallback.
 */
class TicketReplyClickListener implements View.OnClickListener {
    final TicketDetailActivity activity;

    TicketReplyClickListener(TicketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        sendReply();
    }

    private void sendReply() {
        // The text is taken untrimmed, so only a zero-length string is rejected and a reply of
        // spaces is sent as it is.
        String text = activity.input.getText().toString();
        if (text.equals("") || text == null) {
            Toast.makeText(activity, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // A user account must already be stored in settings; its fields supply both credential
        // pairs and the login type.
        UserAccount account = activity.appSettings.getUserAccount();
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(activity.appSettings.getBaseUrl());
        request.setPath("/api/ticket/reply.json");
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("signInUsername", account.getSignInUsername());
        request.addParam("signInPassword", account.getSignInPassword());
        // Concatenating with "" turns the numeric login type into a string, matching every other
        // addParam call here, which all pass strings.
        request.addParam("loginType", "" + account.getLoginType());
        request.addParam("platform", "a");
        request.addParam("channel", AppInfoUtil.getChannel(activity));
        request.addParam("alias", AppInfoUtil.getAlias(activity));
        // The ticket id held by the activity selects which ticket the reply is added to.
        request.addParam("ticketId", activity.ticketId);
        request.addParam("fromUser", "true");
        request.addParam("content", text);
        ApiClient.send(request, activity.replyCallback);
    }
}
