/*
 * Background thread that, when the region feature flag is on and the user id isn't 999, loads
 * per-package intercept modes and system result modes into two public Hashtables. It then writes
 * the user modes to an XML settings file and posts what 4 to the Handler. The flag is read once in
 * the constructor, so a later change to it doesn't affect an instance that is already built. Any
 * exception while loading skips both the file write and the message.
 */
package lockscreen.intercept;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import feature.RegionFeatureUtils;
import lockscreen.InterceptList;
import lockscreen.InterceptLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class InterceptConfigLoader extends Thread {
    /**
     * Hashtable rejects null keys and values, so a loaded map that holds a null makes putAll
     * throw, and run() catches that.
     */
    public Map<String, Integer> interceptConfig = new Hashtable<String, Integer>();
    public Map<String, Integer> interceptSystemConfig = new Hashtable<String, Integer>();
    private Handler handler;
    private Context context;
    private boolean featureEnabled = false;

    public InterceptConfigLoader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        featureEnabled = isFeatureEnabled(context);
    }

    private void writeUserConfig() {
        OutputStream permReader = null;
        try {
            permReader = OplusSettings.writeConfig(
                    context, "config/sys_wms_intercept_window_user.xml", 0);
            // A null stream means the settings file couldn't be opened. Nothing is written and
            // run() still goes on to notify.
            if (permReader == null) return;
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(permReader, "utf-8");
            serializer.startDocument("utf-8", Boolean.valueOf(true));
            // Single Hashtable calls are synchronized but iteration isn't, so the map is locked
            // for the whole loop.
            synchronized (interceptConfig) {
                 for (Map.Entry<String, Integer> entry : interceptConfig.entrySet()) {
                     // Only modes 1 and 2 are written, each as a package element with the key in
                     // att and the mode in value. For example, an entry mapped to 2 becomes value
                     // "2", while an entry mapped to 0 is dropped.
                     if (entry.getValue() == 1 || entry.getValue() == 2) {
                         serializer.startTag(null, "package");
                         serializer.attribute(null, "att", entry.getKey());
                         serializer.attribute(null, "value", String.valueOf(entry.getValue()));
                         serializer.endTag(null, "package");
                     }
                 }
            }

            serializer.endDocument();
        } catch (IOException e) {
            Log.e("InitializationDataThread", "Got execption OPLUS_INTERCEPT_CONFIG_USER", e);
        } finally {
            if (permReader != null) {
                try {
                    permReader.close();
                } catch (IOException e) {
                    Log.e("InitializationDataThread", "Got execption close permReader.", e);
                }
            }
        }
    }

    private void notifyConfigLoaded() {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 4;
            handler.sendMessage(message);
        }
    }

    //feature on/off
    public boolean isFeatureEnabled(Context context) {
        // Falls back to false when the lookup throws, so a failure keeps run() from doing any
        // work.
        boolean flag = false;
        try {
            flag = RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.intercept_lockscreen_showsettingui", false);
        } catch (Exception e2) {
            InterceptLog.error("isInterceptWindowFeatureOn: fail to get Region feature." + e2.getMessage());
        }
        return flag;
    }

    @Override
    public void run() {
        if (!featureEnabled) {
            return;
        }
        if (context.getUserId() == 999) {
            return;
        }
        try {
            interceptConfig.putAll(InterceptList.loadInterceptModes(context));
            interceptSystemConfig.putAll(InterceptList.getResultModes());
            writeUserConfig();
            notifyConfigLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
