/*
 * Carries the decoded acquire answer: the server's view of the account, the client's country and
 * address, and two gateway lists. The list getters return a fresh empty list when the answer had
 * none, so callers can iterate without checking for null.
 */
package core.vpn.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of /api/acquire.json: the account as the server sees it and the gateways to try.
 */
public class AcquireResponse {
    private UserAccount userAccount;
    private String geo;
    private String userIp;
    private List<GatewayVo> gateways;
    private List<GatewayVo> relayGateways;

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getGeo() {
        return geo;
    }

    public String getUserIp() {
        return userIp;
    }

    public List<GatewayVo> getGateways() {
        return gateways == null ? new ArrayList<GatewayVo>() : gateways;
    }

    public List<GatewayVo> getRelayGateways() {
        return relayGateways == null ? new ArrayList<GatewayVo>() : relayGateways;
    }
}
