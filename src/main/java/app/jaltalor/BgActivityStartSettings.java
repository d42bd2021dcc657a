package app.jaltalor;

import android.content.Context;
import android.provider.Settings;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Apps allowed to start activities from the background, from the cloud config. The set is
 * published in the global setting "bg_activity_start_skip_apps" as "package#signature#hide"
 * entries joined by ',' for the system's background-start check.
 */
public final class BgActivityStartSettings {
    private static BgActivityStartSettings instance;

    private final Context context;

    private BgActivityStartSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BgActivityStartSettings getInstance(Context context) {
        if (instance == null) {
            instance = new BgActivityStartSettings(context);
        }
        return instance;
    }

    public void setSkipApps(ArrayMap<String, JaltaLorXMLUtil.SkipAppEntry> skipApps) {
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, JaltaLorXMLUtil.SkipAppEntry> entry : skipApps.entrySet()) {
            JaltaLorXMLUtil.SkipAppEntry app = entry.getValue();
            entries.add(entry.getKey() + "#" + app.signature + "#" + app.hide);
        }
        Settings.Global.putString(context.getContentResolver(), "bg_activity_start_skip_apps", String.join(",", entries));
    }
}
