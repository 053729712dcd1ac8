/*
 * Writes debug messages to Logcat under one fixed tag; String.valueOf turns a null message into
 * the text "null".
 */
package core.vpn.common.util;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "VpnApp";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
