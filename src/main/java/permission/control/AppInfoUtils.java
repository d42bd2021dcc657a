/*
 * Decides, stores and records whether apps may use the app op behind READ_APPS_PERM, the
 * permission for reading the list of installed apps. loadWhitelist picks the newer of a whitelist
 * XML from a content provider and one bundled as an asset, and parses it into package/cert pairs
 * and an enable flag. syncWhitelist writes those pairs to a global setting as "pkg#cert" entries,
 * sets the intercept state and records the changes through EventRecorder. isPackageCertMatched
 * reads that setting back to exempt packages, and shouldDenyAccess and updateAppOpForPackage
 * combine it with checks on system apps and launcher entries. Static state is shared across calls:
 * the cached platform-permission check, the last whitelist version and protectedPackages.
 */
package permission.control;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import libcore.util.HexEncoding;

import org.xmlpull.v1.XmlPullParser;

import app.log.Logger2;
import app.util.PackageUtils;
import app.util.UserStateUtil;

public class AppInfoUtils {

    /**
     * Null until isPlatformPermissionDefined gets a usable context and package manager; after
     * that, the stored answer is returned without asking the package manager again.
     */
    public static Boolean hasPermissionFlag = null;

    /**
     * Set by loadWhitelist, first to the stored version and then to the newest version when an
     * update is taken; it holds Integer.MAX_VALUE while the user is locked.
     */
    public static int cachedWhiteListVersion = 0;

    /**
     * Provider table of whitelist XMLs; each row is selected by its filtername column and carries
     * the document in its xml column.
     */
    private static final Uri UPDATE_LIST_URI = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");

    private static final String READ_APPS_PERM = "com.android.permission.GET_INSTALLED_APPS";

    /**
     * Global int setting where any value above 0 means interception is on; a missing value reads
     * as 1.
     */
    private static final String READ_APPS_INTERCEPT_SETTING_KEY = "getReadInterceptState";

    /**
     * Serves as two keys: the global setting holding the comma-separated "pkg#cert" list, and the
     * SharedPreferences file holding the whitelist version.
     */
    private static final String READ_APPS_PROTECT_SETTING_KEY = "safe_readapps_list";

    private static final String WHITE_LIST_VERSION_KEY = "whiteListVersion";

    /**
     * App op number passed to setUidMode and unsafeCheckOpRawNoThrow for READ_APPS_PERM.
     */
    private static final int READ_APPS_OP = 10001;

    private static final String HEYTAP_MARKET_PKG_NAME = "com.heytap.market";

    private static final String OPLUS_SECURITY_CENTER_PKG_NAME = "com.coloros.phonemanager";

    /**
     * Package names that isPackageCertMatched exempts whatever their signature; the static block
     * fills the list.
     */
    public static List<String> protectedPackages = new ArrayList<String>();

    static {
        protectedPackages.add(OPLUS_SECURITY_CENTER_PKG_NAME);
        protectedPackages.add(HEYTAP_MARKET_PKG_NAME);
    }

    /**
     * Sets a uid-wide mode from the same bit tested in two flag words, and the first word wins: if
     * the bit is set in packageFlags1 the mode is ALLOWED even when packageFlags2 also has it; if
     * it is set only in packageFlags2 the mode is IGNORED; otherwise it is DEFAULT.
     */
    public static void applyAppOpsMode(PackageInfo packageInfo, Context context, long packageFlags1, long packageFlags2) {
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        if (appOpsManager != null) {
            int newMode = (packageFlags1 & 0x20000000000L) != 0 ? AppOpsManager.MODE_ALLOWED : (packageFlags2 & 0x20000000000L) != 0 ? AppOpsManager.MODE_IGNORED : AppOpsManager.MODE_DEFAULT;
            appOpsManager.setUidMode(READ_APPS_OP, packageInfo.applicationInfo.uid, newMode);
        }
    }

    public static void updateAppOpForPackage(Context context, PackageInfo packageInfo, int userId, boolean checkExistingPermission) {
        if (context == null || packageInfo == null || packageInfo.applicationInfo == null) {
            return;
        }

        String pkg = packageInfo.packageName;
        int uid = packageInfo.applicationInfo.uid;
        // Exempt packages are recorded as granted and return early: either the cert matches, or
        // the package is a system app that has no launcher entry for this user.
        if (isPackageCertMatched(packageInfo, getProtectedPackageMap(context))
                || (packageInfo.applicationInfo.isSystemApp() && !isPackageInstalledAsUser(context, pkg, userId))) {
            EventRecorder.recordAppOpChange(context, packageInfo, READ_APPS_PERM, true, false, false,
                    false, false, false, userId, packageInfo.applicationInfo.uid);
            return;
        }

        // Only a mode already moved off DEFAULT is reset. It becomes IGNORED when the app requests
        // the permission (targeting M or later), otherwise DEFAULT; a package still at DEFAULT is
        // left alone.
        if (checkExistingPermission) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null && appOpsManager.unsafeCheckOpRawNoThrow(READ_APPS_OP, uid, pkg) != AppOpsManager.MODE_DEFAULT) {
                appOpsManager.setUidMode(READ_APPS_OP, uid, (requestsReadAppsPermission(packageInfo)) ? AppOpsManager.MODE_IGNORED : AppOpsManager.MODE_DEFAULT);
            }
        }
    }

    /**
     * Records each package that left the set as not granted, then each new one as granted, all for
     * the context's user. Example: old {a,b}, new {b,c} records a with false and c with true, and
     * b not at all. The working set is cleared and reused for the second difference.
     */
    public static void syncPackageSets(Context context, Set<String> oldSet, Set<String> newSet) {
        Set<String> changedSet = new HashSet<>();
        changedSet.addAll(oldSet);
        changedSet.removeAll(newSet);

        for (String pkg : changedSet) {
            EventRecorder.recordAppOpChange(context, pkg, READ_APPS_PERM, false, false, false, false, true, false, context.getUserId());
        }

        changedSet.clear();
        changedSet.addAll(newSet);
        changedSet.removeAll(oldSet);
        for (String pkg : changedSet) {
            EventRecorder.recordAppOpChange(context, pkg, READ_APPS_PERM, true, false, false, false, true, false, context.getUserId());
        }
    }

    /**
     * "Installed" here means the package has a launcher entry: an installed app with none counts
     * as absent. A context for another user is created only when userId differs from the context's
     * own.
     */
    public static boolean isPackageInstalledAsUser(Context context, String pkg, int userId) {
        Context userContext = (context.getUserId() != userId) ? context.createContextAsUser(UserHandle.of(userId), 0) : context;
        return !PackageUtils.getLauncherPackages(userContext, pkg).isEmpty();
    }

    /**
     * Returns the bundled whitelist as one string, with lines joined and no separators between
     * them; returns null for a null context or on any IOException, such as a missing asset.
     */
    private static String readLocalWhitelistXml(Context context) {
        String ret = null;
        InputStream inFile = null;
        if (context == null) {
            return null;
        }
        try {
            inFile = context.getAssets().open("permission/safe_readapps_whitelist.xml");
            if (inFile != null) {
                // inputStream to String
                BufferedReader in = new BufferedReader(new InputStreamReader(inFile));
                StringBuffer buf = new StringBuffer();
                String line = null;
                while ((line = in.readLine()) != null) {
                    buf.append(line);
                }
                ret = buf.toString();
            }
        } catch (IOException e) {
            Log.e("ReadAppsPermUtils", "getDataFromLocal error");
            e.printStackTrace();
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the xml column of the first provider row whose filtername equals xmlType. It returns
     * null for a null context, for no rows or for any exception during the query.
     */
    private static String queryCloudWhitelistXml(Context context, String xmlType) {
        if (context == null) {
            return null;
        }
        String ret = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"xml"};
            String selection = "filtername=\"" + xmlType + "\"";
            cursor = context.getContentResolver().query(UPDATE_LIST_URI, projection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("xml");
                // The cursor starts before the first row, and the count check guarantees one
                // exists, so this lands on the first row.
                cursor.moveToNext();
                ret = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            // A failed query means there is no cloud whitelist
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    Logger2.errorWithTag("ReadAppsPermUtils", e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when the stored version is at least both candidate versions, meaning nothing
     * newer is available. Otherwise it returns the enable text and the pkg/cert pairs of the newer
     * XML. Example: stored 5, cloud 7, local 6 saves 7 and parses the cloud XML; stored 7 returns
     * null.
     */
    private static Pair<String, List<Pair<String, String>>> loadWhitelist(Context context) {
        List<Pair<String, String>> pairList = new ArrayList<Pair<String, String>>();
        // Stays "true" when the XML has no readapps_protect_enable tag.
        String stateValue = "true";

        String rusWhitelistXml = queryCloudWhitelistXml(context, "safe_permission_list");
        String localWhitelistXml = readLocalWhitelistXml(context);
        int rusVersion = parseXmlVersion(rusWhitelistXml);
        int localVersion = parseXmlVersion(localWhitelistXml);
        Log.d("ReadAppsPermUtils", "rus: " + rusVersion + ", local: " + localVersion);

        // save whitelistVersion and get newestWhitelist
        int whitelistVersion = getWhitelistVersion(context);
        cachedWhiteListVersion = whitelistVersion;
        // Integer.MAX_VALUE marks a locked user. Then the stored version is neither compared nor
        // saved, and the newer XML is parsed on every call.
        if (whitelistVersion != Integer.MAX_VALUE) {
            if (whitelistVersion >= rusVersion && whitelistVersion >= localVersion) {
                /* no need to update, just return */
                return null;
            }
            int newestVersion = (rusVersion >= localVersion) ? rusVersion : localVersion;
            cachedWhiteListVersion = newestVersion;
            saveWhitelistVersion(context, newestVersion);
        }
        // On equal versions the cloud XML is preferred.
        String xmlValue = (rusVersion >= localVersion) ? rusWhitelistXml : localWhitelistXml;

        // Each readapps_filter tag adds a pair whose pkg or cert may be null if the attribute is
        // missing. If several readapps_protect_enable tags appear, the last one's text wins.
        try {
            if (xmlValue != null) {
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(new ByteArrayInputStream(
                        xmlValue.getBytes(StandardCharsets.UTF_8)), null);
                int event;
                do {
                    event = xmlParser.next();
                    if (event == XmlPullParser.START_TAG) {
                        String tagName = xmlParser.getName();
                        if ("readapps_filter".equals(tagName)) {
                            String pkg = xmlParser.getAttributeValue(null, "pkg");
                            String cert = xmlParser.getAttributeValue(null, "cert");
                            pairList.add(new Pair<String, String>(pkg, cert));
                            Logger2.debugWithTag("ReadAppsPermUtils", "read_apps access app : " + "pkg=" + pkg + ", cert=" + cert);
                        } else if ("readapps_protect_enable".equals(tagName)) {
                            stateValue = xmlParser.nextText();
                            Logger2.debugWithTag("ReadAppsPermUtils", "read_apps intercept : " + stateValue);
                        }
                    }
                } while (event != XmlPullParser.END_DOCUMENT);
            } else {
                Log.d("ReadAppsPermUtils", "xmlValue = null");
            }
        } catch (Exception e) {
            Log.e("ReadAppsPermUtils", "error : " + e);
        }

        return new Pair<>(stateValue, pairList);
    }

    /**
     * A null context counts as interception enabled.
     */
    public static boolean isReadInterceptEnabled(Context context) {
        if (context == null) {
            return true;
        }

        return Settings.Global.getInt(context.getContentResolver(), READ_APPS_INTERCEPT_SETTING_KEY, 1) > 0;
    }

    /**
     * Parses the stored "pkg#cert" list. Example: "a#0A1B,b" gives {a="0A1B", b=""}. A repeated
     * package keeps its later cert, text after a second '#' is dropped, and an empty or unset
     * setting gives an empty map.
     */
    public static Map<String, String> getProtectedPackageMap(Context context) {
        Map<String, String> map = new ArrayMap<>();
        if (context == null) {
            return map;
        }

        String settingsValue = Settings.Global.getString(context.getContentResolver(), READ_APPS_PROTECT_SETTING_KEY);
        if (!TextUtils.isEmpty(settingsValue)) {
            for (String s : settingsValue.split(",")) {
                String[] value = s.split("#");
                if (value.length == 1) {
                    map.put(value[0], "");
                } else {
                    map.put(value[0], value[1]);
                }
            }
        }

        return map;
    }

    /**
     * Takes the first eight characters of the version element's text as an int, so "12345678901"
     * yields 12345678. A later version tag overwrites an earlier one. Text shorter than eight
     * characters, or non-numeric text, throws; the exception is caught and the value found so far
     * (0 if none) is returned.
     */
    public static int parseXmlVersion(String xmlValue) {
        int version = 0;
        try {
            if (xmlValue != null) {
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(new ByteArrayInputStream(
                        xmlValue.getBytes(StandardCharsets.UTF_8)), null);
                int event;
                do {
                    event = xmlParser.next();
                    if ((event == XmlPullParser.START_TAG) && ("version".equals(xmlParser.getName()))) {
                        String strVersion = xmlParser.nextText().substring(0, 8);
                        version = Integer.parseInt(strVersion);
                    }
                } while (event != XmlPullParser.END_DOCUMENT);
            } else {
                Log.d("ReadAppsPermUtils", "xmlValue = null");
            }
        } catch (Exception e) {
            Log.e("ReadAppsPermUtils", "error : " + e);
        }
        return version;
    }


    /**
     * Returns 0 for a null context or an unset value, and Integer.MAX_VALUE while the user is
     * locked, which loadWhitelist reads as "do not compare".
     */
    public static int getWhitelistVersion(Context context) {
        if (context == null) {
            return 0;
        }
        if (UserStateUtil.isUserUnlocked(context)) {
            return context.getSharedPreferences(READ_APPS_PROTECT_SETTING_KEY, 0)
                    .getInt(WHITE_LIST_VERSION_KEY, 0);
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Fetches the package and app-ops managers from the context and runs a full syncWhitelist.
     */
    public static void refreshWhitelist(Context context, int userId) {
        if (context == null) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        syncWhitelist(context, pm, appOpsManager);
    }

    /**
     * Interception needs both the platform-defined permission and the enabled setting.
     */
    public static boolean shouldIntercept(Context context) {
        return isPlatformPermissionDefined(context) && isReadInterceptEnabled(context);
    }

    /**
     * True only if READ_APPS_PERM exists and its flags have bit 0x40000000 set. A missing
     * permission caches false. A null context or package manager returns false without caching, so
     * a later call tries again.
     */
    public static boolean isPlatformPermissionDefined(Context context) {
        if (hasPermissionFlag == null) {
            if (context == null) {
                return false;
            }
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PermissionInfo permission = pm.getPermissionInfo(READ_APPS_PERM, 0);
                    if (permission != null && (permission.flags & 0x40000000) != 0) {
                        hasPermissionFlag = true;
                    } else {
                        hasPermissionFlag = false;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    hasPermissionFlag = false;
                }
            } else {
                return false;
            }
        }
        return hasPermissionFlag;
    }

    /**
     * A null PackageInfo counts as requesting. Apps targeting below M count as not requesting even
     * if they declare the permission. requestedPermissions is filled by the platform only when the
     * PackageInfo was fetched with GET_PERMISSIONS.
     */
    public static boolean requestsReadAppsPermission(PackageInfo pi) {
        if (pi == null || pi.applicationInfo == null) {
            return true;
        }
        return pi.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M
                && ArrayUtils.contains(pi.requestedPermissions, READ_APPS_PERM);
    }

    /**
     * Checks in order: incomplete info gives false; the platform key or a protectedPackages entry
     * gives true; a package absent from the map gives false. Otherwise the decoded stored cert
     * must equal the hash of one of the signers.
     */
    public static boolean isPackageCertMatched(PackageInfo pi, Map<String, String> protectedPkgs) {
        if (pi == null || pi.signingInfo == null || pi.applicationInfo == null) {
            return false;
        }

        if (pi.applicationInfo.isSignedWithPlatformKey() ||
                protectedPackages.contains(pi.packageName)) {
            return true;
        }

        if (!protectedPkgs.containsKey(pi.packageName)) return false;
        Signature[] signatures;
        SigningInfo signingInfo = pi.signingInfo;
        // With key rotation, the whole certificate history is checked, so a match on any past
        // signer is enough.
        if (signingInfo.hasPastSigningCertificates()) {
            // signed with multiple certs
            signatures = signingInfo.getSigningCertificateHistory();
        } else {
            // signed with single cert
            signatures = signingInfo.getApkContentsSigners();
        }
        if (signatures == null || signatures.length <= 0) {
            Logger2.warnWithTag("ReadAppsPermUtils", "isPkgMatchWhiteList: Signatures not found");
            return false;
        }

        // The stored hex value is compared against the hash of each signer; a stored value that
        // is no hex text, such as "null" for an entry without a cert, matches no signer.
        byte[] cert;
        try {
            cert = HexEncoding.decode(protectedPkgs.get(pi.packageName), false);
        } catch (IllegalArgumentException e) {
            return false;
        }
        for (Signature signature : signatures) {
            if (signature == null) continue;

            if (Arrays.equals(cert, PackageNameFilter.hashCertificate(signature.toByteArray()))) {
                Logger2.debugWithTag("ReadAppsPermUtils", "isCertificateMatchPackage: " + "match for " + pi.packageName);
                return true;
            }
        }

        Logger2.debugWithTag("ReadAppsPermUtils", "isCertificateMatchPackage: " + "no match for " + pi.packageName);
        return false;
    }

    private static boolean isPairCertValid(Context context, Pair<String, String> packageCert) {
        return PackageNameFilter.isSignatureMatch(context, packageCert.first, packageCert.second);
    }

    private static String getPairPackage(Pair<String, String> packageCert) {
        return packageCert.first;
    }

    /**
     * Builds the "pkg#cert" form that getProtectedPackageMap parses back.
     */
    private static String formatPackageCert(Pair<String, String> packageCert) {
        return packageCert.first + "#" + packageCert.second;
    }

    /**
     * If applicationInfo is null, requestsReadAppsPermission returns true, so the chain stops
     * before isSystemApp would dereference it.
     */
    private static boolean isUnlistedSystemApp(List<String> launcherApps, PackageInfo pi) {
        return !launcherApps.contains(pi.packageName)
                && !AppInfoUtils.requestsReadAppsPermission(pi)
                && pi.applicationInfo.isSystemApp();
    }

    /**
     * isReadInterceptEnabled treats any stored value above 0 as on.
     */
    public static void setReadInterceptState(Context context, int state) {
        if (context == null) {
            return;
        }

        Settings.Global.putInt(context.getContentResolver(), READ_APPS_INTERCEPT_SETTING_KEY, state);
    }

    /**
     * A null or empty list leaves the existing setting unchanged.
     */
    public static void saveProtectedPackages(Context context, List<String> pkgList) {
        if (context != null && pkgList != null && pkgList.size() != 0) {
            String pkgListStr = String.join(",", pkgList);
            Settings.Global.putString(context.getContentResolver(), READ_APPS_PROTECT_SETTING_KEY, pkgListStr);
        }
    }

    public static void saveWhitelistVersion(Context context, int version) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(READ_APPS_PROTECT_SETTING_KEY, 0)
                .edit().putInt(WHITE_LIST_VERSION_KEY, version).apply();
    }

    /**
     * Runs in two phases. The whitelist phase runs only when loadWhitelist returns data: it
     * records the difference between the stored and cert-valid packages, replaces the stored list
     * and sets the intercept state. The second phase runs on every call and records system apps
     * without launcher entries as granted.
     */
    public static void syncWhitelist(Context context, PackageManager packageManager, AppOpsManager appOpsManager) {
        Pair<String, List<Pair<String, String>>> loadResult = loadWhitelist(context);
        if (loadResult != null) {
            try {
                Set<String> newPkgSet = loadResult.second.stream()
                        .filter((pkg) -> isPairCertValid(context, pkg))
                        .map((pkg) -> getPairPackage(pkg))
                        .collect(Collectors.toSet());

                // This must run before saveProtectedPackages, because it reads the old keys from
                // the setting about to be overwritten.
                syncPackageSets(context, getProtectedPackageMap(context).keySet(), newPkgSet);

                // Every parsed pair is stored, including those that failed the cert check above.
                List<String> pkgList = loadResult.second.stream()
                        .map((pair) -> formatPackageCert(pair))
                        .collect(Collectors.toList());

                saveProtectedPackages(context, pkgList);

                // Only the exact text "false" turns interception off; "FALSE" or anything else
                // stores 1.
                setReadInterceptState(context, "false".equals(loadResult.first) ? 0 : 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // GET_PERMISSIONS is needed so requestsReadAppsPermission can see requestedPermissions.
        Collection<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        List<String> launcherApps = PackageUtils.getLauncherPackages(context, null);

        // system apps without a launcher entry that do not request the permission
        List<PackageInfo> filtered = installedPackages.stream()
                .filter((pkg) -> isUnlistedSystemApp(launcherApps, pkg))
                .collect(Collectors.toList());

        for (PackageInfo pkg : filtered) {
            // Packages already ALLOWED are skipped, so repeated syncs do not record them again.
            if (appOpsManager.unsafeCheckOpRawNoThrow(READ_APPS_OP,
                    pkg.applicationInfo.uid, pkg.packageName) != AppOpsManager.MODE_ALLOWED) {
                EventRecorder.recordAppOpChange(context, pkg, READ_APPS_PERM, true, false, false,
                        false, false, false, UserHandle.getUserId(pkg.applicationInfo.uid), -1);
            }
        }
    }

    /**
     * Returns false for null input. It returns true when interception is off, or when the package
     * is platform-signed, cert-matched, or a system app that does not request the permission and
     * has no launcher entry for userId. Otherwise it returns false.
     */
    public static boolean shouldDenyAccess(Context context, PackageInfo packageInfo, int userId) {
        if (context == null || packageInfo == null || packageInfo.applicationInfo == null) {
            return false;
        }

        if (!shouldIntercept(context)) {
            return true;
        }

        if (packageInfo.applicationInfo.isSignedWithPlatformKey()
                || AppInfoUtils.isPackageCertMatched(packageInfo, getProtectedPackageMap(context))
                || (!AppInfoUtils.requestsReadAppsPermission(packageInfo)
                && packageInfo.applicationInfo.isSystemApp()
                && !AppInfoUtils.isPackageInstalledAsUser(context, packageInfo.packageName, userId))) {
            return true;
        }

        return false;
    }
}
