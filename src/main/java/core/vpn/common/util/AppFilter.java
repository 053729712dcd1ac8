/*
 * Holds a fixed set of package names kept out of the tunnel; it contains one package, and because
 * the set is unmodifiable, add or remove by a caller throws UnsupportedOperationException.
 */
package core.vpn.common.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Apps whose traffic never goes through the tunnel.
 */
public class AppFilter {
    private static final Set<String> EXCLUDED_APPS = Collections.unmodifiableSet(new HashSet<>(
            Collections.singletonList("com.ghpurefreepremiumvpn.ghbestfaster")));

    public static Set<String> getExcludedApps() {
        return EXCLUDED_APPS;
    }
}
