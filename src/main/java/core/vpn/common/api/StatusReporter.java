/*
 * Sends three kinds of status reports to the API, each as its own request to a fixed path. Each
 * public report method first asks newRequest for a request carrying the saved account's
 * credentials, returns silently when that gives null, adds its own parameters and hands the
 * request to post. post queues ApiClient.send on the given handler's thread with a callback that
 * does nothing with either the answer or a network error.
 */
package core.vpn.common.api;

import android.content.Context;
import android.os.Handler;

import com.bramevik.supervpnfree.logic.GatewaySpeed;
import com.bramevik.supervpnfree.logic.VpnStateService;
import com.google.gson.Gson;

import core.vpn.common.model.AppSettings;
import core.vpn.common.model.UserAccount;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports connection status, error details and gateway speeds to the API. The request is built
 * on the calling thread and sent through the given handler; answers are ignored. Nothing is
 * sent without an account.
 */
public class StatusReporter {

    public static void reportStatus(Context context, Handler handler, AppSettings settings,
            String gateway, int status, int errorCode) {
        ApiRequest request = newRequest(settings, "/api/status/report.json");
        if (request == null) {
            return;
        }
        request.addParam("gateway", gateway);
        request.addParam("status", String.valueOf(status));
        request.addParam("errorCode", String.valueOf(errorCode));
        post(handler, request);
    }

    public static void reportErrorDetail(Context context, Handler handler, AppSettings settings,
            String gateway, int status, int errorCode, String type, String reconnect) {
        ApiRequest request = newRequest(settings, "/api/status/errorDetail.json");
        if (request == null) {
            return;
        }
        request.addParam("gateway", gateway);
        request.addParam("status", String.valueOf(status));
        request.addParam("errorCode", String.valueOf(errorCode));
        request.addParam("type", type);
        request.addParam("reconnect", reconnect);
        post(handler, request);
    }

    /**
     * Sends the speeds as a JSON array of {"server", "speed"}.
     */
    public static void reportGatewaySpeeds(Context context, Handler handler, AppSettings settings,
            List<GatewaySpeed> speeds) {
        ApiRequest request = newRequest(settings, "/api/status/gatewaySpeed.json");
        if (request == null) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // Locks on the list itself while copying it, so the copy is consistent only if other
        // writers also synchronize on the same list; each entry becomes an insertion-ordered map,
        // giving for example [{"server":"host1","speed":120}].
        synchronized (speeds) {
            for (GatewaySpeed speed : speeds) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("server", speed.getGatewayVo().getServer());
                item.put("speed", speed.getSpeed());
                list.add(item);
            }
        }
        // The whole list goes out as one JSON string parameter, not as separate form fields.
        request.addParam("speeds", new Gson().toJson(list));
        post(handler, request);
    }

    public static int toErrorCode(VpnStateService.ErrorState error, Context context) {
        // The number is the constant's position in ErrorState's declaration, so reordering those
        // constants changes the codes the server receives.
        return error.ordinal();
    }

    /**
     * Returns null when no account is saved, which every caller takes as the signal to send
     * nothing; otherwise the request carries the saved base URL, the path and the device
     * credentials.
     */
    private static ApiRequest newRequest(AppSettings settings, String path) {
        UserAccount account = settings.getUserAccount();
        if (account == null) {
            return null;
        }
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(settings.getBaseUrl());
        request.setPath(path);
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        // The sign-in pair is added only for a non-empty sign-in username; an account passed
        // through UserAccount.signOut has an empty one, so it sends only the device credentials.
        if (account.getSignInUsername() != null && account.getSignInUsername().length() > 0) {
            request.addParam("signInUsername", account.getSignInUsername());
            request.addParam("signInPassword", account.getSignInPassword());
        }
        return request;
    }

    private static void post(Handler handler, final ApiRequest request) {
        // The request is built on the caller's thread but sent on the handler's thread; nothing
        // here touches it after posting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ApiClient.send(request, new IgnoreAnswer());
            }
        });
    }

    /**
     * Both callbacks are empty, so failures are dropped and nothing is retried.
     */
    private static class IgnoreAnswer implements ApiCallback<Object> {
        @Override
        public void onNetworkError() {
        }

        @Override
        public void onResponse(ApiResult<Object> result) {
        }
    }
}
