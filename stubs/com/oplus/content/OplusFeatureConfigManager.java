// Stand-in for the vendor framework's com.oplus.content.OplusFeatureConfigManager: features are this host's PackageManager system features.
package com.oplus.content;

import android.app.ActivityThread;
import android.app.Application;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        Application app = ActivityThread.currentApplication();
        return app != null && app.getPackageManager().hasSystemFeature(name);
    }
}
