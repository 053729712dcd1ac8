/*
 * Holds the decoded location answer: the location list plus switches, ad texts, limits, update
 * details and config strings. Fields missing from the answer keep Java defaults of false, 0 or
 * null, except getLocations, which gives an empty list. AppSettings has a setter with a matching
 * name for most of these values.
 */
package core.vpn.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of /api/location.json: locations and the app's switches.
 */
public class ConfigResponse {
    private List<LocationInfo> locations;
    private boolean bannerEnabled;
    private boolean nativeEnabled;
    private boolean interstitialEnabled;
    /**
     * May be null or empty; AppSettings.setBaseUrl ignores both.
     */
    private String baseUrl;
    private String adUrl;
    private String adText;
    /**
     * A missing value reads as false here, while AppSettings reports true for purchases before any
     * value is stored.
     */
    private boolean purchaseEnabled;
    private int freePingMs;
    private int freePingLimit;
    private UpdateInfo updateInfo;
    private boolean autoConnect;
    private String routeConfig;
    private String serverConfig;
    private String notice;

    public List<LocationInfo> getLocations() {
        return locations == null ? new ArrayList<LocationInfo>() : locations;
    }

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    public boolean isNativeEnabled() {
        return nativeEnabled;
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getAdText() {
        return adText;
    }

    public boolean isPurchaseEnabled() {
        return purchaseEnabled;
    }

    public int getFreePingMs() {
        return freePingMs;
    }

    public int getFreePingLimit() {
        return freePingLimit;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public String getRouteConfig() {
        return routeConfig;
    }

    public String getServerConfig() {
        return serverConfig;
    }

    public String getNotice() {
        return notice;
    }
}
