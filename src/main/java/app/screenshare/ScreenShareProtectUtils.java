/*
 * Keeps a per-user secure setting that records which screen-share-sensitive apps are protected,
 * drawing on a catalogue built from a bundled asset plus a system config file or a region-specific
 * asset fallback. Package install and remove broadcasts are handled off the main thread and add
 * catalogue apps to the setting or drop them from it, while the public add and remove calls switch
 * an app between its plain entry and its "#off" entry. getSensitivePackageStates reconciles the
 * setting with the installed apps and schedules corrections on an executor. Whenever an entry
 * changes during an active media projection, the change is also pushed to PermissionCacheHolder.
 */
package app.screenshare;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oplus.settings.OplusSettings;
import com.valberen.securitypermission.screenshareprotect.ScreenShareProtectActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import pritenix.FeatureFlags;
import app.log.Logger2;
import app.region.RegionUtils;
import app.jaltalor.PermissionCacheHolder;
import analytics.Analytics;
import app.util.PackageUtils;
import app.util.TaskExecutor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import permission.control.PackageNameFilter;

public class ScreenShareProtectUtils {
    private static final String TAG = "ScreenShareProtectUtils";
    private static final String SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP = "screen_share_protect_sensitive_app";
    private static final String SETTING_NAME_SCREEN_SHARING_PROTECTION = "screen_sharing_protection";
    private static final String LOCAL_SENSITIVE_APP_LIST = "permission/screen_share_protect_list.xml";
    private static final String PERMISSION_INTERCEPT_SENSITIVE_APP_LIST = "permission/securepay_protect_app_init_lite.xml";
    private static final String SENSITIVE_APP_LIST = "securepay/protectedapp.xml";
    private static final String SENSITIVE_APP_LIST_EXP = "permission/securepay_protect_app_init_exp_lite.xml";
    private static final String TAG_ITEM = "item";
    private static final String ATTR_PKG = "pkg";
    /**
     * The setting is a comma-joined list whose entries are "pkg" (protected) or "pkg#off"
     * (switched off); entries for user 999 carry the user id as an extra part, e.g. "pkg#999" and
     * "pkg#999#off".
     */
    private static final String PKG_SUFFIX = "off";
    private static final String DELIMITER = "#";
    private static final String PKG_COMMA = ",";
    /**
     * Both caches are filled lazily and stay null after a failed load, so the next call retries;
     * they are never cleared during the process's lifetime.
     */
    private static ArrayList<String> localSensitiveApps;
    private static ArrayList<String> securePaySensitiveApps;
    /**
     * 7 × 24 × 3600 × 1000 ms, i.e. seven days between statistics reports.
     */
    private static final long SINGLE_CHECK_INTERVAL = 604800000L;
    /**
     * Held only in memory, so the first report after a process start always passes the interval
     * check.
     */
    private static long lastCheckTime = 0L;

    /**
     * Returns a fresh list each call, so callers may mutate it; the same package can appear twice
     * if both sources name it.
     */
    public static List<String> getSensitiveAppList(Context context) {
        ArrayList<String> sensitiveApps = new ArrayList<>();

        // The bundled list is parsed once; after that the static copy is reused.
        if (localSensitiveApps == null) {
            localSensitiveApps = loadLocalSensitiveAppList(context);
        }
        if (localSensitiveApps != null) {
            sensitiveApps.addAll(localSensitiveApps);
        }

        int userId = context.getUserId();
        // User 999 reads the config of user 0.
        if (userId == 999) {
            userId = 0;
        }

        ArrayList<String> securePaySensitiveAppList = null;
        // The system config is read on every call and is not cached; only its asset fallback is.
        try (InputStream inputStream = OplusSettings.readConfigAsUser(context, SENSITIVE_APP_LIST, userId, 0)) {
            securePaySensitiveAppList = parseSensitiveAppList(inputStream);
        } catch (Exception e) {
            Logger2.error(TAG, "getSensitiveAppList error: " + e.getMessage());
        }
        // A null here means the config could not be opened or parsed, so the bundled
        // region-specific asset is used instead.
        if (securePaySensitiveAppList == null) {
            if (securePaySensitiveApps == null) {
                try (InputStream inputStream = context.getAssets().open(
                        RegionUtils.isDomestic() ? PERMISSION_INTERCEPT_SENSITIVE_APP_LIST :
                                SENSITIVE_APP_LIST_EXP)) {
                    securePaySensitiveApps = parseSensitiveAppList(inputStream);
                } catch (Exception e) {
                    Logger2.error(TAG, "getLocalSecurePaySensitiveAppList error: " + e.getMessage());
                }
            }
            securePaySensitiveAppList = securePaySensitiveApps;
        }
        if (securePaySensitiveAppList != null) {
            sensitiveApps.addAll(securePaySensitiveAppList);
        }
        return sensitiveApps;
    }

    private static ArrayList<String> parseSensitiveAppList(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        ArrayList<String> sensitiveAppList = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(bufferedReader);
            int type;
            // Every <item> start tag adds its "pkg" attribute; an item without that attribute adds
            // null. getName is null for text events, so the equals check simply fails there.
            do {
                type = parser.next();
                String tagName = parser.getName();
                if (type == XmlPullParser.START_TAG && TAG_ITEM.equals(tagName)) {
                    String name = parser.getAttributeValue(null, ATTR_PKG);
                    sensitiveAppList.add(name);
                }
            } while (type != XmlPullParser.END_DOCUMENT);
            return sensitiveAppList;
        } catch (Exception e) {
            Logger2.error(TAG, "parseSecurityPayAppList error: " + e.getMessage());
            // Null rather than a partial list, so getSensitiveAppList falls back to the bundled
            // asset.
            return null;
        }
    }

    private static ArrayList<String> loadLocalSensitiveAppList(Context context) {
        ArrayList<String> sensitiveAppList = new ArrayList<>();
        try (InputStream inputStream = context.getAssets().open(LOCAL_SENSITIVE_APP_LIST)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(inputStream));

            // Moves to the root element so the loop starts inside it; only <sensitive_app>
            // elements contribute, using their "name" attribute.
            parser.nextTag();
            int type;
            do {
                type = parser.next();
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                String tag = parser.getName();
                if ("sensitive_app".equals(tag)) {
                    String name = parser.getAttributeValue(null, "name");
                    sensitiveAppList.add(name);
                }
            } while (type != XmlPullParser.END_DOCUMENT);
            return sensitiveAppList;
        } catch (Exception e) {
            Logger2.error(TAG, "getLocalSensitiveAppList error: " + e.getMessage());
            // Returning null leaves localSensitiveApps unset, so the asset is reloaded on the next
            // call.
            return null;
        }
    }

    static void handlePackageAdded(Context context, String packageName, int userId) {
        installSensitivePackage(context, packageName, userId);
    }

    static void handlePackageRemoved(Context context, String packageName, int userId) {
        uninstallSensitivePackage(context, packageName, userId);
    }

    /**
     * Only catalogue packages are recorded; an install of any other package is logged and ignored.
     */
    private static void installSensitivePackage(Context context, String packageName, int userId) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        List<String> sensitiveAppList = getSensitiveAppList(context);
        if (!sensitiveAppList.contains(packageName)) {
            Logger2.warn(TAG, "installSensitivePackage fail: package=" + packageName
                    + " is not in the list of sensitive apps");
            return;
        }

        addSensitivePackage(context, packageName, userId);
    }

    /**
     * Drops both the plain and the "#off" entry of a catalogue package so that a reinstall starts
     * with no stored choice.
     */
    private static void uninstallSensitivePackage(Context context, String packageName, int userId) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        List<String> sensitiveAppList = getSensitiveAppList(context);
        if (!sensitiveAppList.contains(packageName)) {
            Logger2.warn(TAG, "uninstallSensitivePackage fail: package=" + packageName
                    + " is not in the list of sensitive apps");
            return;
        }
        int in = context.getUserId();
        String pkgName = packageName;
        if (userId == 999) {
            in = 0;
            pkgName = String.join(DELIMITER, packageName, String.valueOf(userId));
        }
        String offPkgName = String.join(DELIMITER, pkgName, PKG_SUFFIX);
        String pkgNamesString = Settings.Secure.getStringForUser(
                context.getContentResolver(),
                SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP, in);
        // An absent or empty setting holds nothing to remove, so nothing is written or notified.
        if (pkgNamesString != null && !pkgNamesString.isEmpty()) {
            ArrayList<String> pkgNamesList = new ArrayList<>(List.of(pkgNamesString.split(PKG_COMMA)));
            pkgNamesList.removeIf(pkgName::equals);
            pkgNamesList.removeIf(offPkgName::equals);
            String joined = String.join(PKG_COMMA, pkgNamesList);
            // Writes and notifies only when an entry was actually removed.
            if (!joined.equals(pkgNamesString)) {
                Settings.Secure.putStringForUser(
                        context.getContentResolver(),
                        SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                        joined, in);
                Logger2.info(TAG, "uninstallSensitivePackage success: package=" + pkgName);
                notifyCaptureSensitiveApp(context, packageName, false, userId);
            }
        }
    }

    public static void addSensitivePackage(Context context, String packageName, int userId) {
        updateSensitivePackage(context, packageName, userId, true);
    }

    public static void removeSensitivePackage(Context context, String packageName, int userId) {
        updateSensitivePackage(context, packageName, userId, false);
    }

    /**
     * Swaps the package between its plain and "#off" entry. Example: package "com.x", userId 999,
     * isAdd false gives pkgName "com.x#999"; the setting "a,com.x#999" becomes "a,com.x#999#off".
     */
    private static void updateSensitivePackage(Context context, String packageName, int userId, boolean isAdd) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        int in = context.getUserId();
        String pkgName = packageName;
        // Entries of user 999 are kept in user 0's setting, tagged with the user id
        if (userId == 999) {
            in = 0;
            pkgName = String.join(DELIMITER, packageName, String.valueOf(userId));
        }
        String offPkgName = String.join(DELIMITER, pkgName, "off");
        String addPkgName = isAdd ? pkgName : offPkgName;
        String rmvPkgName = isAdd ? offPkgName : pkgName;

        String pkgNamesString = Settings.Secure.getStringForUser(
                context.getContentResolver(),
                SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP, in);
        ArrayList<String> pkgNamesList =
                (pkgNamesString != null)
                        ? new ArrayList<>(List.of(pkgNamesString.split(PKG_COMMA)))
                        : null;

        // With no existing entries the setting is overwritten with just this one entry, and the
        // add and remove steps below are skipped.
        if (pkgNamesList == null || pkgNamesList.isEmpty()) {
            Settings.Secure.putStringForUser(
                    context.getContentResolver(),
                    SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                    isAdd ? pkgName : offPkgName,
                    in);
            Logger2.info(TAG, "updateSensitivePackage success: package=" + (isAdd ? pkgName : offPkgName));
            notifyCaptureSensitiveApp(context, packageName, isAdd, userId);
            return;
        }
        // Removing the opposite entry first keeps at most one state per package in the list.
        if (pkgNamesList.contains(rmvPkgName)) {
            pkgNamesList.removeIf(rmvPkgName::equals);
        }
        if (!pkgNamesList.contains(addPkgName)) {
            pkgNamesList.add(addPkgName);
        }

        String joined = String.join(PKG_COMMA, pkgNamesList);
        // Skips the write and the notification when the list came out unchanged, e.g. when adding
        // a package that is already on.
        if (!joined.equals(pkgNamesString)) {
            Settings.Secure.putStringForUser(
                    context.getContentResolver(),
                    SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                    joined, in);
            Logger2.info(TAG, "updateSensitivePackage success: package=" + (isAdd ? pkgName : offPkgName));
            notifyCaptureSensitiveApp(context, packageName, isAdd, userId);
        }
    }

    /**
     * Package-info flags of 0 are enough because only the package names are used; retainAll keeps
     * the order of the installed list.
     */
    public static List<String> getInstalledSensitivePackages(Context context, int userId) {
        List<String> sensitiveAppList = getSensitiveAppList(context);

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackagesAsUser(0, userId);
        List<String> installedSensitivePackages = installedPackages.stream()
                .map(ScreenShareProtectUtils::getPackageName)
                .collect(Collectors.toList());
        installedSensitivePackages.retainAll(sensitiveAppList);

        return installedSensitivePackages;
    }

    /**
     * Maps each installed catalogue package to true (plain or no entry) or false ("#off" entry).
     * Example: setting "a,b#off,c#999" with only "a" installed yields {a=true} and schedules
     * removal of "b#off".
     */
    public static Map<String, Boolean> getSensitivePackageStates(Context context, int userId) {
        Map<String, Boolean> sensitivePackages = new ArrayMap<>();

        List<String> settingsSensitivePackages = getSettingsSensitivePackages(context);
        List<String> installedSensitivePackages = getInstalledSensitivePackages(context, userId);

        // Untagged settings entries with no installed package are scheduled for removal; an "#off"
        // entry is kept off this list only when its package is still installed.
        List<String> mustRemovePackages = new ArrayList<>(settingsSensitivePackages);
        // Installed names are untagged, so this only takes out plain entries whose app is
        // installed.
        mustRemovePackages.removeAll(installedSensitivePackages);
        mustRemovePackages.removeIf(p -> {
            String[] parts = p.split(DELIMITER);
            return parts.length > 1 && !PKG_SUFFIX.equals(parts[1]);
        });

        List<String> mustAddPackages = new ArrayList<>();
        for (String pkg : installedSensitivePackages) {
            String offFlag = String.join(DELIMITER, pkg, PKG_SUFFIX);
            boolean pass = true;
            if (settingsSensitivePackages.contains(pkg)) {
                pass = true;
            } else if (settingsSensitivePackages.contains(offFlag)) {
                pass = false;
                // The installed app's "#off" entry is still valid and must survive the async
                // cleanup.
                mustRemovePackages.remove(offFlag);
            } else {
                pass = true;
                // An installed catalogue app with no entry counts as protected and gets a plain
                // entry written.
                mustAddPackages.add(pkg);
            }
            sensitivePackages.put(pkg, pass);
        }

        // The returned map is complete at once; the setting changes later on the executor.
        if (!mustAddPackages.isEmpty() || !mustRemovePackages.isEmpty()) {
            applyPackageChangesAsync(context, mustAddPackages, mustRemovePackages, userId);
        }

        return sensitivePackages;
    }

    /**
     * Reads the setting of the context's own user with no 999 mapping; null or empty yields an
     * empty mutable list.
     */
    private static List<String> getSettingsSensitivePackages(Context context) {
        if (context == null) {
            Logger2.warn(TAG, "getSettingsSensitivePackages fail: context is null");
            return new ArrayList<>();
        }
        String setting =
                Settings.Secure.getStringForUser(
                        context.getContentResolver(),
                        SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                        context.getUserId());
        if (setting != null && !setting.isEmpty()) {
            return new ArrayList<>(List.of(setting.split(PKG_COMMA)));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Runs on TaskExecutor so the settings write does not block the caller.
     */
    private static void applyPackageChangesAsync(Context context, List<String> addPkgs, List<String> rmvPkgs,
                                                 int userId) {
        TaskExecutor.executor.execute(() -> applySensitivePackageChanges(context, userId, addPkgs, rmvPkgs));
    }

    private static void applySensitivePackageChanges(Context context, int userId, List<String> addPkgs,
                                                     List<String> rmvPkgs) {
        int in = context.getUserId();
        if (userId == 999) {
            in = 0;
        }

        // Re-reads the setting instead of reusing the earlier snapshot, so changes made in between
        // are merged rather than overwritten.
        String pkgNamesString = Settings.Secure.getStringForUser(
                context.getContentResolver(),
                SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP, in);
        ArrayList<String> pkgNamesList =
                (pkgNamesString != null)
                        ? new ArrayList<>(List.of(pkgNamesString.split(PKG_COMMA)))
                        : new ArrayList<>();

        for (String addPkg : addPkgs) {
            if (!pkgNamesList.contains(addPkg)) {
                pkgNamesList.add(addPkg);
                // Notification happens only for entries that were really new.
                notifyCaptureSensitiveApp(context, addPkg, true, userId);
            }
        }

        for (String rmvPkg : rmvPkgs) {
            if (pkgNamesList.contains(rmvPkg)) {
                pkgNamesList.removeIf(rmvPkg::equals);
            }
        }

        // Always written, even when neither loop changed anything.
        Settings.Secure.putStringForUser(
                context.getContentResolver(),
                SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                String.join(PKG_COMMA, pkgNamesList), in);
    }

    private static String getPackageName(PackageInfo packageInfo) {
        return packageInfo.packageName;
    }

    public static BroadcastReceiver createPackageChangeReceiver() {
        // Each event is ignored for a receiving context of user 999; the settings and file work is
        // moved to TaskExecutor.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getData() == null) {
                    return;
                }
                String action = intent.getAction();
                // With the "package" data scheme the scheme-specific part is the bare package
                // name.
                String packageName = intent.getData().getSchemeSpecificPart();
                if (action == null || packageName == null) {
                    return;
                }
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        if (context.getUserId() == 999) {
                            return;
                        }
                        TaskExecutor.executor.execute(() -> handlePackageAdded(context, packageName));
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        if (context.getUserId() == 999) {
                            return;
                        }
                        TaskExecutor.executor.execute(() -> handlePackageRemoved(context, packageName));
                        break;
                    default:
                        break;
                }
            }

            // Forward with the receiving context's user id.
            private static void handlePackageAdded(Context context, String packageName) {
                ScreenShareProtectUtils.handlePackageAdded(context,
                        packageName, context.getUserId());
            }

            private static void handlePackageRemoved(Context context, String packageName) {
                ScreenShareProtectUtils.handlePackageRemoved(context,
                        packageName, context.getUserId());
            }
        };
    }

    public static IntentFilter createPackageChangeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Without a data scheme the package broadcasts would not match this filter.
        intentFilter.addDataScheme("package");
        return intentFilter;
    }

    public static void initScreenShareProtection(Context context) {
        if (FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect").isEnabled(context)) {
            PackageUtils.setComponentEnabled(context,
                    ScreenShareProtectActivity.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            // Seeding happens only when the setting is absent (null); an existing empty value is
            // left as it is.
            if (isSensitiveListUnset(context)) {
                List<String> installedSensitivePackages =
                        getInstalledSensitivePackages(context, context.getUserId());
                Settings.Secure.putStringForUser(
                        context.getContentResolver(),
                        SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                        String.join(PKG_COMMA, installedSensitivePackages),
                        context.getUserId());
                Logger2.info(TAG, "initSensitivePackage success: package size="
                        + installedSensitivePackages.size() + ", userId=" + context.getUserId());
            }
            ScreenProtectionTips.getInstance().initSupportFluidCloudStatus(context);
        } else {
            // With the switch off, the activity is disabled and both settings are deleted; a
            // failed delete is logged and not rethrown.
            PackageUtils.setComponentEnabled(context,
                    ScreenShareProtectActivity.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            ContentResolver contentResolver = context.getContentResolver();
            try {
                Uri uri = Settings.Secure.getUriFor(SETTING_NAME_SCREEN_SHARING_PROTECTION);
                contentResolver.delete(uri, null, null);
                uri = Settings.Secure.getUriFor(SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP);
                contentResolver.delete(uri, null, null);
            } catch (Exception e) {
                Logger2.error(TAG, "Failed to delete setting " + SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP + ".");
            }
        }
    }

    private static boolean isProjectionActive(Context context) {
        MediaProjectionManager manager = (MediaProjectionManager)
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A projection counts as active when the manager reports projection info.
        return manager != null && manager.getActiveProjectionInfo() != null;
    }

    private static void notifyCaptureSensitiveApp(Context context, String packageName, boolean available, int userId) {
        // Outside an active projection the cache is not updated, so only live changes during
        // sharing reach it.
        if (!isProjectionActive(context)) {
            return;
        }

        PermissionCacheHolder.getInstance()
                .putSensitiveApp(packageName, available, userId);
        Logger2.info(TAG, "putScreenCaptureSensitiveApp success: package=" + packageName + ", isAdd=" + available);
    }

    private static boolean isSensitiveListUnset(Context context) {
        String setting =
                Settings.Secure.getStringForUser(
                        context.getContentResolver(),
                        SETTING_NAME_SCREEN_SHARE_PROTECT_SENSITIVE_APP,
                        context.getUserId());
        // Only null counts as unset; an empty string means a list was already written.
        return setting == null;
    }

    public static void reportSensitiveAppStats(Context context) {
        if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect").isEnabled(context)) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Throttles reporting to at most once per seven days per process.
        if (currentTime - lastCheckTime < SINGLE_CHECK_INTERVAL) {
            return;
        }
        lastCheckTime = currentTime;

        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("switch", String.valueOf(
                Settings.Secure.getInt(context.getContentResolver(),
                        SETTING_NAME_SCREEN_SHARING_PROTECTION, 1)));
        Analytics.reportEvent(context,
                "20092",
                "2009204",
                "QX_screen_share_switch",
                reportMap);

        Map<String, String> packagesMap = new HashMap<>();
        StringJoiner allowedPackages = new StringJoiner(PKG_COMMA);
        StringJoiner rejectedPackages = new StringJoiner(PKG_COMMA);
        // Uses user 0 and, as a side effect, may schedule the async reconciliation of the setting.
        Map<String, Boolean> sensitivePackageStates = getSensitivePackageStates(context, 0);
        for (String pkgKey : sensitivePackageStates.keySet()) {
            // Keys come from installed package names; any key containing '#' is skipped.
            if (pkgKey.contains(DELIMITER)) {
                continue;
            }
            boolean state = sensitivePackageStates.get(pkgKey);
            String pkg = PackageNameFilter.filter(pkgKey);
            // Packages that PackageNameFilter maps to null are left out of both lists.
            if (pkg == null) {
                continue;
            }
            if (state) {
                allowedPackages.add(pkg);
                continue;
            }
            rejectedPackages.add(pkg);
        }
        packagesMap.put("allow_packages", allowedPackages.toString());
        packagesMap.put("reject_packages", rejectedPackages.toString());
        Analytics.reportEvent(context,
                "20092",
                "2009204",
                "QX_screen_share_sensitive_app",
                packagesMap);
    }

    /**
     * Both names pass PackageNameFilter; if either comes back null, nothing is reported.
     */
    public static void reportUnblockApp(Context context, String initiatePackage, String sensitivePackage, int isUnblock) {
        if (initiatePackage == null || sensitivePackage == null || initiatePackage.isEmpty() || sensitivePackage.isEmpty()) {
            return;
        }
        initiatePackage = PackageNameFilter.filter(initiatePackage);
        sensitivePackage = PackageNameFilter.filter(sensitivePackage);
        if (initiatePackage == null || sensitivePackage == null) {
            return;
        }
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("initiate_package", initiatePackage);
        reportMap.put("sensitive_package", sensitivePackage);
        reportMap.put("is_unblock", String.valueOf(isUnblock));
        Analytics.reportEvent(context,
                "20092",
                "2009204",
                "QX_screen_share_unblock_app",
                reportMap);
    }

    /**
     * UserHandle.getUserId turns the value into a user id by treating it as a uid (e.g. 1010123
     * gives user 10). Unlike notifyCaptureSensitiveApp, this writes to the cache with no
     * projection check.
     */
    public static void removePrivacyProtection(String packageName, int userId) {
        Logger2.warn(TAG, "removePrivacyProtection: pkgName = " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        PermissionCacheHolder.getInstance()
                .putSensitiveApp(packageName, false, UserHandle.getUserId(userId));
    }
}
