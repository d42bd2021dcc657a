/*
 * Two read-only sets fixed at class load: six package names and two uids, 0 for root and
 * Process.SYSTEM_UID; unmodifiableSet makes any add or remove throw.
 */
package security.whitelist;

import android.os.Process;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TrustedPackages {
    public static final Set<String> packageNames;
    public static final Set<Integer> uids;

    static {
        Set<String> info = new HashSet<>();
        info.add("com.coloros.phonemanager");
        info.add("com.heytap.openid");
        info.add("com.oplus.securitypermission");
        info.add("com.android.permissioncontroller");
        info.add("com.coloros.securepay");
        info.add("com.oplus.phonemanager");
        packageNames = Collections.unmodifiableSet(info);

        Set<Integer> info2 = new HashSet<>();
        info2.add(0);
        info2.add(Process.SYSTEM_UID);
        uids = Collections.unmodifiableSet(info2);
    }
}
