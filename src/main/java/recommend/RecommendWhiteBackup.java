package recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.util.Xml;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import app.log.Logger2;

/**
 * Backup of the recommendation white list as XML:
 * {@code <recommendwhite><app package="p" user="0"><permission>name</permission>...</app></recommendwhite>}.
 * Restored entries go into the preferences that PermissionCacheHolder reads.
 */
public final class RecommendWhiteBackup {
    private static final String TAG = "RecommendWhiteBackup";
    private static final String PREFS = "recommend_white_list";

    private RecommendWhiteBackup() {
    }

    public static void writeBackup(FileDescriptor fd, Map<Pair<String, Integer>, Set<String>> whiteList) {
        if (fd == null || whiteList == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(fd)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, StandardCharsets.UTF_8.name());
            serializer.startDocument(null, true);
            serializer.startTag(null, "recommendwhite");
            for (Map.Entry<Pair<String, Integer>, Set<String>> entry : whiteList.entrySet()) {
                serializer.startTag(null, "app");
                serializer.attribute(null, "package", entry.getKey().first);
                serializer.attribute(null, "user", String.valueOf(entry.getKey().second));
                for (String permission : entry.getValue()) {
                    serializer.startTag(null, "permission");
                    serializer.text(permission);
                    serializer.endTag(null, "permission");
                }
                serializer.endTag(null, "app");
            }
            serializer.endTag(null, "recommendwhite");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Logger2.error(TAG, "writeBackup failed: " + e.getMessage());
        }
    }

    /** Never returns null; a read error gives what was read up to it. */
    public static Map<Pair<String, Integer>, Set<String>> readBackup(Context context, FileDescriptor fd) {
        Map<Pair<String, Integer>, Set<String>> result = new HashMap<>();
        if (fd == null) {
            return result;
        }
        try (FileInputStream in = new FileInputStream(fd)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, StandardCharsets.UTF_8.name());
            Set<String> current = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("app".equals(parser.getName())) {
                    String pkg = parser.getAttributeValue(null, "package");
                    int user = Integer.parseInt(parser.getAttributeValue(null, "user"));
                    current = new HashSet<>();
                    result.put(new Pair<>(pkg, user), current);
                } else if ("permission".equals(parser.getName()) && current != null) {
                    current.add(parser.nextText());
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "readBackup failed: " + e.getMessage());
        }
        return result;
    }

    /** "add" merges the entries into the white list; any other operation removes them from it. */
    public static void applyWhiteList(Context context, Map<Pair<String, Integer>, Set<String>> whiteList, String operation) {
        if (whiteList == null || whiteList.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<Pair<String, Integer>, Set<String>> entry : whiteList.entrySet()) {
            String key = entry.getKey().first + ":" + entry.getKey().second;
            Set<String> permissions = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
            if ("add".equals(operation)) {
                permissions.addAll(entry.getValue());
            } else {
                permissions.removeAll(entry.getValue());
            }
            if (permissions.isEmpty()) {
                editor.remove(key);
            } else {
                editor.putStringSet(key, permissions);
            }
        }
        editor.apply();
    }
}
