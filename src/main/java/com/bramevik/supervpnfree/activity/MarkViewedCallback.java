/*
 * Only logs the outcome of marking a ticket viewed, sending network errors and the server's
 * message to DebugLog. The activity passed in is not kept, so nothing on screen changes.
 */
package com.bramevik.supervpnfree.activity;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.DebugLog;

/**
 * The viewed mark needs no answer: TicketDetailActivity.markViewed sets the result itself.
 */
class MarkViewedCallback implements ApiCallback<UserAccount> {
    MarkViewedCallback(TicketDetailActivity activity) {
    }

    @Override
    public void onNetworkError() {
        DebugLog.log("setViewed: network error");
    }

    @Override
    public void onResponse(ApiResult<UserAccount> result) {
        DebugLog.log("setViewed: " + result.getMessage());
    }
}
