/*
 * Static registry of package whitelists and of a table from config item names to permission
 * strings. The fixed lists and the name table are built when the class loads. The global list and
 * the XML file list are fetched on first request and kept in static fields. The floating-window
 * list is decided by a device feature flag on each call. Callers receive the shared objects
 * themselves, not copies.
 */
package app.whitelist2;

import android.annotation.SuppressLint;
import android.app.OplusWhiteListManager;
import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;

import com.oplus.content.OplusFeatureConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class LockScreenAppRegistry {
    /**
     * Read once when the class loads: the system property overrides the default path, and later
     * changes to the property are not seen.
     */
    public static final String customWhiteListPath =
            SystemProperties.get("sys.custom.whitelist", "system/etc/oplus_customize_whitelist.xml");

    /**
     * Mutable and public; it starts with the protected packages copied in by the static block.
     */
    public static final Set<String> trustedPackages = new HashSet<>();

    //权限配置项名称，与 getPermissionLabels 中的系统权限一一对应
    public static final List<String> permissionNames = Collections.unmodifiableList(
            Arrays.asList(
                    "permission_call_phone",//拨打电话权限
                    "permission_call_forwarding",//呼叫转移，oplus.permission.call.FORWARDING
                    "permission_read_phone_state",//读取电话状态
                    "permission_read_call_log",//读取通话记录
                    "permission_write_call_log",//写入通话记录
                    "permission_read_contacts",//读取联系人
                    "permission_write_contacts",//修改联系人
                    "permission_read_sms",//读短信
                    "permission_read_mms",//读彩信
                    "permission_send_sms",//发送短信
                    "permission_send_mms",//发送彩信
                    "permission_write_sms",//写入短信
                    "permission_write_mms",//写入彩信
                    "permission_receive_sms",//接收短信
                    "permission_camera",//允许拍照
                    "permission_record_audio",//允许录音
                    "permission_read_browser",//读取浏览器书签和历史记录
                    "permission_read_calendar",//读取日历事件
                    "permission_write_calendar",//修改日历事件
                    "permission_access_fine_location",//获取精确的GPS和WIFI热点定位
                    "permission_activity_recognition",//健康运动权限
                    "permission_read_applist",//读应用列表
                    "permission_read_clipboard",//读剪切板
                    "permission_read_photo_and_video", //读取相册和视频
                    "permission_read_audio", // 读取音乐和音频
                    "permission_capture_or_mirroring_screen")//截屏或投屏
    );

    private static HashMap<String, String> permissionLabels;
    private static boolean whiteListLoaded = false;
    /**
     * Stays null while the file is absent; once the file exists it holds the parse result for the
     * rest of the process.
     */
    private static List<String> fileWhiteList = null;
    /**
     * Null means not yet fetched; a failed fetch stores an empty list, so it is not retried.
     */
    private static List<String> globalWhiteList = null;
    private static final List<String> protectedPackages = Arrays.asList(
            "com.oplus.securitypermission", "com.oplus.powermanager",
            "com.android.settings", "com.vst.itv52.v1"
    );
    static {
        trustedPackages.addAll(protectedPackages);
        permissionLabels = new HashMap<>();
        permissionLabels.put("permission_call_phone", "android.permission.CALL_PHONE");
        permissionLabels.put("permission_call_forwarding", "oplus.permission.call.FORWARDING");
        permissionLabels.put("permission_read_phone_state", "android.permission.READ_PHONE_STATE");
        permissionLabels.put("permission_read_call_log", "android.permission.READ_CALL_LOG");
        permissionLabels.put("permission_write_call_log", "android.permission.WRITE_CALL_LOG");
        permissionLabels.put("permission_read_contacts", "android.permission.READ_CONTACTS");
        permissionLabels.put("permission_write_contacts", "android.permission.WRITE_CONTACTS");
        permissionLabels.put("permission_read_sms", "android.permission.READ_SMS");
        permissionLabels.put("permission_read_mms", "android.permission.READ_MMS");
        permissionLabels.put("permission_send_sms", "android.permission.SEND_SMS");
        permissionLabels.put("permission_send_mms", "android.permission.SEND_MMS");
        permissionLabels.put("permission_write_sms", "android.permission.WRITE_SMS");
        permissionLabels.put("permission_write_mms", "android.permission.WRITE_MMS");
        permissionLabels.put("permission_receive_sms", "android.permission.RECEIVE_SMS");
        permissionLabels.put("permission_camera", "android.permission.CAMERA");
        permissionLabels.put("permission_record_audio", "android.permission.RECORD_AUDIO");
        permissionLabels.put("permission_read_browser", "com.android.browser.permission.READ_HISTORY_BOOKMARKS");
        permissionLabels.put("permission_read_calendar", "android.permission.READ_CALENDAR");
        permissionLabels.put("permission_write_calendar", "android.permission.WRITE_CALENDAR");
        permissionLabels.put("permission_access_fine_location", "android.permission.ACCESS_FINE_LOCATION");
        permissionLabels.put("permission_activity_recognition", "android.permission.ACTIVITY_RECOGNITION");
        permissionLabels.put("permission_read_applist", "com.android.permission.GET_INSTALLED_APPS");
        permissionLabels.put("permission_read_clipboard", "oplus.permission.READ_CLIPBOARD");
        // Only the video media permission is mapped for the photo-and-video item.
        permissionLabels.put("permission_read_photo_and_video", "android.permission.READ_MEDIA_VIDEO");
        permissionLabels.put("permission_read_audio", "android.permission.READ_MEDIA_AUDIO");
        // This entry maps to a plain token rather than a dotted permission name.
        permissionLabels.put("permission_capture_or_mirroring_screen", "capture_or_mirror_screen");
    }
    private static final List<String> floatWindowPackages = Collections.unmodifiableList(
            Arrays.asList(
                    "com.hugeland.cdsplus",
                    "com.hugeland.cdsplusmonitor")
    );

    public LockScreenAppRegistry() {
    }

    public static List<String> getFloatWindowWhiteList(Context context) {
        // The feature check runs on every call, so the result follows the current device
        // configuration. Without the feature, an immutable empty list is returned.
        if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.floatwindow_hide_alertwindow_notification")) {
            return floatWindowPackages;
        } else {
            return Collections.emptyList();
        }
    }

    public static List<String> getGlobalWhiteList(Context context) {
        // If the manager returns null, the field stays null and the next call asks again.
        if (globalWhiteList == null) {
            try {
                OplusWhiteListManager o = new OplusWhiteListManager(context);
                globalWhiteList = o.getGlobalWhiteList(2);
            } catch (Exception | NoSuchMethodError e) {
                Log.e("CommonConst", "get global list error.");
                globalWhiteList = new ArrayList<>();
            }
        }
        return globalWhiteList;
    }

    public static HashMap<String, String> getPermissionLabels() {
        // Returns the static map itself, so a change made by one caller is seen by every other
        // caller.
        return permissionLabels;
    }

    @SuppressLint("NewApi")
    public static List<String> getFileWhiteList(Context context) {
        if (fileWhiteList == null) {
            ArrayList<String> entry = new ArrayList<>();
            File customFile = new File(customWhiteListPath);
            // A missing file returns a fresh empty list without caching it, so each later call
            // checks the file again.
            if (!customFile.exists()) {
                return entry;
            }
            // Whatever the parser returns is cached, including an empty or partial list left by a
            // parse error.
            fileWhiteList = parseWhiteListFile(customFile);
        }
        return fileWhiteList;
    }

    private static ArrayList<String> parseWhiteListFile(final File file) {
        ArrayList<String> entry = new ArrayList<>();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            int eventType;
            do {
                eventType = parser.next();
                // Each p start tag contributes its att attribute; tags lacking it are skipped and
                // duplicates are kept. Example: p elements with att a.b, with no att, and with a.b
                // again give [a.b, a.b].
                if (eventType == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                    String packageName = parser.getAttributeValue(null, "att");
                    if (packageName != null) {
                        entry.add(packageName);
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (Exception e1) {
            Log.e("CommonConst", "failed parsing " + e1);
            // Returns the entries gathered before the error; the finally block still closes the
            // stream.
            return entry;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                    // A close failure is only logged, and the parsed list is still returned.
                    Log.i("CommonConst", "Failed to close state FileInputStream " + e3);
                }
            }

        }

        return entry;
    }
}
