/*
 * Backs up and restores system-alert-window settings in two forms. writeAlertConfig and
 * readAlertConfig turn a map of package name to op mode into XML on a file descriptor and back.
 * backupUserConfig and restoreUserConfig copy the raw user config string between a file descriptor
 * and OplusSettings. pruneAndApply removes packages that are not installed, converts the stored
 * modes and applies each one through the SystemAlertManager singleton. The stream methods log
 * their failures instead of throwing them.
 */
package app.systemalert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 *SystemAlertWindow开关备份恢复工具类
 */

public class SystemAlertUtils {
    /**
     * Relative path built with the platform separator, giving SafeCenter/PermissionInfo on
     * Android.
     */
    public static final String permissionInfoPath;
    static {
        permissionInfoPath = "SafeCenter" + File.separator + "PermissionInfo";
    }

    private static void applyAlertConfigs(Map<String, Integer> configs, Context context) {
        try {
            final SystemAlertManager manager = SystemAlertManager.getInstance();
            // The try wraps the whole loop, so an exception from one entry stops all the entries
            // after it.
            for (Entry<String, Integer> entry : configs.entrySet()) {
                String str = entry.getKey();
                int alertState = entry.getValue();
                // Stored 8 becomes 2, stored 12 and 28 become 0, and any other value is passed on
                // unchanged; for example {p:12} sets state 0 for p.
                if (alertState == 8) {
                    alertState = 2;
                } else if (alertState == 12 || alertState == 28) {
                    alertState = 0;
                }
                manager.setAlertState(context, str, alertState);
            }
        } catch (Exception e) {
            Log.e("SystemAlertBRUtils", "applyBatchSystemAlertCfg exception:" + e);
        }
    }

    /**
     * Writes a systemalertwindow root holding one floatwindow element per entry, with the package
     * in the packagename attribute and the mode as text. For example, {p:0} gives a floatwindow
     * element with packagename p and text 0. A null map writes nothing.
     */
    public static void writeAlertConfig(Map<String, Integer> prefMap, FileDescriptor fd) {
        if (prefMap == null) {
            Log.e("SystemAlertBRUtils", "setSystemAlertCfg() null map, return.");
            return;
        }

        // The stream wraps the caller's descriptor and is closed in finally, even after a
        // serializer error.
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(fd);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument(null, true);
            serializer.text("\r\n");
            serializer.startTag(null, "systemalertwindow");

            for (Entry<String, Integer> entry : prefMap.entrySet()) {
                String packageName = entry.getKey();
                String opMode = String.valueOf(entry.getValue());
                serializer.text("\r\n");
                serializer.text("\t");
                serializer.startTag(null, "floatwindow");
                serializer.attribute(null, "packagename", packageName);
                serializer.text(opMode);
                serializer.endTag(null, "floatwindow");
            }
            serializer.text("\r\n");
            serializer.endTag(null, "systemalertwindow");
            serializer.text("\r\n");
            serializer.endDocument();
        } catch (Exception e) {
            Log.e("SystemAlertBRUtils", "setSystemAlertCfg() error!" + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("SystemAlertBRUtils", e.toString());
                }
            }
        }
    }

    public static void backupUserConfig(Context mContext, FileDescriptor fd) {
        FileOutputStream fos = null;

        try {
            // If the read returns null, getBytes throws, the exception is logged as a missing
            // file, and nothing is written.
            String userConfig = OplusSettings.readConfigString(mContext,
                    "systemalert/system_alert_user_config.xml", 0);
            fos = new FileOutputStream(fd);
            fos.write(userConfig.getBytes(StandardCharsets.UTF_8));
            Log.d("SystemAlertBRUtils", "backupUserConfigFile");
        } catch (Exception e) {
            Log.i("SystemAlertBRUtils", "readUserConfig fail, no file in systemalert");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("SystemAlertBRUtils", e.toString());
                }
            }
        }
    }

    private static ApplicationInfo getAppInfo(String packageName, Context context) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            Log.e("SystemAlertBRUtils", e.toString());
            appInfo = null;
        }
        return appInfo;
    }

    public static Map<String, Integer> loadUserConfig(Context context) {
        return SystemAlertManager2.getSystemAlertOpModes(context);
    }

    /**
     * Reads back the floatwindow elements that writeAlertConfig produces; an element needs both
     * the attribute and text to count, and a later duplicate package replaces an earlier one.
     * Non-numeric text makes parseInt throw, the outer catch ends the read, and only the entries
     * collected so far are returned.
     */
    public static Map<String, Integer> readAlertConfig(final FileDescriptor fd) {
        Map<String, Integer> prefMap = new HashMap<String, Integer>();
        FileInputStream fis = null;
        XmlPullParser parser = null;
        try {
            fis = new FileInputStream(fd);
            parser = Xml.newPullParser();
            parser.setInput(fis, null);
            int next;
            // nextText consumes the element's text, so the loop goes on from after its end tag
            // until END_DOCUMENT.
            do {
                next = parser.next();
                if (next == XmlPullParser.START_TAG && "floatwindow".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "packagename");
                    String opMode;
                    try {
                        opMode = parser.nextText();
                    } catch (IOException ex) {
                        Log.w("SystemAlertBRUtils", ex.toString());
                        opMode = null;
                    }
                    if (name != null && opMode != null) {
                        prefMap.put(name, Integer.parseInt(opMode));
                    }
                }
            } while (next != XmlPullParser.END_DOCUMENT);
            Log.d("SystemAlertBRUtils", "readSystemAlertCfg()");
        } catch (Exception e) {
            Log.e("SystemAlertBRUtils", e.toString());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex2) {
                Log.e("SystemAlertBRUtils", ex2.toString());
            }
            try {
                ((Closeable) parser).close();
            } catch (Exception ex3) {
                Log.e("SystemAlertBRUtils", ex3.toString());
            }
        }
        return prefMap;
    }

    /**
     * Changes the caller's map in place: entries whose package has no ApplicationInfo are removed
     * through the iterator before the rest are applied.
     */
    public static void pruneAndApply(Map<String, Integer> configs, Context context) {
        if (configs == null) {
            return;
        }
        Iterator<Entry<String, Integer>> iterator = configs.entrySet().iterator();
        while (iterator.hasNext()) {
            ApplicationInfo appInfo = getAppInfo(iterator.next().getKey(), context);
            if (appInfo == null) {
                iterator.remove();
            }
        }
        applyAlertConfigs(configs, context);
    }

    /**
     * Copies every byte from the descriptor into the user config as one UTF-8 string. When
     * available() reports 0, the source is treated as absent and nothing is written.
     */
    public static void restoreUserConfig(Context mContext, FileDescriptor fd) {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(fd);
            bos = new ByteArrayOutputStream();

            int dataSize = fis.available();
            if(dataSize == 0){
                Log.w("SystemAlertBRUtils", "systemalert/system_alert_user_config.xml not exist");
                return;
            }

            // The buffer is sized from available(), but the loop reads until end of stream, so
            // bytes beyond that first estimate are still copied.
            byte[] buffer = new byte[dataSize];
            int count;

            while ((count = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }

            // All bytes collected in bos are written back.
            OplusSettings.writeConfigString(mContext, "systemalert/system_alert_user_config.xml",
                    0, new String(bos.toByteArray(), StandardCharsets.UTF_8));
            Log.d("SystemAlertBRUtils", "restoreSystemAlertUserCfg()");
        } catch (Exception e) {
            Log.e("SystemAlertBRUtils", e.toString());
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e("SystemAlertBRUtils", e.toString());
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("SystemAlertBRUtils", e.toString());
                }
            }
        }
    }
}
