/*
 * Reads one XML document from a content provider table and applies it in two ways. The
 * privacy_protect elements become a map from package to long value, which is stored in shared
 * preferences. The privacy_suggest elements become SuggestPermission rows, which replace the
 * contents of the permission provider's suggest table. updateAll starts both updates on two
 * separate threads, and each thread queries the provider on its own, so neither one waits for the
 * other. refreshProtectState is a separate entry point. It re-marks the protected permissions of
 * one package on TaskDispatcher.
 */
package app.privacy;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;
import app.util.TaskDispatcher;
import app.permission.suggest.SuggestPermission;
import permission2.PermissionContract;
import app.log.Logger2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrivacyUpdateManager {

    /**
     * Provider table that holds the XML. The same row feeds both the defaults update and the
     * suggestions update.
     */
    private static final Uri UPDATE_LIST_URI = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");

    /**
     * load suggest data from jaltalor
     *
     * @param context
     * @return xml content
     */
    private static String queryXml(Context context) {
        // Stays the result when the query throws, returns no cursor or finds no row, so callers
        // never receive null.
        String result = "";
        String[] projection = new String[]{"xml"};
        String selection = "filtername=\"safe_suggest_permission_list\"";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UPDATE_LIST_URI, projection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row's xml column is read.
                if (cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex("xml"));
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Goes through every short permission name and looks up the package's entry each time, so the
     * package must be a key of entries. A permission counts only when its bit is set and the
     * package is also listed as protected for it; only then is the state set to true.
     */
    private static void updateProtectState(Map<String, PrivacyEntry> entries, String pkgName, Context context) {
        for (String sn : PermissionTables.getShortNames()) {
            boolean flag = entries.get(pkgName).hasPermission(sn);
            if (flag) {
                if (PrivacyProtectUtils.getProtectedNonSystemPackages(context, sn).contains(pkgName)) {
                    Logger2.debug(TAG, "setPProtectState " + pkgName);
                    PrivacyProtectUtils.updatePermissionState(context, sn, pkgName, true);
                }
            }
        }
    }


    /**
     * The package-private wrappers below are the steps the async threads call in order: fetch,
     * parse, persist.
     */
    static String fetchSuggestXml(Context ctx) {
        return queryXml(ctx);
    }

    static Map<String, SuggestPermission> parseSuggestMap(String xmlData) {
        return parseSuggestEntries(xmlData);
    }

    static Map<String, Long> parseProtectMap(String xmlData) {
        return parseProtectEntries(xmlData);
    }

    static void persistDefaults(Context ctx, Map<String, Long> dataMap) {
        writeDefaultPrefs(ctx, dataMap);
    }

    static void persistSuggests(Context ctx, Map<String, SuggestPermission> dataMap) {
        writeSuggests(ctx, dataMap);
    }

    /**
     * Turns each privacy_suggest element into a SuggestPermission keyed by pkg_name, and a later
     * element for the same package replaces the earlier one. Say accept="5" reject="2": this gives
     * accept 5 and reject 2. If an accept or reject value is missing or not a number,
     * Long.parseLong throws. The catch below then ends parsing, and the method returns the entries
     * collected up to that point.
     */
    private static Map<String, SuggestPermission> parseSuggestEntries(String xml) {
        String TAG_VALUE = "privacy_suggest";
        Map<String, SuggestPermission> entries = new HashMap<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (TAG_VALUE.equals(xmlPullParser.getName())) {
                        String pkgName = xmlPullParser.getAttributeValue(null, "pkg_name");
                        String strAccept = xmlPullParser.getAttributeValue(null, "accept");
                        String strReject = xmlPullParser.getAttributeValue(null, "reject");
                        SuggestPermission entry = new SuggestPermission();
                        entry.pkgName = pkgName;
                        entry.accept = Long.parseLong(strAccept);
                        entry.reject = Long.parseLong(strReject);
                        entries.put(entry.pkgName, entry);
                    }
                }

                // The loop ends only here or through the catch, because next() throws once input
                // is malformed.
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }

        return entries;
    }

    /**
     * Maps each privacy_protect element's pkg_name to its value attribute, read as a long.
     * Duplicates keep the last value. A missing or non-numeric value stops the parse and returns
     * the partial map.
     */
    private static Map<String, Long> parseProtectEntries(String xml) {
        String TAG_VALUE = "privacy_protect";
        Map<String, Long> entries = new HashMap<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (TAG_VALUE.equals(xmlPullParser.getName())) {
                        String pkgName = xmlPullParser.getAttributeValue(null, "pkg_name");
                        String capability = xmlPullParser.getAttributeValue(null, "value");
                        entries.put(pkgName, Long.parseLong(capability));
                    }
                }

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
        return entries;
    }

    private static void writeDefaultPrefs(Context context, Map<String, Long> protectEntries) {
        if (context == null || protectEntries == null) {
            return;
        }

        try {
            // One private preferences file, with one long entry per package name.
            SharedPreferences sharedPreferences = context.getSharedPreferences("privacy_protect_default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing first means a package that has dropped out of the XML loses its old
            // default. apply() writes in the background, not synchronously.
            editor.clear();
            for (Map.Entry<String, Long> entry : protectEntries.entrySet()) {
                editor.putLong(entry.getKey(), entry.getValue());
            }
            editor.apply();
        } catch (Exception e) {
            Logger2.error(TAG, "persistDefaultData:" + e.getMessage());
        }
    }

    private static void writeSuggests(Context context, Map<String, SuggestPermission> map) {
        if (context == null || map == null) {
            return;
        }
        ArrayList<ContentProviderOperation> arrayList = new ArrayList<>();
        try {
            // Every existing suggestion row is deleted before the inserts are built. If the batch
            // below throws, the error is only logged and the deletion still stands.
            context.getContentResolver().delete(PermissionContract.SUGGEST_URI, null, null);
            for (Map.Entry<String, SuggestPermission> entry : map.entrySet()) {
                String pkgName = entry.getValue().pkgName;
                long accept = entry.getValue().accept;
                long reject = entry.getValue().reject;
                ContentValues cv = new ContentValues();
                cv.put("pkg_name", pkgName);
                cv.put("suggest_accept", accept);
                cv.put("suggest_reject", reject);
                arrayList.add(ContentProviderOperation.newInsert(PermissionContract.SUGGEST_URI).withValues(cv).build());
            }
            // All inserts go through a single applyBatch call, not one insert per package.
            context.getContentResolver().applyBatch("com.valberen.provider.PermissionProvider", arrayList);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns at once for a null argument or a package with no entry. The lambda captures the map
     * and reads it when the dispatcher runs the task, not when the task is queued.
     */
    public static void refreshProtectState(final Context context, final Map<String, PrivacyEntry> privacyEntries, String pkgName) {
        if (context == null || privacyEntries == null || pkgName == null) {
            return;
        }
        if (privacyEntries.containsKey(pkgName)) {
            TaskDispatcher.INSTANCE.execute(() -> updateProtectState(privacyEntries, pkgName, context));
        }
    }

    /**
     * Each call starts a new thread that queries, parses the privacy_protect entries and
     * overwrites the default preferences.
     */
    public static void updateDefaultsAsync(Context context) {
        new Thread(() -> {
            String queried = fetchSuggestXml(context);
            Map<String, Long> parsedMap = parseProtectMap(queried);
            persistDefaults(context, parsedMap);
            Logger2.debug(TAG, "update default.");
        }).start();
    }

    /**
     * There is no ordering between the two updates: each thread reads the provider separately and
     * finishes whenever it finishes.
     */
    public static void updateAll(Context context) {
        updateDefaultsAsync(context);
        updateSuggestsAsync(context);
    }


    /**
     * Each call starts a new thread that queries, parses the privacy_suggest entries and replaces
     * the provider's suggestion rows.
     */
    public static void updateSuggestsAsync(Context context) {
        new Thread(() -> {
            String queried = fetchSuggestXml(context);
            Map<String, SuggestPermission> parsedMap = parseSuggestMap(queried);
            persistSuggests(context, parsedMap);
            Logger2.debug(TAG, "update suggest.");
        }).start();
    }

    private static final String TAG = "PrivacyUpdateManager";
}
