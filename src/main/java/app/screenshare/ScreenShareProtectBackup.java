/*
 * Moves the screen-share protection switches to and from a backup. getProtectSwitches collects the
 * main switch and per-package states into a map, and writeBackup serializes that map as XML to a
 * file descriptor. readBackup parses that XML back into a map, and restoreSwitches applies it. The
 * key "main_switch" stands for the global setting, and every other key is a package entry.
 * Collecting and restoring both do nothing when the screen_share_protect feature switch is off.
 */
package app.screenshare;

import android.content.Context;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import app.log.Logger2;

import pritenix.FeatureFlags;

public class ScreenShareProtectBackup {

    /**
     * Returns null when the feature is off. The setting defaults to 1, so an unset value is
     * recorded as true. Package keys are copied as getSensitivePackageStates returns them.
     */
    public static Map<String, Boolean> getProtectSwitches(Context context) {
        if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect").isEnabled(context)) {
            return null;
        }
        Map<String, Boolean> map = new ArrayMap<>();
        map.put("main_switch", Settings.Secure.getInt(context.getContentResolver(), "screen_sharing_protection", 1) == 1);
        Map<String, Boolean> sensitivePackageStates = ScreenShareProtectUtils.getSensitivePackageStates(context, context.getUserId());
        for (String str : sensitivePackageStates.keySet()) {
            map.put(str, sensitivePackageStates.get(str).booleanValue());
        }
        return map;
    }

    /**
     * Expects a screenshareprotect element holding protectswitchs elements with package and value
     * attributes, the shape writeBackup emits. Never returns null: the map is empty for a null
     * descriptor, and after a parse or read error it holds whatever was read before the error.
     */
    public static Map<String, Boolean> readBackup(FileDescriptor fileDescriptor) {
        ArrayMap arrayMap = new ArrayMap();
        if (fileDescriptor == null) {
            return arrayMap;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            try {
                XmlPullParser newPullParser = Xml.newPullParser();
                newPullParser.setInput(fileInputStream, StandardCharsets.UTF_8.name());
                int depth = newPullParser.getDepth();
                while (true) {
                    int next = newPullParser.next();
                    // Stop at the end of the document or at the close of the level parsing started on.
                    if (next == XmlPullParser.END_DOCUMENT || (next == XmlPullParser.END_TAG && newPullParser.getDepth() <= depth)) {
                        break;
                    } else if (!(next == XmlPullParser.END_TAG || next == XmlPullParser.TEXT || !newPullParser.getName().equals("screenshareprotect"))) {
                        // The inner loop runs until this element's own end tag and picks up
                        // protectswitchs entries at any depth inside it.
                        int depth2 = newPullParser.getDepth();
                        while (true) {
                            int next2 = newPullParser.next();
                            if (next2 == XmlPullParser.END_DOCUMENT || (next2 == XmlPullParser.END_TAG && newPullParser.getDepth() <= depth2)) {
                                break;
                            } else if (!(next2 == XmlPullParser.END_TAG || next2 == XmlPullParser.TEXT || !newPullParser.getName().equals("protectswitchs"))) {
                                String attributeValue = newPullParser.getAttributeValue(null, "package");
                                // parseBoolean yields true only for "true" in any letter case, so
                                // a missing or other value restores as false.
                                boolean parseBoolean = Boolean.parseBoolean(newPullParser.getAttributeValue(null, "value"));
                                // Entries without a package attribute are dropped.
                                if (attributeValue != null) {
                                    arrayMap.put(attributeValue, Boolean.valueOf(parseBoolean));
                                }
                            }
                        }
                    }
                }
                fileInputStream.close();
                return arrayMap;
            } catch (Throwable th) {
                // Closes the stream and attaches any close failure as suppressed, so the original
                // error is the one rethrown.
                try {
                    fileInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (XmlPullParserException | IOException e) {
            // Parse and I/O errors are logged and the partial map is returned; other exceptions
            // propagate.
            Logger2.f("ScreenShareProtectBackupUtils", e.getMessage());
            return arrayMap;
        }
    }

    /**
     * Does nothing when the feature is off or the map is null or empty. "main_switch" writes 1 or
     * 0 to the setting. Any other key acts only when the key itself is in the installed sensitive
     * list for the context's user.
     */
    public static void restoreSwitches(Context context, Map<String, Boolean> map) {
        if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect").isEnabled(context)) {
            return;
        }
        if (map != null && !map.isEmpty()) {
            List<String> installedSensitivePackages = ScreenShareProtectUtils.getInstalledSensitivePackages(context, context.getUserId());
            for (String str : map.keySet()) {
                boolean booleanValue = map.get(str).booleanValue();
                // Reset for each key, so a user id parsed from one key never carries over to the
                // next.
                int userId = context.getUserId();
                if ("main_switch".equals(str)) {
                    Settings.Secure.putInt(context.getContentResolver(), "screen_sharing_protection", booleanValue ? 1 : 0);
                } else if (installedSensitivePackages.contains(str)) {
                    // keys are "package" or "package#userId"
                    String[] split = str.split("#");
                    // For example, "pkg#10" targets user 10 and a bare "pkg" uses the context's
                    // user. A non-numeric suffix throws NumberFormatException.
                    String str2 = split[0];
                    if (split.length == 2) {
                        userId = Integer.parseInt(split[1]);
                    }
                    // true adds the package to the sensitive set for that user, and false removes
                    // it.
                    if (booleanValue) {
                        ScreenShareProtectUtils.addSensitivePackage(context, str2, userId);
                    } else {
                        ScreenShareProtectUtils.removeSensitivePackage(context, str2, userId);
                    }
                }
            }
        }
    }

    /**
     * Nothing is written when the descriptor or the map is null. An empty map still writes an
     * empty root element.
     */
    public static void writeBackup(FileDescriptor fileDescriptor, Map<String, Boolean> map) {
        if (fileDescriptor == null || map == null) {
            Logger2.g("ScreenShareProtectBackupUtils", "no data.");
            return;
        }
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileDescriptor), StandardCharsets.UTF_8));
            try {
                XmlSerializer newSerializer = Xml.newSerializer();
                newSerializer.setOutput(bufferedWriter);
                // Turns on indented output; readBackup passes over the whitespace text this adds.
                newSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                newSerializer.startDocument(null, Boolean.TRUE);
                newSerializer.startTag(null, "screenshareprotect");
                for (String str : map.keySet()) {
                    newSerializer.startTag(null, "protectswitchs");
                    newSerializer.attribute(null, "package", str);
                    // Values are written as "true" or "false". A null value becomes "null", which
                    // readBackup reads back as false.
                    newSerializer.attribute(null, "value", String.valueOf(map.get(str)));
                    newSerializer.endTag(null, "protectswitchs");
                }
                newSerializer.endTag(null, "screenshareprotect");
                newSerializer.endDocument();
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (Throwable th) {
                try {
                    bufferedWriter.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (IOException e) {
            // I/O errors are only logged, so callers get no sign that a write failed.
            Logger2.f("ScreenShareProtectBackupUtils", e.getMessage());
        }
    }
}
