/*
 * Loads per-package permission suggestions as accept, reject and prompt bitmasks, merges them, and
 * compares or resolves opposing bits between two records before writing one back through the
 * content provider. loadAll calls the private asset and provider loaders. Both fill any bit that a
 * suggestion leaves unset in all three masks from the map that
 * PresetPermissionStore.loadPermissionMap returns. Provider entries then replace asset entries for
 * the same package. loadFromAssets reads the same asset and loadFromProvider reads CONTENT_URI,
 * both without that filling. Every loader, buildMask and saveRecord catch exceptions, log the
 * message through Logger2 and carry on with what they already have.
 */
package permission.preset;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.jaltalor.PermissionConstants;
import permission2.PermissionContract;
import app.log.Logger2;

/**
 * Permission rules are held as three long bitmasks, where bit i stands for the entry at index i of
 * PermissionConstants.permissionList.
 */
public class SuggestPermissionUtils {

    /**
     * Counts the positions where source accepts and dest rejects, plus the positions where source
     * rejects and dest accepts; prompt bits play no part in the count. Each binary string is
     * reversed so that character i is bit i. Long.toBinaryString drops leading zeros, so the i <
     * length checks stop at dest's highest set bit. Example: source.accept=0b101 and
     * dest.reject=0b100 match at bit 2, and source.reject=0b010 and dest.accept=0b011 match at bit
     * 1, giving 2. A null record gives 0.
     */
    public static int countCommonBits(Context context, PermissionRecord sourceSuggestRule, PermissionRecord destSuggestRule) {
        int commonBitNum = 0;
        if (sourceSuggestRule == null || destSuggestRule == null) return commonBitNum;
        String sourceAcceptBinStr = new StringBuilder(Long.toBinaryString(sourceSuggestRule.accept)).reverse().toString();
        String sourceRejectBinStr = new StringBuilder(Long.toBinaryString(sourceSuggestRule.reject)).reverse().toString();
        String destAcceptBinStr = new StringBuilder(Long.toBinaryString(destSuggestRule.accept)).reverse().toString();
        String destRejectBinStr = new StringBuilder(Long.toBinaryString(destSuggestRule.reject)).reverse().toString();
        String destPromptBinStr = new StringBuilder(Long.toBinaryString(destSuggestRule.prompt)).reverse().toString();
        for (int i = 0; i < sourceAcceptBinStr.length(); i ++) {
            if (i < destRejectBinStr.length() && sourceAcceptBinStr.charAt(i) == '1' && destRejectBinStr.charAt(i) == '1') {
                commonBitNum += 1;
            }
        }

        for (int i = 0; i < sourceRejectBinStr.length(); i ++) {
            if (i < destAcceptBinStr.length() && sourceRejectBinStr.charAt(i) == '1' && destAcceptBinStr.charAt(i) == '1') {
                commonBitNum += 1;
            }
        }
        return commonBitNum;
    }

    /**
     * Returns the positions of the 1 bits, using the same reversed-string walk, so position i is
     * index i of permissionList. Example: 0b1010 gives {1, 3}. Zero becomes the string "0" and
     * gives an empty set, and a negative value yields a 64-character string that includes position
     * 63.
     */
    public static HashSet<Integer> bitIndices(long permLong) {
        HashSet<Integer> indexArr = new HashSet<>();
        String sourceBinStr = new StringBuffer(Long.toBinaryString(permLong)).reverse().toString();
        char[] chars = sourceBinStr.toCharArray();
        for(int i = 0; i < chars.length; i++){
            if(chars[i] == '1') {
                indexArr.add(i);
            }
        }
        return indexArr;
    }

    /**
     * Parses the asset into records keyed by pkg_name, with no preset filling, so a later element
     * with the same pkg_name replaces an earlier one. A missing or non-numeric accept, reject or
     * prompt attribute makes Long.parseLong throw, which ends the parse and returns only the
     * records collected before that element.
     */
    public static Map<String, PermissionRecord> loadFromAssets(Context context) {
        Map<String, PermissionRecord> pkgSuggestPermMap = new HashMap<>();

        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        try {
            in = assetManager.open("permission/smart_suggest_record");
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
            // nextTag stops on the first start tag, the root, so the root element itself is never
            // tested as a suggest_permission entry.
            xmlPullParser.nextTag();
            do {
                // The loop reads one event at a time until END_DOCUMENT and matches element names
                // ignoring case; other elements and text are passed over.
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG && "suggest_permission".equalsIgnoreCase(xmlPullParser.getName())) {
                    String pkgName = xmlPullParser.getAttributeValue(null, "pkg_name");
                    String accept = xmlPullParser.getAttributeValue(null, "accept");
                    String reject = xmlPullParser.getAttributeValue(null, "reject");
                    String prompt = xmlPullParser.getAttributeValue(null, "prompt");
                    PermissionRecord permissionRecord = new PermissionRecord();
                    permissionRecord.packageName = pkgName;
                    permissionRecord.accept = Long.parseLong(accept);
                    permissionRecord.reject = Long.parseLong(reject);
                    permissionRecord.prompt = Long.parseLong(prompt);
                    pkgSuggestPermMap.put(pkgName, permissionRecord);
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            Logger2.log("SuggestPermissionUtils", e.getMessage());
        } finally {
            // The stream is closed in finally, so it is released whether the parse finished or
            // threw part way.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.log("SuggestPermissionUtils", e.getMessage());
                }
            }
        }
        return pkgSuggestPermMap;
    }

    /**
     * Reads the per-package records straight from CONTENT_URI with no preset filling. A failed
     * query or a null cursor gives an empty map.
     */
    public static Map<String, PermissionRecord> loadFromProvider(Context context) {
        Map<String, PermissionRecord> pkgSuggestPermMap = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PermissionContract.CONTENT_URI, new String[]{"pkg_name", "accept", "reject", "prompt"}, null, null, null);
            if (cursor != null) {
                // The columns are looked up by name once, before the loop, and reused for every
                // row.
                int acceptColumn = cursor.getColumnIndex("accept");
                int rejectColumn = cursor.getColumnIndex("reject");
                int promptColumn = cursor.getColumnIndex("prompt");
                int pkgNameColumn = cursor.getColumnIndex("pkg_name");
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(pkgNameColumn);
                    long accept = cursor.getLong(acceptColumn);
                    long reject = cursor.getLong(rejectColumn);
                    long prompt = cursor.getLong(promptColumn);
                    PermissionRecord permissionRecord = new PermissionRecord();
                    permissionRecord.packageName = pkgName;
                    permissionRecord.accept = accept;
                    permissionRecord.reject = reject;
                    permissionRecord.prompt = prompt;
                    // Rows that share a pkg_name leave only the last one read in the map.
                    pkgSuggestPermMap.put(pkgName, permissionRecord);
                }
            }
        } catch (Exception e) {
            Logger2.log("SuggestPermissionUtils", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pkgSuggestPermMap;
    }

    /**
     * 获取权限建议(包括固件内置、用户手动修改)
     */
    public static Map<String, PermissionRecord> loadAll(Context context) {
        // Asset records are put first and provider records second, so for a package present in
        // both, the provider record replaces the asset record whole and is not merged bit by bit
        // with it.
        Map<String, PermissionRecord> pkgSuggestPermMap = new HashMap<>();
        Map<String, PermissionRecord> internalSuggestPermMap = loadSuggestFromAssets(context);
        Map<String, PermissionRecord> userSuggestPermMap = loadSuggestFromProvider(context);
        pkgSuggestPermMap.putAll(internalSuggestPermMap);
        pkgSuggestPermMap.putAll(userSuggestPermMap);
        return pkgSuggestPermMap;
    }

    /**
     * Reads rows from SUGGEST_PERMISSION_URI and completes each one from the preset map before
     * storing it. The preset map is loaded once per call and applied to every row.
     */
    private static Map<String, PermissionRecord> loadSuggestFromProvider(Context context) {
        PresetPermissionStore presetPermissionStore =  new PresetPermissionStore(context);
        HashMap<String, Integer> permissionMap = presetPermissionStore.loadPermissionMap();
        Map<String, PermissionRecord> pkgSuggestPermMap = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PermissionContract.SUGGEST_PERMISSION_URI, new String[]{"pkg_name", "suggest_accept", "suggest_reject", "suggest_prompt"}, null, null, null);
            if (cursor != null) {
                int acceptColumn = cursor.getColumnIndex("suggest_accept");
                int rejectColumn = cursor.getColumnIndex("suggest_reject");
                int promptColumn = cursor.getColumnIndex("suggest_prompt");
                int pkgNameColumn = cursor.getColumnIndex("pkg_name");
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(pkgNameColumn);
                    long accept = cursor.getLong(acceptColumn);
                    long reject = cursor.getLong(rejectColumn);
                    long prompt = cursor.getLong(promptColumn);
                    PermissionRecord permissionRecord = new PermissionRecord();
                    permissionRecord.packageName = pkgName;
                    permissionRecord.accept = accept;
                    permissionRecord.reject = reject;
                    permissionRecord.prompt = prompt;

                    // Each preset entry maps a permission name to 0 (accept), 1 (reject) or 2
                    // (prompt). Names absent from permissionList are skipped, and any other value
                    // leaves the bit unset.
                    for (Map.Entry<String, Integer> entry : permissionMap.entrySet()) {
                        String permi = entry.getKey();
                        Integer granted = entry.getValue();
                        int i = PermissionConstants.permissionList.indexOf(permi);
                        if (i == -1) {
                            continue;
                        }
                        // Example: a preset name at index 3 gives data=8. If bit 3 is clear in all
                        // three of the row's masks and the value is 1, reject gains 8. If the row
                        // already has bit 3 in any mask, the row's choice stays.
                        long data = 1L << i;
                        // 仅在建议中该位未设置时，才用预置权限补上
                        if (0L == (data & permissionRecord.accept) && 0L == (data & permissionRecord.reject) && 0L == (data & permissionRecord.prompt)) {
                            if (granted == 0) {
                                permissionRecord.accept = permissionRecord.accept | data;
                            } else if (granted == 1) {
                                permissionRecord.reject = permissionRecord.reject | data;
                            } else if (granted == 2) {
                                permissionRecord.prompt = permissionRecord.prompt | data;
                            }
                        }
                    }
                    // The record is stored only after filling, so callers of loadAll see the row's
                    // own bits plus the preset defaults.
                    pkgSuggestPermMap.put(pkgName, permissionRecord);
                }
            }
        } catch (Exception e) {
            Logger2.log("SuggestPermissionUtils", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pkgSuggestPermMap;
    }

    /**
     * Parses the same asset as loadFromAssets and applies the same per-record preset filling as
     * loadSuggestFromProvider. A parse failure returns the filled records built before it.
     */
    private static Map<String, PermissionRecord> loadSuggestFromAssets(Context context) {
        Map<String, PermissionRecord> pkgSuggestPermMap = new HashMap<>();
        AssetManager assetManager = context.getAssets();
        PresetPermissionStore presetPermissionStore =  new PresetPermissionStore(context);
        HashMap<String, Integer> permissionMap = presetPermissionStore.loadPermissionMap();

        InputStream in = null;
        try {
            in = assetManager.open("permission/smart_suggest_record");
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(new InputStreamReader(in));
            // As in loadFromAssets, the root start tag is consumed here and never treated as an
            // entry.
            xmlPullParser.nextTag();
            do {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG && "suggest_permission".equalsIgnoreCase(xmlPullParser.getName())) {
                    String pkgName = xmlPullParser.getAttributeValue(null, "pkg_name");
                    String accept = xmlPullParser.getAttributeValue(null, "accept");
                    String reject = xmlPullParser.getAttributeValue(null, "reject");
                    String prompt = xmlPullParser.getAttributeValue(null, "prompt");
                    PermissionRecord permissionRecord = new PermissionRecord();
                    permissionRecord.packageName = pkgName;
                    permissionRecord.accept = Long.parseLong(accept);
                    permissionRecord.reject = Long.parseLong(reject);
                    permissionRecord.prompt = Long.parseLong(prompt);

                    // Filling runs per element, after its three masks are parsed, so the bits from
                    // the asset always win over preset values.
                    for (Map.Entry<String, Integer> entry : permissionMap.entrySet()) {
                        String permi = entry.getKey();
                        Integer granted = entry.getValue();
                        int i = PermissionConstants.permissionList.indexOf(permi);
                        if (i == -1) {
                            continue;
                        }
                        long data = 1L << i;
                        // 仅在建议中该位未设置时，才用预置权限补上
                        if (0L == (data & permissionRecord.accept) && 0L == (data & permissionRecord.reject) && 0L == (data & permissionRecord.prompt)) {
                            if (granted == 0) {
                                permissionRecord.accept = permissionRecord.accept | data;
                            } else if (granted == 1) {
                                permissionRecord.reject = permissionRecord.reject | data;
                            } else if (granted == 2) {
                                permissionRecord.prompt = permissionRecord.prompt | data;
                            }
                        }
                    }
                    // A repeated pkg_name in the asset keeps the last element's filled record.
                    pkgSuggestPermMap.put(pkgName, permissionRecord);
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            Logger2.log("SuggestPermissionUtils", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.log("SuggestPermissionUtils", e.getMessage());
                }
            }
        }
        return pkgSuggestPermMap;
    }

    /**
     * Builds a mask where each known permission sets exactly one of accept, reject or prompt
     * according to its value: 0, 1 or 2. Names missing from permissionList are skipped. Null or
     * empty input gives an all-zero mask.
     */
    public static PermissionMask buildMask(HashMap<String, Integer> permissionMap){
        PermissionMask permissionMask = new PermissionMask();
        if (permissionMap == null || permissionMap.size() == 0) {
            return permissionMask;
        }
        // A runtime failure inside the loop is logged, and the mask built up to that entry is
        // returned.
        try {
            for (Map.Entry<String, Integer> entry : permissionMap.entrySet()) {
                String permi = entry.getKey();
                Integer granted = entry.getValue();
                int i = PermissionConstants.permissionList.indexOf(permi);
                if (i == -1) {
                    continue;
                }
                // Example: names at indices 0 and 2 with values 0 and 2 give accept=1, reject=0
                // and prompt=4. Clearing the other two masks keeps each bit in one state only.
                long data = 1L << i;
                if (granted == 0) {
                    permissionMask.accept = permissionMask.accept | data;
                    permissionMask.reject = permissionMask.reject & (~data);
                    permissionMask.prompt = permissionMask.prompt & (~data);

                } else if (granted == 1) {
                    permissionMask.accept = permissionMask.accept & (~data);
                    permissionMask.reject = permissionMask.reject | data;
                    permissionMask.prompt = permissionMask.prompt & (~data);

                } else if (granted == 2) {
                    permissionMask.accept = permissionMask.accept & (~data);
                    permissionMask.reject = permissionMask.reject & (~data);
                    permissionMask.prompt = permissionMask.prompt | data;

                }
            }
        }  catch (Exception e) {
            Logger2.log("SuggestPermissionUtils", e.getMessage());
        }
        return permissionMask;
    }


    /**
     * Changes destSuggestRule in place so that every bit it holds opposite to sourceSuggestRule
     * takes source's state. It then writes dest's three masks to the CONTENT_URI row whose
     * pkg_name equals targetApplication. Example: source.accept=0b100, dest.reject=0b110 and
     * dest.accept=0 end with dest.accept=0b100 and dest.reject=0b010. A null argument returns
     * before anything changes.
     */
    public static void saveRecord(Context context, String targetApplication, PermissionRecord sourceSuggestRule, PermissionRecord destSuggestRule) {
        if (targetApplication == null || sourceSuggestRule == null || destSuggestRule == null) return;
        String sourceAcceptBinStr = new StringBuilder(Long.toBinaryString(sourceSuggestRule.accept)).reverse().toString();
        String sourceRejectBinStr = new StringBuilder(Long.toBinaryString(sourceSuggestRule.reject)).reverse().toString();
        String destAcceptBinStr = new StringBuilder(Long.toBinaryString(destSuggestRule.accept)).reverse().toString();
        String destRejectBinStr = new StringBuilder(Long.toBinaryString(destSuggestRule.reject)).reverse().toString();
        String destPromptBinStr = new StringBuilder(Long.toBinaryString(destSuggestRule.prompt)).reverse().toString();

        // 冲突位上以 sourceSuggestRule 的选择覆盖 destSuggestRule
        for (int i = 0; i < sourceAcceptBinStr.length(); i++) {
            // When a bit sits in source.accept and dest.reject, dest takes accept, and the bit is
            // cleared from reject and prompt so that it keeps one state.
            if (i < destRejectBinStr.length() && sourceAcceptBinStr.charAt(i) == '1' && destRejectBinStr.charAt(i) == '1') {
                long data = 1L << i;
                destSuggestRule.accept = destSuggestRule.accept | data;
                destSuggestRule.reject = destSuggestRule.reject & (~data);
                destSuggestRule.prompt = destSuggestRule.prompt & (~data);
            }
        }

        // destAcceptBinStr was taken before the first loop changed dest.accept, so this pass tests
        // dest's original accept bits, not the bits the first loop just set.
        for (int i = 0; i < sourceRejectBinStr.length(); i++) {
            if (i < destAcceptBinStr.length() && sourceRejectBinStr.charAt(i) == '1' && destAcceptBinStr.charAt(i) == '1')
            {
                // The mirror of the first loop: a bit in source.reject and dest.accept moves dest
                // to reject and clears it from accept and prompt.
                long data = 1L << i;
                destSuggestRule.reject = destSuggestRule.reject | data;
                destSuggestRule.accept = destSuggestRule.accept & (~data);
                destSuggestRule.prompt = destSuggestRule.prompt & (~data);
            }
        }

        // The row is chosen by pkg_name through the selection argument, and all three mask columns
        // are overwritten with dest's resolved values.
        String[] selectionArgs = {targetApplication};
        ContentValues contentValues = new ContentValues();
        contentValues.put("accept", destSuggestRule.accept);
        contentValues.put("reject", destSuggestRule.reject);
        contentValues.put("prompt", destSuggestRule.prompt);

        try {
            // If the update throws, the failure is only logged. dest has already been changed in
            // memory by then, so the caller's object and the stored row can differ.
            context.getContentResolver().update(PermissionContract.CONTENT_URI, contentValues, "pkg_name=?", selectionArgs);
        } catch (Exception e) {
            Logger2.log("SuggestPermissionUtils", e.getMessage());
        }
    }

}
