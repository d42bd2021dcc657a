/*
 * Reads a preset permission XML from a content provider, turns it into permission-name to status
 * pairs, and stores the resulting accept, reject and prompt masks in private shared preferences.
 * applyPresetPermissions runs the steps in order: query, parse, then save. getPermissionRecord
 * gives a separate lookup over the factory records that FactoryPermissionReader loads.
 */
package app.permission3;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.permission.suggest.PermissionBits;
import app.permission.suggest.SuggestPermission;

import permission.preset.PermissionMask;

import app.log.Logger2;

public class PresetPermissionManager {
    /**
     * Provider table holding the XML; queryPresetXml reads the xml column of the row whose
     * filtername is safe_suggest_permission_list.
     */
    private static final Uri UPDATE_LIST_URI = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");
    private Context context;

    public PresetPermissionManager(Context context) {
        this.context = context;
    }

    /**
     * A null or empty config returns an empty map without creating a parser.
     */
    private HashMap<String, Integer> parsePresetConfig(String presetConfig) throws IOException, XmlPullParserException {
        HashMap<String, Integer> permissionMap = new HashMap();
        if (TextUtils.isEmpty(presetConfig)) {
            return permissionMap;
        }
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(new StringReader(presetConfig));
        parser.nextTag();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                // The tag name is matched case-insensitively, exactly as spelled here.
                if ("preset_premission_config".equalsIgnoreCase(parser.getName())) {
                    String permissionName = parser.getAttributeValue(null, "permission_name");
                    String status = parser.getAttributeValue(null, "status");
                    // Entries missing either attribute are skipped; a non-numeric status makes
                    // parseInt throw out of this method, and a repeated permission name keeps its
                    // last status.
                    if (!TextUtils.isEmpty(permissionName) && !TextUtils.isEmpty(status)) {
                        permissionMap.put(permissionName, Integer.parseInt(status));
                    }
                }
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return permissionMap;
    }

    private void savePresetPermissions(HashMap<String, Integer> statusMap) {
        // Nothing is written for an empty map, so previously stored masks stay in place.
        if (statusMap == null || statusMap.size() == 0) {
            return;
        }
        PermissionMask permissionMask = PermissionBits.buildPermissionBits(statusMap);
        // A null or empty mask also leaves the stored values untouched.
        if (permissionMask != null && !permissionMask.isEmpty()) {
            try {
                SharedPreferences sharedPreferences = this.context.getSharedPreferences("preset_permission", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("accept", permissionMask.accept);
                editor.putLong("reject", permissionMask.reject);
                editor.putLong("prompt", permissionMask.prompt);
                // apply writes the three values as one edit and persists them asynchronously.
                editor.apply();
            } catch (Exception e) {
                Logger2.logError(e.getMessage());
            }
        }
    }

    /**
     * Returns the xml column of the first matching row, or null when there is no row or the query
     * fails.
     */
    private String queryPresetXml() {
        String presetConfig = null;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(UPDATE_LIST_URI, new String[]{"xml"}, "filtername=\"safe_suggest_permission_list\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("xml");
                // Moves the cursor from before the first row onto the first row; any later rows
                // are ignored.
                cursor.moveToNext();
                presetConfig = cursor.getString(columnIndex);
            }
        } catch (Exception ex) {
            Logger2.logError(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presetConfig;
    }

    /**
     * Reloads and reparses every factory source on each call, then returns null if the package has
     * no record.
     */
    public SuggestPermission getPermissionRecord(String packageName) {
        FactoryPermissionReader reader = new FactoryPermissionReader();
        HashMap<String, SuggestPermission> allRecords = reader.loadFactoryRecords(context);
        SuggestPermission record = allRecords.get(packageName);
        return record;
    }
    public HashMap<String, Integer> emptyPresetMap() {
        return new HashMap<>();
    }
    /**
     * A failed query yields null, which parses to an empty map and saves nothing; parser and
     * number-format errors propagate to the caller.
     */
    public void applyPresetPermissions() throws IOException, XmlPullParserException {
        String presetConfig = queryPresetXml();
        HashMap<String, Integer> permissionMap = parsePresetConfig(presetConfig);
        if (permissionMap != null && permissionMap.size() != 0) {
            savePresetPermissions(permissionMap);
        }
    }
}
