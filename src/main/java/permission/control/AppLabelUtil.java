package permission.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.log.Logger2;

/**
 * App state checks of the permission lists: apps the user froze, VPN apps and the game list.
 */
public final class AppLabelUtil {
    private static final String TAG = "AppLabelUtil";

    /** Installed games; null until refreshGameList first ran. */
    private static volatile Set<String> gameList;

    private AppLabelUtil() {
    }

    /**
     * A disabled app is still shown when the user froze it (disabled by the user, or disabled
     * until used), as opposed to an app the system or its installer disabled.
     */
    public static boolean isFrozenApp(ApplicationInfo info, Context context) {
        int state;
        try {
            state = context.getPackageManager().getApplicationEnabledSetting(info.packageName);
        } catch (IllegalArgumentException e) {
            // The package is not installed (any more).
            return false;
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    /**
     * True when the package has a VPN service: a service guarded by BIND_VPN_SERVICE that answers
     * the VpnService action.
     */
    public static boolean isBindVpnPackage(Context context, String packageName) {
        return getVpnServicePackages(context, packageName).contains(packageName);
    }

    /**
     * The packages of `packageInfos` that have a VPN service, in the order given.
     */
    public static List<String> getVpnPackages(Context context, List<PackageInfo> packageInfos) {
        Set<String> vpnPackages = getVpnServicePackages(context, null);
        List<String> result = new ArrayList<>();
        for (PackageInfo info : packageInfos) {
            if (vpnPackages.contains(info.packageName)) {
                result.add(info.packageName);
            }
        }
        return result;
    }

    /** Packages (only `packageName` when not null) with a VPN service. */
    private static Set<String> getVpnServicePackages(Context context, String packageName) {
        Intent intent = new Intent(VpnService.SERVICE_INTERFACE);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent,
                PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_DIRECT_BOOT_AWARE
                        | PackageManager.MATCH_DIRECT_BOOT_UNAWARE);
        Set<String> result = new HashSet<>();
        if (services == null) {
            return result;
        }
        for (ResolveInfo resolveInfo : services) {
            ServiceInfo service = resolveInfo.serviceInfo;
            if (service != null && android.Manifest.permission.BIND_VPN_SERVICE.equals(service.permission)) {
                result.add(service.packageName);
            }
        }
        return result;
    }

    /** True until the game list has been loaded once. */
    public static boolean shouldRefreshGameList() {
        return gameList == null;
    }

    /**
     * Reloads the game list: the installed packages that declare themselves games (category game,
     * or the older isGame flag).
     */
    public static void refreshGameList(Context context) {
        Set<String> games = new HashSet<>();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(
                PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ApplicationInfo info : apps) {
            if (info.category == ApplicationInfo.CATEGORY_GAME
                    || (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                games.add(info.packageName);
            }
        }
        gameList = games;
        Logger2.debugWithTag(TAG, "refreshGameList: " + games.size() + " games");
    }

    /** True when the package is on the game list; false before the list is loaded. */
    public static boolean isGameListed(String packageName) {
        Set<String> games = gameList;
        return games != null && games.contains(packageName);
    }
}
