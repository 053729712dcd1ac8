/*
 * Gives the system wall clock in milliseconds since the epoch.
 */
package core.vpn.common.util;

public class TimeUtil {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
