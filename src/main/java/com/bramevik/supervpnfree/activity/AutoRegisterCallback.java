/*
 * Handles the reply to the automatic registration request made for AutoRegisterActivity. A
 * successful reply is copied field by field into the shared AppSettings instance. The user then
 * moves on to MainActivity and the registration screen closes. A network failure or a failed reply
 * hides the loading view, shows the retry view with a message and leaves the stored settings
 * unchanged.
 */
package com.bramevik.supervpnfree.activity;

import android.content.Intent;
import android.view.View;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.AppSettings;
import core.vpn.common.model.RegisterResult;
import core.vpn.common.model.UserAccount;

class AutoRegisterCallback implements ApiCallback<RegisterResult> {
    final AutoRegisterActivity activity;

    AutoRegisterCallback(AutoRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkError() {
        activity.loadingView.setVisibility(View.GONE);
        activity.retryView.setVisibility(View.VISIBLE);
        activity.messageText.setText(R.string.network_error_retry);
    }

    @Override
    public void onResponse(ApiResult<RegisterResult> result) {
        // The settings are written before MainActivity starts, so the next screen reads the new
        // token and account.
        if (result.isSuccess()) {
            RegisterResult data = result.getData();
            UserAccount account = data.getAccount();
            AppSettings settings = AppSettings.getInstance(activity);
            settings.setToken(data.getToken());
            settings.setAlias(data.getAlias());
            settings.setChannel(data.getChannel());
            settings.setUserAccount(account);
            // The user id is taken from the account object, so a successful result must carry a
            // non-null account.
            settings.setUserId(account.getId());
            settings.setRegion(data.getRegion());
            settings.setPlatform(data.getPlatform());
            settings.setDeviceId(data.getDeviceId());
            settings.setSessionKey(data.getSessionKey());
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            // finish() takes the registration screen off the back stack, so pressing back in
            // MainActivity does not return to it.
            activity.finish();
        } else {
            activity.loadingView.setVisibility(View.GONE);
            activity.retryView.setVisibility(View.VISIBLE);
            // Unlike onNetworkError, this shows the server's own message from the result rather
            // than a fixed string.
            activity.messageText.setText(result.getMessage());
        }
    }
}
