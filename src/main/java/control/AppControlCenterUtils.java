package control;

import android.content.Context;
import android.util.Xml;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import app.blockrecord.ControlledAppInfoManager;
import app.log.Logger2;

/** Puts the apps of an app-control-center backup under control again. */
public final class AppControlCenterUtils {
    private AppControlCenterUtils() {
    }

    public static void restoreControlCenter(Context context, FileDescriptor fd) {
        HashMap<String, List<String>> controlledApps = new HashMap<>();
        try (FileInputStream in = new FileInputStream(fd)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, StandardCharsets.UTF_8.name());
            List<String> groups = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("app".equals(parser.getName())) {
                    groups = new ArrayList<>();
                    controlledApps.put(parser.getAttributeValue(null, "package"), groups);
                } else if ("group".equals(parser.getName()) && groups != null) {
                    groups.add(parser.nextText());
                }
            }
        } catch (Exception e) {
            Logger2.error("AppControlCenterUtils", "restoreControlCenter failed: " + e.getMessage());
            return;
        }
        ControlledAppInfoManager.setControlledApps(context, controlledApps);
    }
}
