package core.vpn.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.bramevik.supervpnfree.logic.CharonVpnService;

import core.vpn.common.model.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class AppInfoUtil {
    private static final String DEFAULT_CHANNEL = "google";
    private static final String DEFAULT_ALIAS = "main";
    private static final int ERROR_LINES = 3;

    /**
     * The channel the server gave at registration, else the built-in one.
     */
    public static String getChannel(Context context) {
        String channel = AppSettings.getInstance(context).getChannel();
        return StringUtil.isNotEmpty(channel) ? channel : DEFAULT_CHANNEL;
    }

    /**
     * The alias the server gave at registration, else the built-in one.
     */
    public static String getAlias(Context context) {
        String alias = AppSettings.getInstance(context).getAlias();
        return StringUtil.isNotEmpty(alias) ? alias : DEFAULT_ALIAS;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * MD5 of the app's signing certificate in hex, or "" when there is none.
     */
    public static String getSign(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's country as its locale gives it, lower case (e.g. "us").
     */
    public static String getLocalGeo(Context context) {
        return Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }

    /**
     * The last lines of the charon log that tell of an error or failure, joined by "\n", or null.
     */
    public static String getLastError(Context context) {
        File file = new File(CharonVpnService.getLogFile(context));
        if (!file.exists()) {
            return null;
        }
        Deque<String> errors = new ArrayDeque<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.contains("error") || lower.contains("fail")) {
                    errors.addLast(line);
                    if (errors.size() > ERROR_LINES) {
                        errors.removeFirst();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return errors.isEmpty() ? null : String.join("\n", errors);
    }

    /**
     * The price with two decimals, e.g. 4.99.
     */
    public static String formatPrice(double price) {
        return String.format(Locale.US, "%.2f", price);
    }
}
