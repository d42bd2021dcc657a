/*
 * Parses configuration XML that a content provider serves per filter name. It pushes the parsed
 * values into system settings, shared preferences, files under permissionDir and the filter
 * directory, and other components' singletons. Most update methods receive the same
 * "safe_permission_list" string from queryXmlByFilter, and each re-parses it with its own pull
 * parser, reacting only to its own tags. Static entry points such as runRusUpdates,
 * runSuggestUpdate, updateRusConfigOnMainProcess and updateDcimProtectFromXml drive these updates.
 * The singleton from getInstance handles the market files, with knownMarketLock and
 * marketFilterLock serializing access to them.
 */
package app.jaltalor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.valberen.securitypermission.permission.presetconfigs.PresetPermissionUpdateService;
import com.valberen.securitypermission.permission.service.PermissionCheckService;
import com.valberen.securitypermission.permission.suggestpermission.SuggestPermissionUpdateService;

import permission3.AccelerationPermissionUtils;
import app.log.Logger2;
import app.notice.NoticeHooks;
import app.permission4.PrivacyProtectUtils;
import app.privacy.PrivacyUpdateManager;
import app.recommend.RecommendConfig;
import app.recycler.DcimProtectConfig;
import app.recycler.NoMediaProtectConfig;
import app.recycler.RecyclerManager;
import control.RomPermissionHelper;
import app.util.FileUtils;
import app.util.ProcessUtils;
import app.whitelist.WhiteListSettings;

import pritenix.FeatureFlags;

import permission.control.ActivityStartWhitelist;
import permission.control.AppInfoUtils;
import permission.control.PackageNameFilter;
import permission.control.UsageAccessFilter;

import permissionrecord2.PermissionRecordUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class JaltaLorXMLUtil {

    /**
     * Fixed list of four key strings, wrapped by Collections.unmodifiableList, so any add, remove
     * or set on it throws.
     */
    public static final List<String> configKeys;
    /**
     * Arrays.asList gives a fixed-size list backed by an array: elements can be replaced with set,
     * but add or remove throws.
     */
    public static final List<String> filterTypes;
    /**
     * Ends with a separator, so callers append a bare file name, as in permissionDir +
     * "vpn_filter.xml", "alert_permission_apps.xml" or "safe_suggest_permission_list.xml".
     */
    public static final String permissionDir;
    /**
     * Holds the lazily created singleton; it is assigned only inside getInstance, under the class
     * lock.
     */
    private static JaltaLorXMLUtil instance;
    /**
     * queryFiltrateAppTags and reloadMarketFilterFile read the update_list table through this URI.
     */
    private static final Uri updateListUri;
    /**
     * queryXmlByFilter reads through this one; both URIs are parsed from the same string, so they
     * name the same table.
     */
    private static final Uri updateListUriBackup;
    /**
     * Guards known_markets.xml, so setKnownMarketList cannot write while getKnownMarketList reads,
     * and two writers cannot interleave.
     */
    private final ReentrantLock knownMarketLock = new ReentrantLock();
    /**
     * Held for the whole of reloadMarketFilterFile, so two reloads cannot write market_filter.xml
     * at the same time.
     */
    private final ReentrantLock marketFilterLock = new ReentrantLock();

    static {
        // Built from File.separator pieces, so the path carries both a leading and a trailing
        // separator.
        permissionDir = File.separator + "data" + File.separator + "oplus" + File.separator + "os" + File.separator + "permission" + File.separator;
        updateListUri = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");
        updateListUriBackup = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");
        instance = null;
        filterTypes = Arrays.asList("blacklist", "whitelist");
        configKeys = Collections.unmodifiableList(Arrays.asList("keyword", "whitelist", "smspromptswitch", "smschargeswitch"));
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private JaltaLorXMLUtil() {
    }

    /**
     * Turns <market packagename="...">name</market> elements into a package-to-name map, where a
     * later element with the same package replaces the earlier one. An IOException while reading
     * one element's text is logged and the loop carries on. Any other parse failure ends the loop
     * and returns the entries gathered up to that point. Elements lacking the packagename
     * attribute are skipped.
     */
    private Map<String, String> readKnownMarkets(FileInputStream inStream) {
        Map<String, String> output = new HashMap();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inStream, null);
            // Each pass checks START_TAG first and END_DOCUMENT afterwards; the loop leaves only
            // through END_DOCUMENT or an exception.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    try {
                        if ("market".equals(parser.getName())) {
                            String packageName = parser.getAttributeValue(null, "packagename");
                            // nextText consumes the element's text and its end tag, so the
                            // following next() resumes after this market element.
                            String marketName = parser.nextText();
                            if (!(packageName == null || marketName == null)) {
                                output.put(packageName, marketName);
                                Logger2.debug("JaltaLorXMLUtil", "readMarketsFromXML(): name = " + packageName + ", " + marketName);
                            }
                        }
                    } catch (IOException e) {
                        Logger2.error("JaltaLorXMLUtil", e.getMessage());
                    }
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e2) {
            Log.e("JaltaLorXMLUtil", "failed parsing: " + e2.getMessage());
        }
        return output;
    }

    /**
     * Overwrites vpn_filter.xml in permissionDir with the given packages; a null list returns
     * before the file is touched. Missing parent directories and a missing file are created, and
     * FileUtils.setFilePermission runs only on a file that was just created. Exceptions are logged
     * rather than thrown; other Throwables close the stream and then propagate.
     */
    private static void setVpnFilterList(List<String> appsList) {
        Logger2.debug("JaltaLorXMLUtil", "setVpnFilterList()");
        if (appsList == null) {
            Log.e("JaltaLorXMLUtil", "null list, return.");
            return;
        }
        FileOutputStream writer = null;
        try {
            File f = new File(permissionDir + "vpn_filter.xml");
            if (!f.exists()) {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                try {
                    f.createNewFile();
                    FileUtils.setFilePermission(f);
                } catch (IOException e) {
                    Logger2.error("JaltaLorXMLUtil", e.getMessage());
                }
            }
            // Opening without append truncates the file, so the new list replaces the old one
            // entirely rather than adding to it.
            writer = new FileOutputStream(f);
            writeVpnToXml(writer, appsList);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e2) {
                    Logger2.error("JaltaLorXMLUtil", e2.getMessage());
                }
            }
        } catch (Exception e3) {
            Log.e("JaltaLorXMLUtil", "setVpnFilterList() error!" + e3.getMessage());
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e4) {
                    Logger2.error("JaltaLorXMLUtil", e4.getMessage());
                }
            }
        } catch (Throwable th) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e5) {
                    Logger2.error("JaltaLorXMLUtil", e5.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Reads three element kinds into a white list and a third list (both package to
     * AccelerationEntry) and a black list of package names, plus a version string. Hide and
     * override are true only when the attribute parses as true, ignoring case, and state defaults
     * to 0. White-list entries need both a package and a signature, and a repeated package
     * replaces the earlier entry. For example package="a.b" signature="S" state="2" yields
     * AccelerationEntry(S, false, 2, false). The lists reach AccelerationPermissionUtils only when
     * a non-empty version was read.
     */
    private static void updateMotionSensorInterceptWhiteList(Context ctx, String xmlValue) {
        ArrayMap<String, AccelerationPermissionUtils.AccelerationEntry> whiteList = new ArrayMap();
        ArrayList<String> blackList = new ArrayList();
        ArrayMap<String, AccelerationPermissionUtils.AccelerationEntry> oplusPackageList = new ArrayMap();
        String version = null;
        try {
            InputStream is = new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8));
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(is, null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        // A later version element overwrites the one read earlier, so the last one
                        // in the document wins.
                        if ("version".equals(tag)) {
                            version = xmlPullParser.nextText();
                        } else {
                            String packageName;
                            String sign;
                            boolean hide;
                            int intState;
                            boolean override;
                            if ("acceleration_permission_intercept_white_list".equals(tag)) {
                                packageName = xmlPullParser.getAttributeValue(null, "package");
                                sign = xmlPullParser.getAttributeValue(null, "signature");
                                String hideStr = xmlPullParser.getAttributeValue(null, "hide");
                                String stateStr = xmlPullParser.getAttributeValue(null, "state");
                                String overrideStr = xmlPullParser.getAttributeValue(null, "override");
                                if (hideStr != null && Boolean.parseBoolean(hideStr)) {
                                    hide = true;
                                } else {
                                    hide = false;
                                }
                                if (stateStr == null) {
                                    intState = 0;
                                } else {
                                    intState = Integer.parseInt(stateStr);
                                }
                                if (overrideStr != null && Boolean.parseBoolean(overrideStr)) {
                                    override = true;
                                } else {
                                    override = false;
                                }
                                if (!(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(sign))) {
                                    whiteList.put(packageName, new AccelerationPermissionUtils.AccelerationEntry(sign, hide, intState, override));
                                    Logger2.debug("JaltaLorXMLUtil", "add acceleration white list: package=" + packageName + ", hide=" + hide + ", state=" + intState + ", override=" + override);
                                }
                            } else {
                                String value;
                                if ("acceleration_permission_intercept_black_list".equals(tag)) {
                                    value = xmlPullParser.getAttributeValue(null, "package");
                                    if (!TextUtils.isEmpty(value)) {
                                        blackList.add(value);
                                    }
                                } else if ("acceleration_permission_intercept_oplus_white_list".equals(tag)) {
                                    packageName = xmlPullParser.getAttributeValue(null, "package");
                                    sign = xmlPullParser.getAttributeValue(null, "signature");
                                    String hide2 = xmlPullParser.getAttributeValue(null, "hide");
                                    String state = xmlPullParser.getAttributeValue(null, "state");
                                    if (hide2 != null && Boolean.parseBoolean(hide2)) {
                                        hide = true;
                                    } else {
                                        hide = false;
                                    }
                                    if (state == null) {
                                        intState = 0;
                                    } else {
                                        intState = Integer.parseInt(state);
                                    }
                                    if (!(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(sign))) {
                                        // Entries in this third list get override false, since
                                        // this element carries no override attribute.
                                        oplusPackageList.put(packageName, new AccelerationPermissionUtils.AccelerationEntry(sign, hide, intState, false));
                                        Logger2.debug("JaltaLorXMLUtil", "add acceleration oplus package list: package=" + packageName + ", hide=" + hide + ", state=" + intState);
                                    }
                                }
                            }
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                // Closes the stream on success. The catch below also closes it on failure,
                // attaching any close error as suppressed before rethrowing to the outer catch,
                // the same shape that try-with-resources produces.
                is.close();
            } catch (Throwable th) {
                try {
                    is.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            Logger2.error("JaltaLorXMLUtil", "updateMotionSensorInterceptWhiteList error: " + e.getMessage());
        }
        // A parse failure does not stop this step: if a version was read before the failure, the
        // lists gathered up to that point are still applied.
        if (!TextUtils.isEmpty(version)) {
            AccelerationPermissionUtils.updateAccelerationLists(version, whiteList, blackList, oplusPackageList, ctx);
        }
    }

    /**
     * Runs only for user 0; other users keep their current app start confirm settings and activity
     * start white list.
     */
    private static void updateMainUserConfig(Context context) {
        if (UserHandle.myUserId() == 0) {
            updateAppStartConfirm(context);
            ActivityStartWhitelist.updateWhiteList(context, true);
        }
    }

    /**
     * Queries "safe_permission_list" itself rather than taking a caller's string. Once the XML is
     * found, app_start_confirm_rus_enable is written, falling back to 1 when the tag is absent or
     * parsing fails before reaching it. activity_start_ignore_time is written only when a value of
     * 0 or more was parsed, so the default -1 leaves the stored setting alone. For example
     * <activity_start_ignore_time>500</activity_start_ignore_time> stores 500.
     */
    private static void updateAppStartConfirm(Context ctx) {
        String xmlValue = queryXmlByFilter(ctx, "safe_permission_list");
        if (xmlValue == null) {
            Logger2.warn("JaltaLorXMLUtil", "updateActivityStartInterceptSwitch error: xmlValue is null");
            return;
        }
        XmlPullParser xmlPullParser = Xml.newPullParser();
        int rusEnable = 1;
        int ignoreTime = -1;
        try {
            InputStream is = new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8));
            try {
                xmlPullParser.setInput(is, null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("app_start_confirm_rus_enable".equals(xmlPullParser.getName())) {
                            // A repeated tag overwrites the value read earlier; non-numeric text
                            // ends the parse with the values read up to then.
                            rusEnable = Integer.parseInt(xmlPullParser.nextText());
                        } else if ("activity_start_ignore_time".equals(xmlPullParser.getName())) {
                            ignoreTime = Integer.parseInt(xmlPullParser.nextText());
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                is.close();
            } catch (Throwable th) {
                try {
                    is.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            Logger2.error("JaltaLorXMLUtil", e.getMessage());
        }
        Logger2.debug("JaltaLorXMLUtil", "updateAppStartConfirm: enable=" + rusEnable);
        Settings.Global.putInt(ctx.getContentResolver(), "app_start_confirm_rus_enable", rusEnable);
        if (ignoreTime >= 0) {
            Logger2.debug("JaltaLorXMLUtil", "updateAppStartConfirm: ignoreTime=" + ignoreTime);
            Settings.Global.putInt(ctx.getContentResolver(), "activity_start_ignore_time", ignoreTime);
        }
    }

    /**
     * First updates the DCIM recycle interval and the DCIM protect config from the same XML. It
     * then writes the whole XML string as-is to alert_permission_apps.xml in permissionDir,
     * replacing earlier content. With a null string the two helpers do nothing, and the file is
     * left empty once opened. Directory or file creation failures are only logged, and the write
     * is still attempted.
     */
    private static void updateAlertPermissionApps(Context ctx, String xmlValue) {
        updateDcimRecycleInterval(xmlValue);
        updateDcimProtectConfig(ctx, xmlValue);
        File out = new File(permissionDir + "alert_permission_apps.xml");
        FileOutputStream fos = null;
        try {
            if (!out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
                Log.e("JaltaLorXMLUtil", "mkdirs error");
            }
            if (!out.exists() && !out.createNewFile()) {
                Log.e("JaltaLorXMLUtil", "createNewFile error");
            }
            fos = new FileOutputStream(out);
            if (xmlValue != null) {
                fos.write(xmlValue.getBytes(StandardCharsets.UTF_8));
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger2.error("JaltaLorXMLUtil", e.getMessage());
                }
            }
        } catch (FileNotFoundException fne) {
            Logger2.error("JaltaLorXMLUtil", fne.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    Logger2.error("JaltaLorXMLUtil", e2.getMessage());
                }
            }
        } catch (IOException ioe) {
            Logger2.error("JaltaLorXMLUtil", ioe.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e22) {
                    Logger2.error("JaltaLorXMLUtil", e22.getMessage());
                }
            }
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e222) {
                    Logger2.error("JaltaLorXMLUtil", e222.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Acts only when background activity start is enabled. It fetches the separate
     * "safe_suggest_permission_list" XML, stores it verbatim in permissionDir, and then derives
     * the background-start skip packages from it. A failed file write is logged, and the skip
     * packages are still updated afterwards.
     */
    private static void updateSuggestPermissionList(Context ctx) {
        if (FeatureFlags.isBackgroundStartActivityEnabled()) {
            String xmlSuggestPermissionValue = queryXmlByFilter(ctx, "safe_suggest_permission_list");
            if (xmlSuggestPermissionValue == null) {
                Logger2.warn("JaltaLorXMLUtil", "xmlSuggestPermissionValue is null");
                return;
            }
            File out = new File(permissionDir + "safe_suggest_permission_list.xml");
            try {
                if (!out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
                    Log.e("JaltaLorXMLUtil", "mkdirs error");
                }
                if (!out.exists() && !out.createNewFile()) {
                    Log.e("JaltaLorXMLUtil", "createNewFile error");
                }
                // try-with-resources closes the stream even when the write fails; the IOException
                // then lands in the catches below.
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(xmlSuggestPermissionValue.getBytes(StandardCharsets.UTF_8));
                }
            } catch (FileNotFoundException fne) {
                Logger2.error("JaltaLorXMLUtil", fne.getMessage());
            } catch (IOException ioe) {
                Logger2.error("JaltaLorXMLUtil", ioe.getMessage());
            }
            updateBgActivityStartSkipPackages(ctx, xmlSuggestPermissionValue);
        }
    }

    /**
     * Collects bg_activity_start_skip_app elements into a map from package to SkipAppEntry. The
     * signature may be null, and hide is false when the attribute is missing because
     * Boolean.parseBoolean(null) is false. Elements without a package are dropped, and a repeated
     * package replaces the earlier entry. setSkipApps is called even after a parse failure, with
     * whatever was collected, possibly an empty map.
     */
    private static void updateBgActivityStartSkipPackages(Context ctx, String xmlValue) {
        ArrayMap<String, SkipAppEntry> skipApps = new ArrayMap();
        try {
            InputStream is = new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8));
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(is, null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        if ("bg_activity_start_skip_app".equals(tag)) {
                            String packageName = xmlPullParser.getAttributeValue(null, "package");
                            String signature = xmlPullParser.getAttributeValue(null, "signature");
                            boolean hide = Boolean.parseBoolean(xmlPullParser.getAttributeValue(null, "hide"));
                            if (!TextUtils.isEmpty(packageName)) {
                                skipApps.put(packageName, new SkipAppEntry(signature, hide));
                            }
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                is.close();
            } catch (Throwable th) {
                try {
                    is.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            Logger2.error("JaltaLorXMLUtil", "updateBackgroundActivityStartSkipPackages error: " + e.getMessage());
        }
        BgActivityStartSettings.getInstance(ctx).setSkipApps(skipApps);
    }

    /**
     * Stores the permissions_grant value in the "rom_update" preferences, where
     * isPermissionsGranted reads it back. Nothing happens for a null context or while the user is
     * locked, matching the unlocked-only access to these preferences elsewhere in the class.
     */
    private static void updatePermissionsGrant(Context context, String xmlValue) {
        if (context != null) {
            UserManager userManager = context.getSystemService(UserManager.class);
            if (userManager != null && userManager.isUserUnlocked()) {
                int status = parsePermissionsGrant(xmlValue);
                // Mode 0 is MODE_PRIVATE. apply writes asynchronously, so the value is visible in
                // memory at once but may reach disk later.
                context.getSharedPreferences("rom_update", 0).edit().putInt("permissions_grant", status).apply();
            }
        }
    }

    /**
     * Gathers DCIM protect settings and applies them to the DcimProtectConfig singleton in one
     * batch after the whole document is read. Added packages and paths go through
     * DcimProtectConfig.parseCloudValue, which yields a key with a Long or null, and null results
     * are skipped. Recycle white entries get the value 1, and enabled defaults to true when its
     * tag is absent. Because the setters run after the loop inside the try, a parse failure
     * applies none of them.
     */
    private static void updateDcimProtectConfig(Context context, String xmlValue) {
        if (xmlValue != null) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8)), null);
                HashMap<String, Long> addPaths = new HashMap<>();
                List<String> delPaths = new ArrayList();
                HashMap<String, Long> addPkgs = new HashMap();
                List<String> delPkgs = new ArrayList();
                HashMap<String, Long> recycleWhites = new HashMap<>();
                boolean enable = true;
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        String text;
                        Pair<String, Long> parseValue;
                        if ("dcimprotect_recycle_white".equals(tag)) {
                            text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_OPLUS_DCIM_RECYCLE_WHITE : " + text);
                            recycleWhites.put(text, 1L);
                        } else if ("dcimprotect_add_pkg".equals(tag)) {
                            parseValue = DcimProtectConfig.parseCloudValue(xmlPullParser.nextText());
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_OPLUS_DCIM_RECYCLE_ADD_PGK : " + parseValue);
                            if (parseValue != null) {
                                addPkgs.put(parseValue.first, parseValue.second);
                            }
                        } else if ("dcimprotect_del_pkg".equals(tag)) {
                            text = xmlPullParser.nextText();
                            delPkgs.add(text);
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_OPLUS_DCIM_RECYCLE_DEL_PKG : " + text);
                        } else if ("dcimprotect_add_path".equals(tag)) {
                            parseValue = DcimProtectConfig.parseCloudValue(xmlPullParser.nextText());
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_OPLUS_DCIM_RECYCLE_ADD_PATH : " + parseValue);
                            if (parseValue != null) {
                                addPaths.put(parseValue.first, parseValue.second);
                            }
                        } else if ("dcimprotect_del_path".equals(tag)) {
                            text = xmlPullParser.nextText();
                            delPaths.add(text);
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_OPLUS_DCIM_RECYCLE_DEL_PATH : " + text);
                        } else if ("dcimprotect_enabled".equals(tag)) {
                            enable = Boolean.parseBoolean(xmlPullParser.nextText());
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_DCIMPROTECT_ENABLED flag : " + enable);
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                DcimProtectConfig.getInstance().setEnabled(enable);
                // Merged after parsing, so an added package whose key equals a recycle white entry
                // replaces that entry's 1 with its parsed value. Both then go to
                // setCloudExcludedPaths together.
                recycleWhites.putAll(addPkgs);
                DcimProtectConfig.getInstance().setCloudProtectedPaths(addPaths);
                DcimProtectConfig.getInstance().setCloudRemovedPaths(delPaths);
                DcimProtectConfig.getInstance().setCloudExcludedPaths(recycleWhites);
                DcimProtectConfig.getInstance().setCloudRemovedExcludes(delPkgs);
                // Called after all setters, so the refresh sees the complete new configuration.
                DcimProtectConfig.getInstance().refreshPaths();
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            }
        }
    }

    /**
     * Sets the recycler delay from the first recycle_interval element and returns at once, so
     * later ones are ignored. A missing tag or null XML leaves the delay untouched. Non-numeric
     * text throws inside the try, is logged, and also leaves the delay unchanged. For example
     * <recycle_interval>3000</recycle_interval> calls setDelayMs(3000).
     */
    public static void updateDcimRecycleInterval(String xmlValue) {
        if (xmlValue != null) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8)), null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        if ("recycle_interval".equals(tag)) {
                            String text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "updateDCIMProtectRecycleInterval : " + text);
                            RecyclerManager.getInstance().setDelayMs(Integer.parseInt(text));
                            return;
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        return;
                    }
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            }
        }
    }

    /**
     * Applies no-media protection settings to the NoMediaProtectConfig singleton only on reaching
     * END_DOCUMENT, then refreshes the protect setting with the context. enable and log default to
     * true, and the ArraySets drop duplicate paths. A parse failure leaves the previous
     * configuration in place, since nothing is applied before the end.
     */
    private static void updateNoMediaConfig(Context context, String xmlValue) {
        Logger2.debug("JaltaLorXMLUtil", "updateNoMediaRUSConfig");
        if (xmlValue != null) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8)), null);
                boolean enable = true;
                boolean log = true;
                Set<String> addPaths = new ArraySet();
                Set<String> delPaths = new ArraySet();
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        String text;
                        if ("nomedia_enable".equals(tag)) {
                            enable = Boolean.parseBoolean(xmlPullParser.nextText());
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_NO_MEDIA_ENABLE: " + enable);
                        } else if ("nomedia_log".equals(tag)) {
                            log = Boolean.parseBoolean(xmlPullParser.nextText());
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_NO_MEDIA_LOG_ENABLE: " + log);
                        } else if ("nomedia_add_path".equals(tag)) {
                            text = xmlPullParser.nextText();
                            addPaths.add(text);
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_NO_MEDIA_ADD_PATH: " + text);
                        } else if ("nomedia_del_path".equals(tag)) {
                            text = xmlPullParser.nextText();
                            delPaths.add(text);
                            Logger2.debug("JaltaLorXMLUtil", "XML_TAG_NO_MEDIA_DEL_PATH: " + text);
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        NoMediaProtectConfig.getInstance().setEnabled(enable);
                        NoMediaProtectConfig.getInstance().setLogEnabled(log);
                        NoMediaProtectConfig.getInstance().setExtraPaths(addPaths);
                        NoMediaProtectConfig.getInstance().setExcludedPaths(delPaths);
                        Logger2.debug("JaltaLorXMLUtil", "updateNoMediaRUSConfig-> updateNoMediaProtectSetting");
                        NoMediaProtectConfig.getInstance().updateNoMediaProtectSetting(context);
                        return;
                    }
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            }
        }
    }

    /**
     * Unlike the batched parsers, each setting here is applied the moment its tag is read, so a
     * failure part way through leaves the earlier ones applied. Thresholds must be whole numbers
     * for Integer.parseInt; a non-numeric value ends the parse with a logged error.
     */
    private static void updatePermRecordConfig(Context context, String xmlValue) {
        Logger2.debug("JaltaLorXMLUtil", "updatePermRecordSwitch");
        if (xmlValue != null) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8)), null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        String text;
                        if ("perm_record_switch".equals(tag)) {
                            text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "updatePermRecordSwitch with value: " + text);
                            PermissionRecordUtils.setPermRecordSwitch(context, Boolean.parseBoolean(text));
                        } else if ("perm_record_clear".equals(tag)) {
                            text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "clearPermRecord with value: " + text);
                            // Only the text "true", in any case, triggers the clear.
                            if (Boolean.parseBoolean(text)) {
                                // The application context is captured so the background thread
                                // does not hold on to the caller's context. The clear runs on a
                                // named thread, off the calling thread.
                                final Context appContext = context.getApplicationContext();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PermissionRecordUtils.clearPermRecord(appContext);
                                    }
                                }, "clear_perm_record").start();
                            }
                        } else if ("record_count_thresh".equals(tag)) {
                            text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "record count threshold: " + text);
                            PermissionRecordUtils.setPermRecordCountThresh(context, Integer.parseInt(text));
                        } else if ("bad_app_thresh".equals(tag)) {
                            text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "bad app threshold: " + text);
                            PermissionRecordUtils.setBadAppThresh(context, Integer.parseInt(text));
                        } else if ("db_count_thresh".equals(tag)) {
                            text = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "db count threshold: " + text);
                            PermissionRecordUtils.setDbCountThresh(context, Integer.parseInt(text));
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        return;
                    }
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            }
        }
    }

    /**
     * Mirrors the blocked-remind permission list and skip-package list into two comma-joined
     * Secure settings, and only while the user is unlocked. An allow_blocked_remind of "0" clears
     * both settings, an empty value falls back to the bundled asset config, and anything else uses
     * the parsed lists. Both sides are sorted before comparing, so a setting is written only when
     * its content differs. For example, parsed [b, a] against a stored "a,b" gives equal lists and
     * no write.
     */
    private static void updatePermissionBlockedRemindData(Context context, String xmlValue) {
        Logger2.debug("JaltaLorXMLUtil", "updatePermissionBlockedRemindData");
        UserManager userManager = context.getSystemService(UserManager.class);
        if (userManager != null && userManager.isUserUnlocked()) {
            List<String> permList = new ArrayList();
            List<String> packageList = new ArrayList();
            String allowBlockedRemind = "";
            try {
                InputStream is = new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8));
                try {
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    xmlPullParser.setInput(is, null);
                    while (true) {
                        int eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            String tag = xmlPullParser.getName();
                            String value;
                            if ("blocked_remind_perm".equals(tag)) {
                                value = xmlPullParser.nextText();
                                if (value != null) {
                                    permList.add(value);
                                }
                            } else if ("blocked_remind_skip_pkg".equals(tag)) {
                                value = xmlPullParser.nextText();
                                if (value != null) {
                                    packageList.add(value);
                                }
                            } else if ("allow_blocked_remind".equals(tag)) {
                                value = xmlPullParser.nextText();
                                if (value != null) {
                                    // A repeated allow_blocked_remind tag overwrites the earlier
                                    // value, so the last one wins.
                                    allowBlockedRemind = value;
                                }
                            }
                        }
                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                    }
                    is.close();
                } catch (Throwable th) {
                    try {
                        is.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", "updatePermissionBlockedRemindData error: " + e.getMessage());
            }
            String oldList = Settings.Secure.getString(context.getContentResolver(), "blocked_remind_perm");
            String oldSkipList = Settings.Secure.getString(context.getContentResolver(), "blocked_remind_skip_pkg");
            List<String> oldPermList;
            // Settings that are already null or empty are not rewritten.
            if (allowBlockedRemind.equals("0")) {
                Logger2.debug("JaltaLorXMLUtil", "perm blocked remind is not enable.");
                if (oldList != null && !oldList.isEmpty()) {
                    Logger2.debug("JaltaLorXMLUtil", "blocked remind perm clear.");
                    Settings.Secure.putString(context.getContentResolver(), "blocked_remind_perm", "");
                }
                if (oldSkipList != null && !oldSkipList.isEmpty()) {
                    Logger2.debug("JaltaLorXMLUtil", "blocked remind skip pkg clear.");
                    Settings.Secure.putString(context.getContentResolver(), "blocked_remind_skip_pkg", "");
                    return;
                }
                return;
            }
            List<String> oldSkipPackageList;
            // When the RUS XML has no allow_blocked_remind value, the bundled asset config
            // replaces the parsed lists, as long as that config could be read and gave lists.
            if (allowBlockedRemind.isEmpty()) {
                Map<String, List<String>> localConfig = getLocalBlockedRemindConfig(context);
                // The asset config holds both lists only when its own allow value is "1". It holds
                // two empty lists when that value is "0", which clears both settings below. Any
                // other asset value gives an empty map, and the parsed lists are kept.
                if (localConfig != null && !localConfig.isEmpty()) {
                    Logger2.debug("JaltaLorXMLUtil", "use local blocked remind config.");
                    permList = localConfig.get("blocked_remind_perm");
                    packageList = localConfig.get("blocked_remind_skip_pkg");
                }
            }
            if (oldList == null || oldList.isEmpty()) {
                oldPermList = new ArrayList();
            } else {
                // Splitting on commas and sorting makes the comparison independent of stored
                // order; duplicates are kept.
                oldPermList = Arrays.stream(oldList.split(",")).sorted().toList();
            }
            if (oldSkipList == null || oldSkipList.isEmpty()) {
                oldSkipPackageList = new ArrayList();
            } else {
                oldSkipPackageList = Arrays.stream(oldSkipList.split(",")).sorted().toList();
            }
            // sorted on a parallel stream still yields the elements in sorted order, so this list
            // compares element by element with the sorted old list.
            List<String> newPermList = permList.parallelStream().sorted().toList();
            if (!newPermList.equals(oldPermList)) {
                Logger2.debug("JaltaLorXMLUtil", "blocked remind perm renew.");
                Settings.Secure.putString(context.getContentResolver(), "blocked_remind_perm", TextUtils.join(",", newPermList));
            }
            List<String> newSkipPackageList = packageList.parallelStream().sorted().toList();
            if (!newSkipPackageList.equals(oldSkipPackageList)) {
                Logger2.debug("JaltaLorXMLUtil", "blocked remind skip pkg renew.");
                Settings.Secure.putString(context.getContentResolver(), "blocked_remind_skip_pkg", TextUtils.join(",", newSkipPackageList));
            }
        }
    }

    /**
     * Runs the full update sequence on a new unnamed thread, in this order: runRusUpdates,
     * runSuggestUpdate, the no-media protect refresh, PermissionCheckService, and
     * PrivacyUpdateManager.updateAll. With permission intercept enabled, it also starts the two
     * permission update services and loads ROM permission data. An exception in one step is logged
     * and skips the steps after it.
     */
    @Deprecated
    public static void runAllUpdatesAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JaltaLorXMLUtil.runRusUpdates(context);
                    JaltaLorXMLUtil.runSuggestUpdate(context);
                    NoMediaProtectConfig.getInstance().updateNoMediaProtectSetting(context);
                    context.startService(new Intent(context, PermissionCheckService.class));
                    PrivacyUpdateManager.updateAll(context);
                    if (FeatureFlags.isPermissionInterceptEnabled()) {
                        context.startService(new Intent(context, SuggestPermissionUpdateService.class));
                        context.startService(new Intent(context, PresetPermissionUpdateService.class));
                        RomPermissionHelper.loadRomData(context);
                    }
                } catch (Exception e) {
                    Logger2.error("JaltaLorXMLUtil", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Builds a map from exemption type to package names out of privacy_protect_white_list elements
     * that carry both attributes; a parse failure returns without calling loadExemptions. updated
     * is true when a non-empty version differs from last_rus_version. For example, stored "v1" and
     * document "v2" give true, and "v2" is then saved. While the user is locked the stored version
     * reads as null and saving is skipped, so a non-empty version reports updated on every call.
     */
    private static void updatePrivacyProtectConfig(Context context, String xmlValue) {
        String version = null;
        ArrayMap<String, ArraySet<String>> protectMap = new ArrayMap();
        try (InputStream is = new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8))) {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, null);
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();
                    if ("version".equals(tag)) {
                        version = xmlPullParser.nextText();
                    } else if ("privacy_protect_white_list".equals(tag)) {
                        String packageName = xmlPullParser.getAttributeValue(null, "package");
                        String type = xmlPullParser.getAttributeValue(null, "type");
                        if (!(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(type))) {
                            ArraySet<String> typePackages = protectMap.get(type);
                            if (typePackages == null) {
                                typePackages = new ArraySet();
                            }
                            typePackages.add(packageName);
                            // putIfAbsent inserts a newly created set; an existing set was already
                            // extended in place above and stays mapped as is.
                            protectMap.putIfAbsent(type, typePackages);
                        }
                    }
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.error("JaltaLorXMLUtil", e.getMessage());
            return;
        }
        String localVersion = getLastRusVersion(context);
        boolean updated = !TextUtils.isEmpty(version) && !TextUtils.equals(version, localVersion);
        PrivacyProtectUtils.loadExemptions(context, protectMap, updated);
        if (updated) {
            saveLastRusVersion(context, version);
        }
    }

    /**
     * Acts only in the app's main process. The motion sensor white list is refreshed only when
     * acceleration permission is enabled. updateMainUserConfig queries the XML again for itself,
     * while updatePermissionBlockedRemindData reuses this string.
     */
    public static void updateRusConfigOnMainProcess(Context context) {
        Logger2.debug("JaltaLorXMLUtil", "updateRUSConfigOnMainProcess");
        if (ProcessUtils.isMainProcess(context)) {
            String xmlValue = queryXmlByFilter(context, "safe_permission_list");
            if (xmlValue == null) {
                Logger2.warn("JaltaLorXMLUtil", "xmlValue is null");
                return;
            }
            if (AccelerationPermissionUtils.isEnabled(context)) {
                updateMotionSensorInterceptWhiteList(context, xmlValue);
            }
            updateMainUserConfig(context);
            updatePermissionBlockedRemindData(context, xmlValue);
        }
    }

    public static void initialize(Context ctx) {
    }

    /**
     * parseReadAppsList returns (enable text, list of (pkg, cert)), or null when its version check
     * rejects the document, in which case nothing changes. Allowed packages are the entries whose
     * signature matches the installed package, and they are synced against the current protected
     * package keys. Every entry, matching or not, is saved as a "pkg#cert" key. The read intercept
     * state is 0 only for the exact text "false", so "False" gives 1.
     */
    private static void updateReadAppsWhiteList(Context ctx, String xmlValue) {
        if (ctx != null) {
            Pair<String, List<Pair<String, String>>> parseRes = parseReadAppsList(ctx, xmlValue);
            if (parseRes != null) {
                try {
                    Set<String> allowedPackages = parseRes.second.stream().filter(p -> checkReadAppsPackage(ctx, p)).map(p -> extractPackage(p)).collect(Collectors.toSet());
                    AppInfoUtils.syncPackageSets(ctx, AppInfoUtils.getProtectedPackageMap(ctx).keySet(), allowedPackages);
                    AppInfoUtils.saveProtectedPackages(ctx, parseRes.second.stream().map(p -> toPackageCertKey(p)).collect(Collectors.toList()));
                    AppInfoUtils.setReadInterceptState(ctx, "false".equals(parseRes.first) ? 0 : 1);
                } catch (Exception e) {
                    Logger2.error("JaltaLorXMLUtil", "writeReadAppsWhiteListPackages:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads recommendation thresholds, which default to 0 for update and 3 for notify when their
     * tags are absent. Values are parsed as integers and widened to float, so "5" becomes 5.0f. On
     * an XML or IO error it returns without touching RecommendConfig; otherwise both thresholds
     * are stored and NoticeHooks.release runs afterwards.
     */
    private static void updateRecommendConfig(Context ctx, String xmlValue) {
        Logger2.debug("JaltaLorXMLUtil", "updateRecommendRUSConfig");
        if (TextUtils.isEmpty(xmlValue)) {
            Logger2.debug("JaltaLorXMLUtil", "updateRecommendRUSConfig: empty alert permission list");
            return;
        }
        StringReader stringReader = new StringReader(xmlValue);
        float updateThreshold = 0.0f;
        float notificationThreshold = 3.0f;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stringReader);
            // nextTag moves the parser onto the root start tag, so the loop below begins with the
            // root's first child.
            parser.nextTag();
            while (true) {
                int event = parser.next();
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("recommend_update_threshold".equals(tag)) {
                        updateThreshold = (float) Integer.parseInt(parser.nextText().trim());
                    }
                    if ("recommend_notify_threshold".equals(tag)) {
                        notificationThreshold = (float) Integer.parseInt(parser.nextText().trim());
                    }
                }
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Logger2.error("an error occurs when parse xml: " + e.getMessage());
            return;
        }
        Logger2.debug("JaltaLorXMLUtil", "updateRecommendRUSConfig config update_threshold: " + updateThreshold + " notification_threshold: " + notificationThreshold);
        RecommendConfig.setUpdateThreshold(ctx, updateThreshold);
        RecommendConfig.setNotifyThreshold(ctx, notificationThreshold);
        NoticeHooks.release(ctx);
    }

    /**
     * Runs every safe_permission_list-driven update from one query, in a fixed order.
     * updatePrivacyProtectConfig runs before updateSpecialOptimizeList, and both read and save
     * last_rus_version. If the two were swapped, the special list would save the new version
     * first, and the privacy exemptions would then be loaded with updated false.
     * updatePermissionsGrant runs only with permission intercept enabled.
     */
    @Deprecated
    private static void updateAllRusConfigs(Context ctx) {
        String xmlValue = queryXmlByFilter(ctx, "safe_permission_list");
        if (xmlValue == null) {
            Logger2.warn("JaltaLorXMLUtil", "xmlValue is null");
            return;
        }
        updateAlertPermissionApps(ctx, xmlValue);
        updateVpnFilter(ctx, xmlValue);
        updateUsageAccessFilter(ctx, xmlValue);
        updateReadAppsWhiteList(ctx, xmlValue);
        updatePermRecordConfig(ctx, xmlValue);
        updateNoMediaConfig(ctx, xmlValue);
        updateRecommendConfig(ctx, xmlValue);
        updateShortcutConfig(ctx, xmlValue);
        if (FeatureFlags.isPermissionInterceptEnabled()) {
            updatePermissionsGrant(ctx, xmlValue);
        }
        updatePrivacyProtectConfig(ctx, xmlValue);
        updateSpecialOptimizeList(ctx, xmlValue);
    }

    /**
     * Applies shortcut_default_value as soon as it is read. The allow and ask lists are collected
     * into name-to-sigs maps and handed to updateShortcutABMap at END_DOCUMENT, with true for
     * allow and false for ask. A repeated name keeps the last sigs. On an XML or IO error the maps
     * are not applied, though a default value read earlier stays applied.
     */
    private static void updateShortcutConfig(Context context, String xmlValue) {
        Logger2.debug("JaltaLorXMLUtil", "updateShortcutRusConfig");
        if (TextUtils.isEmpty(xmlValue)) {
            Logger2.debug("JaltaLorXMLUtil", "updateShortcutRusConfig: empty alert permission list");
            return;
        }
        StringReader stringReader = new StringReader(xmlValue);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stringReader);
            parser.nextTag();
            Map<String, String> apkMapForAllow = new ArrayMap();
            Map<String, String> apkMapForAsk = new ArrayMap();
            com.valberen.securitypermission.permission.ShortcutManager smag = com.valberen.securitypermission.permission.ShortcutManager.getInstance(context);
            while (true) {
                int event = parser.next();
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("shortcut_default_value".equals(tag)) {
                        smag.setDefaultAppsValue(Integer.parseInt(parser.nextText().trim()));
                    } else if ("shortcut_allow_list".equals(tag)) {
                        apkMapForAllow.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "sigs"));
                    } else if ("shortcut_ask_list".equals(tag)) {
                        apkMapForAsk.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "sigs"));
                    }
                }
                if (event == XmlPullParser.END_DOCUMENT) {
                    smag.updateShortcutABMap(apkMapForAllow, true);
                    smag.updateShortcutABMap(apkMapForAsk, false);
                    return;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Logger2.error("an error occurs when parse xml: " + e.getMessage());
        }
    }

    /**
     * Groups special_optimize_white_list entries by type as "pkg#cert" strings, and all three
     * attributes must be non-empty. For example package="a" cert="C" type="t" gives {t: {"a#C"}}.
     * The lists are written after every successful parse, whatever the version; the version
     * comparison only decides whether last_rus_version is saved. A parse failure returns before
     * anything is written.
     */
    private static void updateSpecialOptimizeList(Context ctx, String xmlValue) {
        String version = null;
        ArrayMap<String, ArraySet<String>> specialList = new ArrayMap();
        try (InputStream is = new ByteArrayInputStream(xmlValue.getBytes(StandardCharsets.UTF_8))) {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, null);
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();
                    if ("version".equals(tag)) {
                        version = xmlPullParser.nextText();
                    } else if ("special_optimize_white_list".equals(tag)) {
                        String packageName = xmlPullParser.getAttributeValue(null, "package");
                        String cert = xmlPullParser.getAttributeValue(null, "cert");
                        String type = xmlPullParser.getAttributeValue(null, "type");
                        if (!(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(type) || TextUtils.isEmpty(cert))) {
                            ArraySet<String> typePackages = specialList.get(type);
                            if (typePackages == null) {
                                typePackages = new ArraySet();
                            }
                            typePackages.add(packageName + "#" + cert);
                            specialList.putIfAbsent(type, typePackages);
                        }
                    }
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.error("JaltaLorXMLUtil", e.getMessage());
            return;
        }
        String localVersion = getLastRusVersion(ctx);
        boolean updated = !TextUtils.isEmpty(version) && !TextUtils.equals(version, localVersion);
        WhiteListSettings.writeSystemWhiteLists(ctx, specialList);
        if (updated) {
            saveLastRusVersion(ctx, version);
        }
    }

    /**
     * A null result, from null XML or a document with no usage_access_filter element, leaves the
     * current filter untouched. Otherwise the list becomes a set, dropping duplicates, replaces
     * the filter, and is applied.
     */
    private static void updateUsageAccessFilter(Context context, String xmlValue) {
        Logger2.debug("JaltaLorXMLUtil", "updateUsageAccessFilterList");
        List<String> filters = parseUsageAccessFilter(context, xmlValue);
        if (filters != null) {
            UsageAccessFilter.setFilter(context, new HashSet(filters));
            UsageAccessFilter.apply(context);
        }
    }

    /**
     * Unlike the usage access filter, a missing vpn_filter element still rewrites the file, in
     * this case with an empty vpnlist.
     */
    private static void updateVpnFilter(Context ctx, String xmlValue) {
        List<String> vpnList = parseVpnFilter(ctx, xmlValue);
        setVpnFilterList(vpnList == null ? Collections.emptyList() : vpnList);
    }

    /**
     * Writes the layout that readKnownMarkets parses back: a marketlist root with one market
     * element per entry, carrying packagename as an attribute and the market name as text. Entries
     * are separated by CRLF and tab text nodes and follow the map's iteration order. Returns false
     * after logging a failure, true otherwise.
     */
    private boolean writeKnownMarkets(FileOutputStream out, Map<String, String> markets) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "utf-8");
            // Declares the document standalone in the XML declaration.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.text("\r\n");
            serializer.startTag(null, "marketlist");
            for (Map.Entry<String, String> entry : markets.entrySet()) {
                String packageName = entry.getKey();
                String name = entry.getValue();
                serializer.text("\r\n");
                serializer.text("\t");
                serializer.startTag(null, "market");
                serializer.attribute(null, "packagename", packageName);
                serializer.text(name);
                serializer.endTag(null, "market");
            }
            serializer.text("\r\n");
            serializer.endTag(null, "marketlist");
            serializer.text("\r\n");
            serializer.endDocument();
            return true;
        } catch (Exception e) {
            Log.e("JaltaLorXMLUtil", "Failed to write status: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes a vpnlist root with one package element per entry, in list order, using the same CRLF
     * and tab layout as writeKnownMarkets. An empty list yields an empty vpnlist.
     */
    private static boolean writeVpnToXml(FileOutputStream out, List<String> appList) {
        try {
            Logger2.debug("JaltaLorXMLUtil", "writeVpnToXML");
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "utf-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.text("\r\n");
            serializer.startTag(null, "vpnlist");
            for (String packageName : appList) {
                serializer.text("\r\n");
                serializer.text("\t");
                serializer.startTag(null, "package");
                serializer.text(packageName);
                serializer.endTag(null, "package");
            }
            serializer.text("\r\n");
            serializer.endTag(null, "vpnlist");
            serializer.text("\r\n");
            serializer.endDocument();
            return true;
        } catch (Exception e) {
            Log.e("JaltaLorXMLUtil", "writeVpnToXML() error!" + e.getMessage());
            return false;
        }
    }

    /**
     * Package-private entry point that runAllUpdatesAsync uses for the suggest list update.
     */
    static void runSuggestUpdate(Context context) {
        updateSuggestPermissionList(context);
    }

    /**
     * Package-private entry point that runs the whole safe_permission_list update sequence.
     */
    static void runRusUpdates(Context context) {
        updateAllRusConfigs(context);
    }

    /**
     * Returns null when the provider has no safe_permission_list XML, or when
     * parseActivityStartWhiteList fails or finds no version.
     */
    public static Bundle getActivityStartWhiteList(Context context) {
        String xml = queryXmlByFilter(context, "safe_permission_list");
        if (xml != null) {
            return parseActivityStartWhiteList(xml);
        }
        Logger2.warn("JaltaLorXMLUtil", "getActivityStartWhiteList error: xmlValue is null");
        return null;
    }

    /**
     * Returns the xml column of the first row whose filtername equals filterName, which is placed
     * inside double quotes in the selection. No cursor, no rows, or any exception gives null. The
     * cursor is set to null after each close, so the finally block does not close it a second
     * time.
     */
    private static String queryXmlByFilter(Context context, String filterName) {
        Cursor cursor = null;
        String result;
        try {
            cursor = context.getContentResolver().query(updateListUriBackup, new String[]{"xml"}, "filtername=\"" + filterName + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("xml");
                // A fresh cursor sits before the first row, so moveToNext lands on row 0; any
                // further rows are ignored.
                cursor.moveToNext();
                result = cursor.getString(columnIndex);
            } else {
                result = null;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                    Logger2.error("JaltaLorXMLUtil", e2.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * The method is static synchronized, which already locks the class object, so the inner block
     * on JaltaLorXMLUtil.class re-enters the same lock. The first call creates the instance, and
     * every later call returns that same instance.
     */
    public static synchronized JaltaLorXMLUtil getInstance() {
        JaltaLorXMLUtil jaltaLorXMLUtil;
        synchronized (JaltaLorXMLUtil.class) {
            if (instance == null) {
                instance = new JaltaLorXMLUtil();
            }
            jaltaLorXMLUtil = instance;
        }
        return jaltaLorXMLUtil;
    }

    /**
     * Returns null while the user is locked, or when no version has been saved yet.
     */
    private static String getLastRusVersion(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        if (userManager == null || !userManager.isUserUnlocked()) {
            return null;
        }
        return context.getSharedPreferences("rom_update", 0).getString("last_rus_version", null);
    }

    /**
     * Lists permission_check_package entries as AppEntry(name, min, max) after trimming the
     * attributes, skipping any entry with an empty value. For example name="a" min_target_sdk="23"
     * max_target_sdk="30" gives AppEntry(a, 23, 30). A parse failure is logged and the entries
     * gathered so far are returned. Missing XML returns an empty list rather than null.
     */
    public static ArrayList<PermissionCheckService.AppEntry> getPackagesForPermissionCheck(Context context) {
        ArrayList<PermissionCheckService.AppEntry> packageList = new ArrayList();
        String xml = queryXmlByFilter(context, "safe_permission_list");
        if (xml != null) {
            try (InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(is, null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG && "permission_check_package".equals(xmlPullParser.getName())) {
                        String pkgName = xmlPullParser.getAttributeValue(null, "name").trim();
                        String minTargetSdk = xmlPullParser.getAttributeValue(null, "min_target_sdk").trim();
                        String maxTargetSdk = xmlPullParser.getAttributeValue(null, "max_target_sdk").trim();
                        if (!(TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(minTargetSdk) || TextUtils.isEmpty(maxTargetSdk))) {
                            packageList.add(new PermissionCheckService.AppEntry(pkgName, Integer.parseInt(minTargetSdk), Integer.parseInt(maxTargetSdk)));
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", "getPackagesForPermissionCheck error: " + e.getMessage());
            }
        } else {
            Logger2.warn("JaltaLorXMLUtil", "getPackagesForPermissionCheck error: xmlValue is null");
        }
        return packageList;
    }

    /**
     * Reads the bundled asset permission/blocked_remind_config.xml. When its allow_blocked_remind
     * is "1", it returns both lists under their setting keys. When that value is "0", both keys
     * map to one shared empty list, and any other value gives an empty map. Returns null when the
     * asset cannot be opened or parsed.
     */
    private static Map<String, List<String>> getLocalBlockedRemindConfig(Context ctx) {
        Map<String, List<String>> parseBlockedRemindParamsMap = new HashMap();
        String rusEnableBlockedRemind = "";
        List<String> allowBlockedRemindPermList = new ArrayList();
        List<String> allowBlockedRemindSkipApkList = new ArrayList();
        Logger2.debug("JaltaLorXMLUtil", "getPermissionBlockedRemindDataFromLocal");
        InputStream inputStream = null;
        try {
            inputStream = ctx.getAssets().open("permission/blocked_remind_config.xml");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "utf-8");
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String nextText;
                    if ("blocked_remind_perm".equals(tag)) {
                        nextText = parser.nextText();
                        if (nextText != null) {
                            allowBlockedRemindPermList.add(nextText);
                        }
                    } else if ("blocked_remind_skip_pkg".equals(tag)) {
                        nextText = parser.nextText();
                        if (nextText != null) {
                            allowBlockedRemindSkipApkList.add(nextText);
                        }
                    } else if ("allow_blocked_remind".equals(tag)) {
                        nextText = parser.nextText();
                        if (nextText != null) {
                            rusEnableBlockedRemind = nextText;
                        }
                    }
                }
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            if (rusEnableBlockedRemind.equals("1")) {
                parseBlockedRemindParamsMap.put("blocked_remind_perm", allowBlockedRemindPermList);
                parseBlockedRemindParamsMap.put("blocked_remind_skip_pkg", allowBlockedRemindSkipApkList);
            } else if (rusEnableBlockedRemind.equals("0")) {
                Logger2.debug("JaltaLorXMLUtil", "Local blocked remind config is not enable.");
                allowBlockedRemindPermList = new ArrayList();
                parseBlockedRemindParamsMap.put("blocked_remind_perm", allowBlockedRemindPermList);
                // Both keys point to the same empty list instance, so adding to one list would
                // show up under the other key too.
                parseBlockedRemindParamsMap.put("blocked_remind_skip_pkg", allowBlockedRemindPermList);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger2.warn("JaltaLorXMLUtil", "FileInputStream close fail: " + e.getMessage());
                }
            }
        } catch (XmlPullParserException | IOException e2) {
            Logger2.error("JaltaLorXMLUtil", "Failed to read blocked remind config from local: " + e2.getMessage());
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                    Logger2.warn("JaltaLorXMLUtil", "FileInputStream close fail: " + e3.getMessage());
                }
            }
            return null;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e32) {
                    Logger2.warn("JaltaLorXMLUtil", "FileInputStream close fail: " + e32.getMessage());
                }
            }
            throw th;
        }
        return parseBlockedRemindParamsMap;
    }

    /**
     * Collects readapps_filter (pkg, cert) pairs and the readapps_protect_enable text, which
     * defaults to "true". A version element is checked against AppInfoUtils' stored whitelist
     * version. A stored Integer.MAX_VALUE, or a document version lower than the stored one,
     * returns null and discards everything read so far. The version is the first eight characters
     * of the text read as an integer, so "12345678ab" gives 12345678, and it is saved as soon as
     * it passes, before the rest of the document is read. Other parse failures still return the
     * pair built so far.
     */
    private static Pair<String, List<Pair<String, String>>> parseReadAppsList(Context context, String xml) {
        String enable = "true";
        List<Pair<String, String>> appList = new ArrayList();
        try {
            if (xml != null) {
                InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(is, null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        if ("readapps_filter".equals(tag)) {
                            String pkg = xmlPullParser.getAttributeValue(null, "pkg");
                            String cert = xmlPullParser.getAttributeValue(null, "cert");
                            // Attributes are not checked here, so pkg or cert may be null;
                            // checkReadAppsPackage decides later which pairs count.
                            appList.add(new Pair(pkg, cert));
                            Logger2.debug("JaltaLorXMLUtil", "read_apps access app : pkg=" + pkg + ", cert=" + cert);
                        } else if ("readapps_protect_enable".equals(tag)) {
                            enable = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "read_apps intercept : " + enable);
                        } else if ("version".equals(tag)) {
                            int localVersion = AppInfoUtils.getWhitelistVersion(context);
                            if (localVersion == Integer.MAX_VALUE) {
                                return null;
                            }
                            int rusVersion = Integer.parseInt(xmlPullParser.nextText().substring(0, 8));
                            if (rusVersion >= localVersion) {
                                AppInfoUtils.saveWhitelistVersion(context, rusVersion);
                            } else {
                                Log.d("JaltaLorXMLUtil", "rus version lower than local version: rus=" + rusVersion + ", local=" + localVersion);
                                return null;
                            }
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            } else {
                Log.d("JaltaLorXMLUtil", "xmlValue = null");
            }
        } catch (Exception e) {
            Log.e("JaltaLorXMLUtil", "error : " + e);
        }
        return new Pair(enable, appList);
    }

    /**
     * Returns null when the XML is null or holds no usage_access_filter element. The list is
     * created on the first such element, so an empty list is not returned. A parse failure returns
     * whatever was gathered, which may be null.
     */
    private static List<String> parseUsageAccessFilter(Context context, String xml) {
        List<String> appList = null;
        if (xml != null) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xmlPullParser.getName();
                        if ("usage_access_filter".equals(tag)) {
                            if (appList == null) {
                                appList = new ArrayList();
                            }
                            String pkg = xmlPullParser.nextText();
                            appList.add(pkg);
                            Logger2.debug("JaltaLorXMLUtil", "usage access app : " + pkg);
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            }
        }
        return appList;
    }

    /**
     * Same shape as parseUsageAccessFilter, but for vpn_filter elements: null when none is
     * present, otherwise their texts in document order with duplicates kept.
     */
    private static List<String> parseVpnFilter(Context context, String xml) {
        List<String> appList = null;
        if (xml != null) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType != XmlPullParser.START_TAG) {
                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                    } else if ("vpn_filter".equals(xmlPullParser.getName())) {
                        if (appList == null) {
                            appList = new ArrayList();
                        }
                        String pkg = xmlPullParser.nextText();
                        appList.add(pkg);
                        Logger2.debug("JaltaLorXMLUtil", "add app : " + pkg);
                    }
                }
            } catch (Exception e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            }
        }
        return appList;
    }

    /**
     * Public refresh of the DCIM settings alone; when the XML is missing, both helpers return
     * without any change.
     */
    public static void updateDcimProtectFromXml(Context context) {
        String xmlValue = queryXmlByFilter(context, "safe_permission_list");
        updateDcimRecycleInterval(xmlValue);
        updateDcimProtectConfig(context, xmlValue);
    }

    /**
     * Reports true for a null context, a locked user, or no stored value, since the default read
     * is 1. Only a stored 1 counts as granted, so a stored 0 or 2 gives false.
     */
    public boolean isPermissionsGranted(Context context) {
        if (context == null) {
            return true;
        }
        UserManager userManager = context.getSystemService(UserManager.class);
        if (userManager == null || !userManager.isUserUnlocked()) {
            return true;
        }
        return context.getSharedPreferences("rom_update", 0).getInt("permissions_grant", 1) == 1;
    }

    /**
     * Keeps a (pkg, cert) pair only when PackageNameFilter reports that the package's signature
     * matches cert.
     */
    private static boolean checkReadAppsPackage(Context context, Pair<String, String> p) {
        return PackageNameFilter.isSignatureMatch(context, p.first, p.second);
    }

    private static String extractPackage(Pair<String, String> p) {
        return p.first;
    }

    /**
     * Uses the same "pkg#cert" form as the special optimize entries; a null cert becomes the text
     * "null" through string concatenation.
     */
    private static String toPackageCertKey(Pair<String, String> p) {
        return p.first + "#" + p.second;
    }

    /**
     * Sorts activity_start_white_list values into four lists by their type attribute, ignoring
     * unknown types and elements that lack a type or value. Returns null on a parse failure or
     * when no version was read. Otherwise it returns a Bundle holding the version under "md5" and
     * each list under its type name. A later version element overwrites an earlier one.
     */
    private static Bundle parseActivityStartWhiteList(String xml) {
        String version = null;
        ArrayList<String> srcPackList = new ArrayList();
        ArrayList<String> dstPackList = new ArrayList();
        ArrayList<String> activityList = new ArrayList();
        ArrayList<String> actionList = new ArrayList();
        try {
            InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(is, null);
                while (true) {
                    int eventType = xmlPullParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("version".equals(xmlPullParser.getName())) {
                            version = xmlPullParser.nextText();
                            Logger2.debug("JaltaLorXMLUtil", "parseActivityStartWhiteList: version=" + version);
                        } else if ("activity_start_white_list".equals(xmlPullParser.getName())) {
                            String type = xmlPullParser.getAttributeValue(null, "type");
                            String value = xmlPullParser.getAttributeValue(null, "value");
                            if (!(TextUtils.isEmpty(type) || TextUtils.isEmpty(value))) {
                                int i;
                                // type is non-empty at this point, so the string switch never sees
                                // null; the first switch maps the type to an index, and the second
                                // picks the list for that index.
                                switch (type) {
                                    case "src_pkg":
                                        i = 0;
                                        break;
                                    case "activity":
                                        i = 2;
                                        break;
                                    case "action":
                                        i = 3;
                                        break;
                                    case "dst_pkg":
                                        i = 1;
                                        break;
                                    default:
                                        i = -1;
                                        break;
                                }
                                switch (i) {
                                    case 0:
                                        srcPackList.add(value);
                                        break;
                                    case 1:
                                        dstPackList.add(value);
                                        break;
                                    case 2:
                                        activityList.add(value);
                                        break;
                                    case 3:
                                        actionList.add(value);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                is.close();
            } catch (Throwable th2) {
                try {
                    is.close();
                } catch (Throwable th3) {
                    th2.addSuppressed(th3);
                }
                throw th2;
            }
        } catch (Exception e) {
            Logger2.error("JaltaLorXMLUtil", e.getMessage());
            return null;
        }
        if (TextUtils.isEmpty(version)) {
            return null;
        }
        Bundle data = new Bundle();
        data.putString("md5", version);
        data.putStringArrayList("src_pkg", srcPackList);
        data.putStringArrayList("dst_pkg", dstPackList);
        data.putStringArrayList("activity", activityList);
        data.putStringArrayList("action", actionList);
        return data;
    }

    /**
     * For each name in tagList, gathers the non-empty texts of matching elements into a list and
     * returns a map with one entry per name, empty lists included. For example tagList [keyword,
     * whitelist] against <keyword>x</keyword> gives {keyword: [x], whitelist: []}. A null or empty
     * XML or tagList returns null. A parse failure still returns the map built from what was
     * gathered.
     */
    private Map<String, ArrayList<String>> parseTagList(String xmlValue, List<String> tagList) {
        if (xmlValue == null || xmlValue.length() <= 0) {
            Log.e("JaltaLorXMLUtil", "parseTagList() xml empty, return.");
            return null;
        } else if (tagList == null || tagList.size() <= 0) {
            Log.e("JaltaLorXMLUtil", "parseTagList() tagList empty, return.");
            return null;
        } else {
            List<ArrayList<String>> strList = new ArrayList();
            for (int i = 0; i < tagList.size(); i++) {
                strList.add(new ArrayList());
            }
            try {
                XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                xmlPullParser.setInput(new StringReader(xmlValue));
                // After nextTag the current event is the root's START_TAG, and the loop starts
                // from getEventType, so the root element itself can match a requested tag.
                xmlPullParser.nextTag();
                for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                    // 2 is the value of XmlPullParser.START_TAG.
                    if (2 == eventType) {
                        String tag = xmlPullParser.getName();
                        if (tagList.contains(tag)) {
                            String nextText = xmlPullParser.nextText();
                            if (!TextUtils.isEmpty(nextText)) {
                                // A name listed twice in tagList gets the text in each of its
                                // slots, and the returned map keeps the list from the last slot.
                                for (int j = 0; j < tagList.size(); j++) {
                                    if (tagList.get(j).equals(tag)) {
                                        ((ArrayList) strList.get(j)).add(nextText);
                                    }
                                }
                                Logger2.debug("JaltaLorXMLUtil", "parseTagList value = " + nextText);
                            }
                        }
                    }
                }
            } catch (Exception e0) {
                Log.e("JaltaLorXMLUtil", "parseTagList(), Exception: " + e0.getMessage());
            }
            Map<String, ArrayList<String>> rtn = new HashMap();
            for (int i2 = 0; i2 < tagList.size(); i2++) {
                rtn.put(tagList.get(i2), (ArrayList) strList.get(i2));
            }
            return rtn;
        }
    }

    /**
     * Returns the first permissions_grant value after trimming, so " 0 " gives 0. Empty XML, no
     * such element, or an XML or IO error each return 1, which isPermissionsGranted treats as
     * granted.
     */
    private static int parsePermissionsGrant(String xmlValue) {
        if (TextUtils.isEmpty(xmlValue)) {
            return 1;
        }
        StringReader reader = new StringReader(xmlValue);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            while (true) {
                int event = parser.next();
                // getName is null for text and end-document events, which
                // "permissions_grant".equals handles without a check.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "permissions_grant".equals(tag)) {
                    return Integer.parseInt(parser.nextText().trim());
                }
                if (event == XmlPullParser.END_DOCUMENT) {
                    return 1;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Logger2.error("an error occurs when parse xml: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Skipped while the user is locked, so getLastRusVersion keeps returning null until a save
     * happens while unlocked.
     */
    private static void saveLastRusVersion(Context context, String version) {
        UserManager userManager = context.getSystemService(UserManager.class);
        if (userManager != null && userManager.isUserUnlocked()) {
            SharedPreferences.Editor editor = context.getSharedPreferences("rom_update", 0).edit();
            editor.putString("last_rus_version", version);
            editor.apply();
        }
    }

    /**
     * Under marketFilterLock, makes sure market_filter.xml exists in the filter directory, setting
     * its permissions when it is created. It then copies the xml column of the provider's
     * safe_marketfilter_list row into the file, replacing prior content. With no row, the file
     * keeps its old content, or stays empty if it was just created. Failures are logged, and the
     * lock is released in the finally block.
     */
    public void reloadMarketFilterFile(Context appContext) {
        Logger2.debug("JaltaLorXMLUtil", "reloadMarketFilterFile().");
        this.marketFilterLock.lock();
        File f = new File(PermissionConstants.getFilterDir() + "market_filter.xml");
        if (!f.exists()) {
            if (!f.getParentFile().exists()) {
                if (!f.getParentFile().mkdirs()) {
                    Log.e("JaltaLorXMLUtil", "mkdirs error");
                }
            }
            try {
                if (!f.createNewFile()) {
                    Log.e("JaltaLorXMLUtil", "createNewFile error");
                }
                FileUtils.setFilePermission(f);
            } catch (IOException e) {
                Logger2.error("JaltaLorXMLUtil", e.getMessage());
            } catch (Exception e2) {
                Logger2.error("JaltaLorXMLUtil", e2.getMessage());
            }
        }
        FileOutputStream out = null;
        Cursor cursor = null;
        try {
            // The selection fixes the filter name to safe_marketfilter_list, and only the first
            // row's xml column is used.
            cursor = appContext.getContentResolver().query(updateListUri, new String[]{"version", "xml"}, "filtername=\"safe_marketfilter_list\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.getColumnIndex("version");
                int xmlColumnIndex = cursor.getColumnIndex("xml");
                cursor.moveToNext();
                String value = cursor.getString(xmlColumnIndex);
                // Opening without append truncates the file, so the provider's XML replaces it
                // wholesale.
                out = new FileOutputStream(new File(PermissionConstants.getFilterDir() + "market_filter.xml"));
                byte[] response = value.getBytes(StandardCharsets.UTF_8);
                out.write(response);
                out.flush();
            } else {
                Logger2.warn("JaltaLorXMLUtil", "reloadMarketFilterFile(), the filtrate app cursor is null !!!");
            }
        } catch (Exception ex) {
            Logger2.warn("JaltaLorXMLUtil", "reloadMarketFilterFile(), can not get filtrate app data from provider, because of " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e22) {
                    Logger2.error("JaltaLorXMLUtil", e22.getMessage());
                }
            }
            this.marketFilterLock.unlock();
        }
    }

    /**
     * A null or empty map still writes a marketlist with no entries. Writing happens under
     * knownMarketLock so it cannot overlap with getKnownMarketList.
     */
    public void setKnownMarketList(Map<String, String> markets) {
        if (markets == null || markets.size() <= 0) {
            Logger2.warn("JaltaLorXMLUtil", "setKnownMarketList() empty map.");
            markets = new HashMap();
        }
        this.knownMarketLock.lock();
        try {
            // Creates the filter directory and an empty known_markets.xml if they are missing, and
            // resets permissions on the directory and its files before the overwrite.
            initFilterDir();
            File file = new File(PermissionConstants.getFilterDir() + "known_markets.xml");
            // Truncating open: the map replaces the file's previous content.
            FileOutputStream fout = new FileOutputStream(file);
            writeKnownMarkets(fout, markets);
            fout.close();
        } catch (Exception e) {
            Log.e("JaltaLorXMLUtil", "setKnownMarketList(), Exception: " + e.getMessage());
        } finally {
            this.knownMarketLock.unlock();
        }
    }

    /**
     * Returns the parsed map, or null when the file is missing or reading throws. A missing file
     * also triggers initFilterDir, which creates an empty file for later calls.
     */
    public Map<String, String> getKnownMarketList() {
        this.knownMarketLock.lock();
        Map<String, String> output = null;
        try {
            File file = new File(PermissionConstants.getFilterDir() + "known_markets.xml");
            if (file.exists()) {
                FileInputStream fin = new FileInputStream(file);
                output = readKnownMarkets(fin);
                fin.close();
            } else {
                initFilterDir();
            }
        } catch (Exception e) {
            Log.e("JaltaLorXMLUtil", "getKnownMarketList(), Exception: " + e.getMessage());
        } finally {
            this.knownMarketLock.unlock();
        }
        return output;
    }

    /**
     * Looks up the row for filtername and returns parseTagList's map of the requested tags.
     * Returns null when there is no row, on a provider error, or when parseTagList rejects empty
     * XML or an empty tag list. The finally block closes any cursor that was opened.
     */
    public Map<String, ArrayList<String>> queryFiltrateAppTags(Context appContext, String filtername, List<String> tagList) {
        Cursor cursor = null;
        Map<String, ArrayList<String>> tagMap = null;
        try {
            cursor = appContext.getContentResolver().query(updateListUri, new String[]{"version", "xml"}, "filtername=\"" + filtername + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.getColumnIndex("version");
                int xmlColIndex = cursor.getColumnIndex("xml");
                cursor.moveToNext();
                tagMap = parseTagList(cursor.getString(xmlColIndex), tagList);
            } else {
                Logger2.warn("JaltaLorXMLUtil", "The filtrate app cursor is null !!!");
            }
        } catch (Exception e) {
            Log.e("JaltaLorXMLUtil", "can not get filtrate app data from provider, because of " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagMap;
    }

    /**
     * Makes sure known_markets.xml exists, then applies FileUtils.setFilePermission to each entry
     * directly in the filter directory and to the directory itself. listFiles returns null when
     * the directory cannot be listed, and then only the directory gets the call. Any exception is
     * logged.
     */
    public void initFilterDir() {
        try {
            File f = new File(PermissionConstants.getFilterDir() + "known_markets.xml");
            if (!f.exists()) {
                if (!f.getParentFile().exists()) {
                    if (!f.getParentFile().mkdirs()) {
                        Log.e("JaltaLorXMLUtil", "mkdirs error");
                    }
                }
                try {
                    if (!f.createNewFile()) {
                        Log.e("JaltaLorXMLUtil", "createNewFile error");
                    }
                } catch (IOException e) {
                    Logger2.error("JaltaLorXMLUtil", e.getMessage());
                }
            }
            File fdir = new File(PermissionConstants.getFilterDir());
            File[] fs = fdir.listFiles();
            if (fs != null) {
                for (File f0 : fs) {
                    FileUtils.setFilePermission(f0);
                }
            }
            FileUtils.setFilePermission(fdir);
        } catch (Exception e2) {
            Log.e("JaltaLorXMLUtil", "initFilterDir(), Exception: " + e2.getMessage());
        }
    }

    /** Signature and visibility of an app allowed to start activities from the background. */
    public static class SkipAppEntry {
        /**
         * May be null, since the signature attribute is optional in the XML.
         */
        public final String signature;
        /**
         * False when the hide attribute is absent or is anything other than "true" in some case.
         */
        public final boolean hide;

        public SkipAppEntry(String signature, boolean hide) {
            this.signature = signature;
            this.hide = hide;
        }
    }
}
