/*
 * Gathers device and app facts: version code, a random username, manufacturer, device id and
 * subscriber id. Where the system may give nothing or throw, the getter returns 0 or an empty
 * string instead of failing.
 */
package core.vpn.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import core.vpn.common.model.AppSettings;

import java.util.UUID;

public class DeviceInfoUtil {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A new random username for registration.
     */
    public static String generateUsername(Context context) {
        // A UUID's 32 hex digits without dashes are cut to the first 15 and prefixed with "a",
        // giving 16 characters that always start with a letter.
        return "a" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /**
     * The id the server gave at registration, else the system's Android id.
     */
    public static String getDeviceId(Context context) {
        String saved = AppSettings.getInstance(context).getDeviceId();
        if (StringUtil.isNotEmpty(saved)) {
            return saved;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The SIM's subscriber id, or "" where the system does not give it.
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = manager == null ? null : manager.getSubscriberId();
            // getSubscriberId throws SecurityException without the phone-state permission, and the
            // catch turns that into an empty string.
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }
}
