package core.vpn.common.model;

import android.content.pm.ApplicationInfo;

/**
 * An installed app as the smart route lists show it.
 */
public class AppInfo {
    public ApplicationInfo applicationInfo;
    public String label;
}
