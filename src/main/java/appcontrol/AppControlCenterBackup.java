package appcontrol;

import android.content.Context;
import android.util.Xml;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

import app.log.Logger2;

/**
 * Backup of the app control center: the controlled apps and the permission groups taken from
 * each, as {@code <appcontrolcenter><app package="p"><group>name</group>...</app></appcontrolcenter>}.
 */
public final class AppControlCenterBackup {
    private AppControlCenterBackup() {
    }

    /** The controlled apps, from the preferences "controlled_app_info" (package → groups). */
    public static Map<String, Set<String>> getAppControlCenterInfo(Context context) {
        Map<String, Set<String>> info = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("controlled_app_info", Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                Set<String> groups = new HashSet<>();
                for (Object group : (Set<?>) entry.getValue()) {
                    groups.add(String.valueOf(group));
                }
                info.put(entry.getKey(), groups);
            }
        }
        return info;
    }

    public static void writeBackup(FileDescriptor fd, Map<String, Set<String>> info) {
        if (fd == null || info == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(fd)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, StandardCharsets.UTF_8.name());
            serializer.startDocument(null, true);
            serializer.startTag(null, "appcontrolcenter");
            for (Map.Entry<String, Set<String>> entry : info.entrySet()) {
                serializer.startTag(null, "app");
                serializer.attribute(null, "package", entry.getKey());
                for (String group : entry.getValue()) {
                    serializer.startTag(null, "group");
                    serializer.text(group);
                    serializer.endTag(null, "group");
                }
                serializer.endTag(null, "app");
            }
            serializer.endTag(null, "appcontrolcenter");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Logger2.error("AppControlCenterBackup", "writeBackup failed: " + e.getMessage());
        }
    }
}
