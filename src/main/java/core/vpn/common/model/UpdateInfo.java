/*
 * Describes the newest version the server knows: its code, name, release text, download link and
 * whether updating is required. AppSettings.setUpdateInfo stores it whole as JSON.
 */
package core.vpn.common.model;

/**
 * The newest app version the server knows.
 */
public class UpdateInfo {
    private int versionCode;
    private String versionName;
    private String description;
    private String downloadUrl;
    private boolean forceUpdate;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
