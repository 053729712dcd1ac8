/*
 * Keeps the app's persisted state in one private SharedPreferences file, one key per value, with
 * lists and objects stored as Gson JSON strings. A single instance per application context is
 * shared through getInstance, which also initializes FlagUtil. Typed getters read each key with a
 * built-in default. The private put helpers write each change through its own editor with apply,
 * so later reads see it at once while the disk write happens in the background. The initialized
 * flag is the only state kept in memory alone.
 */
package core.vpn.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import core.vpn.common.util.FlagUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's saved state, one SharedPreferences value per thing; objects are kept as Gson JSON.
 * Each setter applies at once.
 */
public class AppSettings {
    private static final String PREFS_NAME = "app_settings";
    /**
     * Shared instance; it is replaced whenever getInstance sees a different application context.
     */
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    /**
     * Set by init(); not saved, so it marks the first main screen of this process.
     */
    private boolean initialized = false;

    private AppSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context; it also gives FlagUtil its context.
     */
    public static synchronized AppSettings getInstance(Context context) {
        // Prefers the application context, so the shared instance keeps that rather than whatever
        // activity the caller passed; when getApplicationContext returns null, the given context
        // is used.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The identity comparison means a different application context rebuilds the instance and
        // calls FlagUtil.init again; the method being synchronized keeps two threads from building
        // two instances.
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
            FlagUtil.init(app);
        }
        return instance;
    }

    public void save() {
        // Commits an editor with no changes of its own; every setter here already writes through
        // apply.
        prefs.edit().commit();
    }

    // launches

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        initialized = true;
    }

    /**
     * Counts one launch; getSessionCounter is the number of launches so far.
     */
    public void markLaunched() {
        // Read then write: with the default 0, the first call stores 1 and the second stores 2.
        putInt("sessionCounter", getSessionCounter() + 1);
    }

    public int getSessionCounter() {
        return prefs.getInt("sessionCounter", 0);
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public void setRated() {
        putBoolean("rated", true);
    }

    public boolean isShareShown() {
        return prefs.getBoolean("shareShown", false);
    }

    public void setShareShown() {
        putBoolean("shareShown", true);
    }

    public boolean isBatteryAlertShown() {
        return prefs.getBoolean("batteryAlertShown", false);
    }

    public void setBatteryAlertShown() {
        putBoolean("batteryAlertShown", true);
    }

    public boolean isBatterySaveShown() {
        return prefs.getBoolean("batterySaveShown", false);
    }

    public void setBatterySaveShown() {
        putBoolean("batterySaveShown", true);
    }

    // account and registration

    public UserAccount getUserAccount() {
        // Null when no account was ever saved, which StatusReporter treats as nothing to send;
        // each call decodes a fresh object, so changes to it are kept only through setUserAccount.
        return fromJson("userAccount", UserAccount.class);
    }

    public void setUserAccount(UserAccount account) {
        // A null account removes the key, since putString with null acts as remove, so
        // getUserAccount then returns null.
        putJson("userAccount", account);
    }

    public void setUserId(long userId) {
        prefs.edit().putLong("userId", userId).apply();
    }

    public void setToken(String token) {
        putString("token", token);
    }

    public void setSessionKey(String sessionKey) {
        putString("sessionKey", sessionKey);
    }

    public String getAlias() {
        return prefs.getString("alias", null);
    }

    public void setAlias(String alias) {
        putString("alias", alias);
    }

    public String getChannel() {
        return prefs.getString("channel", null);
    }

    public void setChannel(String channel) {
        putString("channel", channel);
    }

    public void setRegion(String region) {
        putString("region", region);
    }

    public void setPlatform(String platform) {
        putString("platform", platform);
    }

    public String getDeviceId() {
        return prefs.getString("deviceId", null);
    }

    public void setDeviceId(String deviceId) {
        putString("deviceId", deviceId);
    }

    public String getPhotoUrl() {
        return prefs.getString("photoUrl", null);
    }

    public void setPhotoUrl(String photoUrl) {
        putString("photoUrl", photoUrl);
    }

    // server

    /**
     * The saved base URL, or R.string.api_base_url.
     */
    public String getBaseUrl() {
        // A saved value always wins over the resource default; setBaseUrl never stores null or an
        // empty string, so the default is used only until the first URL is saved.
        String url = prefs.getString("baseUrl", null);
        return url != null ? url : context.getString(R.string.api_base_url);
    }

    /**
     * A null or empty URL is ignored.
     */
    public void setBaseUrl(String url) {
        if (url != null && url.length() > 0) {
            putString("baseUrl", url);
        }
    }

    public void saveGeo(String geo) {
        putString("geo", geo);
    }

    public void saveUserIp(String userIp) {
        putString("userIp", userIp);
    }

    public void saveGatewayHosts(List<String> hosts) {
        putJson("gatewayHosts", hosts);
    }

    public void saveFailedGateways(List<String> gateways) {
        putJson("failedGateways", gateways);
    }

    public boolean isReportSpeed() {
        // Defaults to true while the key has never been written.
        return prefs.getBoolean("reportSpeed", true);
    }

    // configuration from /api/location.json

    public List<LocationInfo> getLocations() {
        // The anonymous TypeToken subclass keeps the element type for Gson; a missing key gives an
        // empty list rather than null.
        return fromJsonList("locations", new TypeToken<List<LocationInfo>>() {}.getType());
    }

    public void setLocations(List<LocationInfo> locations) {
        // Null removes the key, after which getLocations gives an empty list.
        putJson("locations", locations == null ? null : new ArrayList<>(locations));
    }

    public boolean isPurchaseEnabled() {
        // Purchases default to on while all three ad switches default to off until a value is
        // stored.
        return prefs.getBoolean("purchaseEnabled", true);
    }

    public void setPurchaseEnabled(boolean enabled) {
        putBoolean("purchaseEnabled", enabled);
    }

    public boolean isBannerEnabled() {
        return prefs.getBoolean("bannerEnabled", false);
    }

    public void setBannerEnabled(boolean enabled) {
        putBoolean("bannerEnabled", enabled);
    }

    public boolean isNativeEnabled() {
        return prefs.getBoolean("nativeEnabled", false);
    }

    public void setNativeEnabled(boolean enabled) {
        putBoolean("nativeEnabled", enabled);
    }

    public boolean isInterstitialEnabled() {
        return prefs.getBoolean("interstitialEnabled", false);
    }

    public void setInterstitialEnabled(boolean enabled) {
        putBoolean("interstitialEnabled", enabled);
    }

    public String getAdUrl() {
        return prefs.getString("adUrl", null);
    }

    public void setAdUrl(String adUrl) {
        putString("adUrl", adUrl);
    }

    public String getAdText() {
        return prefs.getString("adText", null);
    }

    public void setAdText(String adText) {
        putString("adText", adText);
    }

    public int getFreePingMs() {
        // 0 while no configuration has set it; the same holds for freePingLimit.
        return prefs.getInt("freePingMs", 0);
    }

    public void setFreePingMs(int freePingMs) {
        putInt("freePingMs", freePingMs);
    }

    public int getFreePingLimit() {
        return prefs.getInt("freePingLimit", 0);
    }

    public void setFreePingLimit(int freePingLimit) {
        putInt("freePingLimit", freePingLimit);
    }

    public UpdateInfo getUpdateInfo() {
        // Null while none has been saved.
        return fromJson("updateInfo", UpdateInfo.class);
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        putJson("updateInfo", updateInfo);
    }

    public boolean isAutoConnect() {
        return prefs.getBoolean("autoConnect", false);
    }

    public void setAutoConnect(boolean autoConnect) {
        putBoolean("autoConnect", autoConnect);
    }

    public void setRouteConfig(String routeConfig) {
        putString("routeConfig", routeConfig);
    }

    public void setServerConfig(String serverConfig) {
        putString("serverConfig", serverConfig);
    }

    // selected location

    /**
     * The selected location's id, or null.
     */
    public String getLastLocation() {
        return prefs.getString("lastLocation", null);
    }

    public String getSelectedLocationName() {
        return prefs.getString("lastLocationName", null);
    }

    public void setSelectedLocation(String id, String name) {
        // Id and name are replaced together in a single apply, so readers see either the old pair
        // or the new one.
        prefs.edit().putString("lastLocation", id).putString("lastLocationName", name).apply();
    }

    /**
     * The entry of locations whose id is the selected one, or null.
     */
    public LocationInfo findSelectedLocation(List<LocationInfo> locations) {
        String id = getLastLocation();
        if (id == null || locations == null) {
            return null;
        }
        // Matches by id alone, the same rule LocationInfo.equals uses; if the list holds the same
        // id twice, the first entry wins.
        for (LocationInfo location : locations) {
            if (id.equals(location.getId())) {
                return location;
            }
        }
        return null;
    }

    // products

    public List<ProductInfo> getProducts() {
        return fromJsonList("products", new TypeToken<List<ProductInfo>>() {}.getType());
    }

    public void setProducts(List<ProductInfo> products) {
        putJson("products", products);
    }

    // smart route

    public boolean isSmartRouteOn() {
        return prefs.getBoolean("smartRouteOn", false);
    }

    public void setSmartRouteOn(boolean on) {
        putBoolean("smartRouteOn", on);
    }

    /**
     * Packages chosen for the tunnel in smart route, in the order they were chosen.
     */
    public synchronized List<String> getAllowedApps() {
        return fromJsonList("allowedApps", new TypeToken<List<String>>() {}.getType());
    }

    public boolean isAppSelected(String packageName) {
        // Decodes the whole list from JSON on every call.
        return getAllowedApps().contains(packageName);
    }

    public synchronized void setAppSelected(String packageName, boolean selected) {
        List<String> apps = getAllowedApps();
        // Removing first keeps each package at most once, and selecting an already chosen one
        // moves it to the end: with [a, b], selecting a again gives [b, a].
        apps.remove(packageName);
        if (selected) {
            apps.add(packageName);
        }
        // The read, change and write all run under the instance lock shared with getAllowedApps,
        // so two toggles from different threads do not overwrite each other's change.
        putJson("allowedApps", apps);
    }

    // storage

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putJson(String key, Object value) {
        // A null value reaches putString as null, which removes the key.
        putString(key, value == null ? null : gson.toJson(value));
    }

    private <T> T fromJson(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        // Stored text that Gson cannot parse makes fromJson throw JsonSyntaxException to the
        // caller.
        return json == null ? null : gson.fromJson(json, type);
    }

    private <T> List<T> fromJsonList(String key, Type type) {
        String json = prefs.getString(key, null);
        // Gson gives null for the JSON text null, which also becomes an empty list; every call
        // returns a new mutable list, which is what lets setAppSelected edit it and store it back.
        List<T> list = json == null ? null : gson.<List<T>>fromJson(json, type);
        return list == null ? new ArrayList<T>() : list;
    }
}
