/*
 * Gathers privacy state for backup and writes or reads it as XML through file descriptors.
 * getAllPrivacyBackupInfos builds a map from package or switch name to PrivacyEntry, combining
 * per-package permission bitmasks from the privacy content provider with switch values from the
 * global, system and secure settings tables. writeBackupState serializes the map's entries as
 * privacyprotect elements under a privacies root, and readBackupState parses that layout back into
 * a map keyed by each element's package attribute. A map written by one and read by the other
 * therefore round-trips only the entries' package names and values.
 */
package com.valberen.securitypermission.common.backup;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import app.permission4.PermissionTables;

import app.privacy.PrivacyEntry;

import pritenix.FeatureFlags;

import app.whitelist2.LockScreenAppRegistry;

import app.log.Logger2;

import permission2.PermissionContract;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PrivacyBackupUtils {

    private static final String TAG = "PrivacyBackupUtils";

    private static final String XML_TAG_PRIVACIES = "privacies";
    private static final String XML_TAG_PRIVACY = "privacyprotect";
    private static final String XML_ATTR_VALUE = "value";
    private static final String XML_ATTR_PACKAGE = "package";
    public static final String XML_TAG_COLLECT_PERMISSION_SWITCH = "collect_permission_switch";
    public static final String XML_TAG_CLIPBOARD_NOTIFY_SWITCH = "clipboard_notify_switch";
    public static final String FILE_INFO = "privacyInfo.xml";
    public static final String FOLDER_INFO = "SafeCenter" + File.separator + "PermissionInfo";
    public static final String TAG_BACKUP_PERMISSIONS = "backup_permissions";
    public static final String XML_TAG_CLIPBOARD_SMART_PROTECT_SWITCH = "clipboard_ai_smart_protection_switch";
    public static final String CLIPBOARD_SMART_PROTECT_SETTINGS = "clipboard_ai_smart_protection";

    /**
     * Builds the backup map in two phases: provider rows first, then settings, so a failed query
     * still leaves the settings entries in the result. All keys share one map, so a later put with
     * the same name replaces an earlier entry.
     */
    @SuppressLint("Range")
    public static Map<String, PrivacyEntry> getAllPrivacyBackupInfos(Context context) {
        Map<String, PrivacyEntry> map = new HashMap();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(PermissionContract.PRIVACY_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The column index is looked up per row; each row contributes at most one
                    // entry, and a repeated package name keeps the last row's bits.
                    int index = cursor.getColumnIndex("pkg_name");
                    String packageName = cursor.getString(index);
                    long bits = 0L;

                    // Each permission column set to 1 turns on the bit at its index.
                    int state;
                    // For example, if the columns for short names at positions 0 and 2 hold 1 and
                    // the rest hold 0, bits becomes 1 | 4 = 5.
                    for (int i = 0; i < PermissionTables.getShortNames().size(); ++i) {
                        state = cursor.getColumnIndex(PermissionTables.getShortNames().get(i));
                        int fieldState = cursor.getInt(state);
                        if (1 == fieldState) {
                            bits |= 1L << i;
                        }
                    }

                    // Packages with no permission column set to 1 are left out of the map
                    // entirely.
                    if (0L != bits) {
                        map.put(packageName, new PrivacyEntry(packageName, bits));
                        Logger2.debug(TAG, "get " + packageName + " , " + bits);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "set PPS error." + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }

        }

        // Both switches read as on (1) when the global setting is absent.
        long collectPermissionSwitch = Settings.Global.getInt(context.getContentResolver(), "perm_recommend_on", 1);
        map.put("collect_permission_switch", new PrivacyEntry("collect_permission_switch", collectPermissionSwitch));
        long clipboardNotifySwitch = Settings.Global.getInt(context.getContentResolver(), "oplus_clipboard_access_toast_enabled", 1);
        map.put("clipboard_notify_switch", new PrivacyEntry("clipboard_notify_switch", clipboardNotifySwitch));
        ContentResolver resolver = context.getContentResolver();
        HashMap<String, String> defaultKeyMap = LockScreenAppRegistry.getPermissionLabels();
        // Each permission name becomes its own entry whose value is the system setting named after
        // its label plus "_record".
        Iterator it = LockScreenAppRegistry.permissionNames.iterator();

        while(it.hasNext()) {
            String key = (String)it.next();
            String settingKey = defaultKeyMap.get(key) + "_record";
            // Only the read-phone-state permission defaults to 0 when its setting is missing;
            // every other permission defaults to 1.
            int defaultValue = !"permission_read_phone_state".equals(key) ? 1 : 0;
            long value = (long)Settings.System.getInt(resolver, settingKey, defaultValue);
            map.put(key, new PrivacyEntry(key, value));
        }

        // The smart clipboard switch is backed up only when the feature flag is on, and reads as 0
        // when unset.
        if (FeatureFlags.isClipboardAiProtect()) {
            long clipboardSmartProtectSwitch = Settings.Secure.getInt(context.getContentResolver(), CLIPBOARD_SMART_PROTECT_SETTINGS, 0);
            map.put(XML_TAG_CLIPBOARD_SMART_PROTECT_SWITCH, new PrivacyEntry(XML_TAG_CLIPBOARD_SMART_PROTECT_SWITCH, clipboardSmartProtectSwitch));
        }

        return map;
    }

    /**
     * Returns an empty map for a null descriptor; on a parse or I/O error it returns whatever
     * entries were read before the failure.
     */
    public static Map<String, PrivacyEntry> readBackupState(FileDescriptor fileDescriptor) {
        Map<String, PrivacyEntry> privacyEntries = new HashMap();
        if (fileDescriptor == null) {
            return privacyEntries;
        } else {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(fileDescriptor);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fis, StandardCharsets.UTF_8.name());
                // The starting depth is 0 at the beginning of the document, so the outer loop
                // normally runs until END_DOCUMENT.
                int outerDepth = parser.getDepth();

                while(true) {
                    int type = parser.next();
                    // Reading stops at document end or at the closing tag at the starting depth.
                    if (type == XmlPullParser.END_DOCUMENT || (type == XmlPullParser.END_TAG && parser.getDepth() <= outerDepth)) {
                        return privacyEntries;
                    }

                    // Only start tags are checked by name, since getName has no name to give for text.
                    if (type != XmlPullParser.END_TAG && type != XmlPullParser.TEXT && parser.getName().equals("privacies")) {
                        // The inner loop scans everything nested inside this privacies element and
                        // stops at its matching end tag.
                        int depth = parser.getDepth();

                        while((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                            // privacyprotect elements are matched at any depth inside privacies,
                            // not only as direct children.
                            if (type != XmlPullParser.END_TAG && type != XmlPullParser.TEXT && parser.getName().equals("privacyprotect")) {
                                String packageName = parser.getAttributeValue((String)null, "package");
                                long value = Long.parseLong(parser.getAttributeValue((String)null, "value"));
                                // Entries without a package attribute or with a negative value are
                                // skipped, and a repeated package overwrites the earlier one.
                                if (packageName != null && value >= 0L) {
                                    privacyEntries.put(packageName, new PrivacyEntry(packageName, value));
                                }
                            }
                        }
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                Logger2.error(TAG, e.getMessage());
            } finally {
                IoUtils.closeQuietly(fis);
            }

            return privacyEntries;
        }
    }

    /**
     * Writes nothing and logs a warning when either argument is null; an empty map yields a
     * privacies element with no children.
     */
    public static void writeBackupState(FileDescriptor fileDescriptor, Map<String, PrivacyEntry> map) {
        if (fileDescriptor != null && map != null) {
            BufferedWriter writer = null;

            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileDescriptor), "UTF-8"));
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(writer);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // The document is declared standalone with the serializer's default encoding; the
                // writer itself encodes as UTF-8, matching what readBackupState expects.
                serializer.startDocument((String)null, true);
                serializer.startTag((String)null, "privacies");
                // Only the map's values are written, so each element's package attribute comes
                // from the entry, not from the map key.
                Iterator iterator = map.values().iterator();

                while(iterator.hasNext()) {
                    PrivacyEntry privacy = (PrivacyEntry)iterator.next();
                    serializer.startTag((String)null, "privacyprotect");
                    serializer.attribute((String)null, "package", privacy.getPkgName());
                    // The value is written as a decimal long, which readBackupState parses back
                    // with Long.parseLong.
                    serializer.attribute((String)null, "value", String.valueOf(privacy.getBits()));
                    serializer.endTag((String)null, "privacyprotect");
                }

                serializer.endTag((String)null, "privacies");
                serializer.endDocument();
                // Flushing pushes the buffered XML to the descriptor before the writer is closed
                // in the finally block.
                writer.flush();
            } catch (IOException e) {
                Logger2.error(TAG, e.getMessage());
            } finally {
                IoUtils.closeQuietly(writer);
            }

        } else {
            Logger2.warn(TAG, "no data.");
        }
    }

}
