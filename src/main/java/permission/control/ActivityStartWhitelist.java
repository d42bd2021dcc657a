/*
 * Builds the activity-start whitelist from three sources and gives it to PermissionCacheHolder
 * only when its version changes. loadWhiteList joins the JaltaLorXMLUtil list with the bundled XML
 * asset, and readSmartShieldWhiteList queries a content provider. mergeWhiteLists unions these
 * into one Bundle whose "md5" joins each source's md5 with '_'. updateWhiteList compares that
 * string with the version kept in shared preferences, the local part by prefix and the provider
 * part by suffix, and on a mismatch caches the merged list and stores the new version. Nothing
 * runs while the user is locked.
 */
package permission.control;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;

import com.oplus.util.OplusLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util.UserStateUtil;

import app.jaltalor.PermissionCacheHolder;
import app.jaltalor.JaltaLorXMLUtil;

public class ActivityStartWhitelist {
    private static final String logTag = "u7.a";
    private static final Uri whitelistUri = Uri.parse("content://com.oplus.phonemanager.GrayProductProvider/activityJump");

    /**
     * Returns the version last stored by putWhiteListVersion, or null when the user is locked or
     * none was stored; a null result makes updateWhiteList treat the lists as changed.
     */
    private static String getWhiteListVersion(Context ctx) {
        if (!UserStateUtil.isUserUnlocked(ctx)) {
            OplusLog.d(logTag, "getWhiteListVersion error: user not unlock");
            return null;
        }
        SharedPreferences sp = ctx.getSharedPreferences("application_control_center", 0);
        String version = sp.getString("activity_start_white_list_version", null);
        return version;
    }

    /**
     * Unions two whitelist bundles; if either is null the other is returned unchanged, so two
     * nulls give null. The md5 values are joined with '_', e.g. "local" and "abc" give
     * "local_abc", which updateWhiteList later tests by prefix and suffix.
     */
    private static Bundle mergeWhiteLists(Bundle a, Bundle b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        Bundle whitelist = new Bundle();
        whitelist.putString("md5", a.getString("md5") + '_' + b.getString("md5"));
        // ArraySet drops duplicates across both inputs; the resulting list order need not follow
        // either input.
        Set<String> items = new ArraySet<>(a.getStringArrayList("src_pkg"));
        items.addAll(b.getStringArrayList("src_pkg"));
        // An empty category is left out of the result entirely, so readers find the key missing
        // rather than an empty list.
        if (!items.isEmpty()) {
            whitelist.putStringArrayList("src_pkg", new ArrayList<>(items));
        }
        Set<String> dstItems = new ArraySet<>(a.getStringArrayList("dst_pkg"));
        dstItems.addAll(b.getStringArrayList("dst_pkg"));
        if (!dstItems.isEmpty()) {
            whitelist.putStringArrayList("dst_pkg", new ArrayList<>(dstItems));
        }
        Set<String> activityItems = new ArraySet<>(a.getStringArrayList("activity"));
        activityItems.addAll(b.getStringArrayList("activity"));
        if (!activityItems.isEmpty()) {
            whitelist.putStringArrayList("activity", new ArrayList<>(activityItems));
        }
        Set<String> actionItems = new ArraySet<>(a.getStringArrayList("action"));
        actionItems.addAll(b.getStringArrayList("action"));
        if (!actionItems.isEmpty()) {
            whitelist.putStringArrayList("action", new ArrayList<>(actionItems));
        }
        return whitelist;
    }

    /**
     * Does nothing while the user is locked; apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private static void putWhiteListVersion(Context ctx, String version) {
        if (!UserStateUtil.isUserUnlocked(ctx)) {
            OplusLog.d(logTag, "putWhiteListVersion error: user not unlock");
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences("application_control_center", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("activity_start_white_list_version", version);
        editor.apply();
        OplusLog.i(logTag, "putWhiteListVersion: version=" + version);
    }

    /**
     * Collects the value attribute of each item element into the list named by its type attribute,
     * skipping items that lack either attribute or have an unknown type. The result always has md5
     * "local" and all four lists, possibly empty; an I/O or parse error gives null.
     */
    private static Bundle readLocalWhiteList(Context ctx) {
        InputStream is = null;
        try {
            try {
                ArrayList<String> srcPkgList = new ArrayList<>();
                ArrayList<String> dstPkgList = new ArrayList<>();
                ArrayList<String> activityList = new ArrayList<>();
                ArrayList<String> actionList = new ArrayList<>();
                is = ctx.getAssets().open("permission/activity_start_whitelist.xml");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, "utf-8");
                int type = parser.getEventType();
                // 1 and 2 are XmlPullParser.END_DOCUMENT and START_TAG, so this walks every event
                // and acts only on opening item tags.
                while (type != 1) {
                    if (type == 2 && "item".equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, "type");
                        String value = parser.getAttributeValue(null, "value");
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                            switch (name) {
                                case "src_pkg":
                                    srcPkgList.add(value);
                                    break;
                                case "dst_pkg":
                                    dstPkgList.add(value);
                                    break;
                                case "activity":
                                    activityList.add(value);
                                    break;
                                case "action":
                                    actionList.add(value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    type = parser.next();
                }
                Bundle result = new Bundle();
                result.putString("md5", "local");
                result.putStringArrayList("src_pkg", srcPkgList);
                result.putStringArrayList("dst_pkg", dstPkgList);
                result.putStringArrayList("activity", activityList);
                result.putStringArrayList("action", actionList);
                return result;
            } catch (IOException | XmlPullParserException e) {
                OplusLog.e(logTag, "Failed to read white list from local: " + e.getMessage());
                return null;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    OplusLog.w(logTag, "FileInputStream close fail: " + ex.getMessage());
                }
            }
        }
    }

    private static Bundle loadWhiteList(Context ctx) {
        // Rom-update list first, asset list second, so the version here is "<jaltalor md5>_local"
        // when both exist.
        return mergeWhiteLists(JaltaLorXMLUtil.getActivityStartWhiteList(ctx), readLocalWhiteList(ctx));
    }

    /**
     * Each provider row is a type/value pair: a "jump_rule_md5" row supplies the version and the
     * other known types fill the four lists. Without a non-empty md5 row the result is null, as it
     * is when the client, the cursor or the query fails.
     */
    private static Bundle readSmartShieldWhiteList(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = whitelistUri;
        // An unstable client lets this process survive if the provider's process dies during the
        // query.
        ContentProviderClient client = resolver.acquireUnstableContentProviderClient(uri);
        if (client == null) {
            OplusLog.w(logTag, "Failed to white list from smart shield: get ContentProviderClient fail.");
            return null;
        }
        Cursor cursor = null;
        try {
            try {
                cursor = client.query(uri, null, null, null, null);
                if (cursor == null) {
                    OplusLog.d(logTag, "Failed to read white list from smart shield: cursor is null");
                    return null;
                }
                ArrayList<String> srcPkgList = new ArrayList<>();
                ArrayList<String> dstPkgList = new ArrayList<>();
                ArrayList<String> activityList = new ArrayList<>();
                ArrayList<String> actionList = new ArrayList<>();
                String md5 = null;
                // If a column is missing, every row is skipped, md5 stays unset and null is
                // returned; with several md5 rows the last one wins.
                while (cursor.moveToNext()) {
                    int typeIndex = cursor.getColumnIndex("type");
                    int valueIndex = cursor.getColumnIndex("value");
                    if (typeIndex >= 0) {
                        if (valueIndex >= 0) {
                            String type = cursor.getString(typeIndex);
                            String value = cursor.getString(valueIndex);
                            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(value)) {
                                switch (type) {
                                    case "jump_rule_md5":
                                        md5 = value;
                                        break;
                                    case "src_pkg":
                                        srcPkgList.add(value);
                                        break;
                                    case "dst_pkg":
                                        dstPkgList.add(value);
                                        break;
                                    case "activity":
                                        activityList.add(value);
                                        break;
                                    case "action":
                                        actionList.add(value);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(md5)) {
                    OplusLog.d(logTag, "invalid activity start white list!");
                    return null;
                }
                Bundle result = new Bundle();
                result.putString("md5", md5);
                result.putStringArrayList("src_pkg", srcPkgList);
                result.putStringArrayList("dst_pkg", dstPkgList);
                result.putStringArrayList("activity", activityList);
                result.putStringArrayList("action", actionList);
                return result;
            } catch (Exception e) {
                OplusLog.e(logTag, "Failed to read white list from smart shield: " + e.getMessage());
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            client.close();
        }
    }

    /**
     * With check set, a stored version that still starts with the current local md5 ends the call
     * before the provider is queried. Without check, an unlocked user always leads to a provider
     * query.
     */
    public static void updateWhiteList(Context ctx, boolean check) {
        if (!UserStateUtil.isUserUnlocked(ctx)) {
            return;
        }
        Bundle localWhiteList = loadWhiteList(ctx);
        String localVersion = getWhiteListVersion(ctx);
        // Example: stored "abc_local_xyz" and local md5 "abc_local" match by prefix, so a checked
        // call returns here even if the provider's list has changed.
        if (check && localVersion != null && localWhiteList != null && localVersion.startsWith(localWhiteList.getString("md5"))) {
            return;
        }
        Bundle smartShieldWhiteList = readSmartShieldWhiteList(ctx);
        // Null only when both the local and provider reads failed; then nothing is cached or
        // stored.
        Bundle result = mergeWhiteLists(localWhiteList, smartShieldWhiteList);
        if (result == null) {
            return;
        }
        String newVersion = result.getString("md5");
        // Example: stored "abc_local_xyz", local "abc_local", provider "xyw": the suffix test
        // fails, so the merged list is cached and "abc_local_xyw" stored. A failed provider read
        // skips the suffix test, so an unchanged local part keeps the old cache.
        if (localVersion == null || ((localWhiteList != null && !localVersion.startsWith(localWhiteList.getString("md5"))) || (smartShieldWhiteList != null && !localVersion.endsWith(smartShieldWhiteList.getString("md5"))))) {
            PermissionCacheHolder.getInstance().updateActivityStartWhiteList(result);
            OplusLog.i(logTag, "updateWhiteList: version=" + newVersion);
            putWhiteListVersion(ctx, newVersion);
        }
    }
}
