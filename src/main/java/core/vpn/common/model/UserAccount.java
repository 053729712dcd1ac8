/*
 * Holds the server's view of one account: device credentials, an optional sign-in pair, VIP state
 * and expiry, display data and fallback credentials. AppSettings stores the whole object as JSON.
 * signOut is the only method here that changes an instance after it is built.
 */
package core.vpn.common.model;

/**
 * The server's account. loginType 0 device, 1 Google; vipType 0 free, 1 VIP, 2 VIP trial.
 */
public class UserAccount {
    private long id;
    private String username;
    private String password;
    private String signInUsername;
    private String signInPassword;
    private int loginType;
    private int vipType;
    private long vipExpireTime;
    private String vipExpireText;
    private String displayName;
    private boolean signedIn;
    private boolean recoverRequired;
    private int timeoutSeconds;
    private String fallbackUsername;
    private String fallbackPassword;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSignInUsername() {
        return signInUsername;
    }

    public String getSignInPassword() {
        return signInPassword;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getVipType() {
        return vipType;
    }

    public long getVipExpireTime() {
        return vipExpireTime;
    }

    public String getVipExpireText() {
        return vipExpireText;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Drops the Google sign-in and its credentials (the device account stays); returns this account. */
    public UserAccount signOut() {
        signedIn = false;
        // These become empty strings rather than null; StatusReporter checks for a non-empty
        // sign-in username, so a signed-out account stops sending the sign-in pair.
        signInUsername = "";
        signInPassword = "";
        // The change is only in memory; it persists once the returned account is passed to
        // AppSettings.setUserAccount.
        return this;
    }

    public boolean isRecoverRequired() {
        return recoverRequired;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getFallbackUsername() {
        return fallbackUsername;
    }

    public String getFallbackPassword() {
        return fallbackPassword;
    }
}
