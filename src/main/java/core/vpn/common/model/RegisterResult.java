/*
 * Carries the decoded registration answer: the new account plus a token, alias, channel, region,
 * platform, device id and session key. AppSettings has a setter for each of these, and AppInfoUtil
 * and DeviceInfoUtil prefer the saved alias, channel and device id over built-in values.
 */
package core.vpn.common.model;

/**
 * Answer of /api/register.json.
 */
public class RegisterResult {
    private UserAccount account;
    private String token;
    private String alias;
    private String channel;
    private String region;
    private String platform;
    private String deviceId;
    private String sessionKey;

    public UserAccount getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getAlias() {
        return alias;
    }

    public String getChannel() {
        return channel;
    }

    public String getRegion() {
        return region;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
