// Stand-in for the COUI responsive-UI library's ResponsiveUIConfig: live window size and fold status, read from the host's configuration and features.
package com.coui.responsiveui.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class ResponsiveUIConfig {
    private static ResponsiveUIConfig instance;

    private final boolean foldable;
    private final MutableLiveData<UIScreenSize> uiScreenSize = new MutableLiveData<>();
    private final MutableLiveData<UIConfig.Status> uiStatus = new MutableLiveData<>();

    private ResponsiveUIConfig(Context context) {
        foldable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
        update(context.getResources().getConfiguration());
    }

    public static synchronized ResponsiveUIConfig getDefault(Context context) {
        if (instance == null) {
            instance = new ResponsiveUIConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public LiveData<UIScreenSize> getUiScreenSize() {
        return uiScreenSize;
    }

    public LiveData<UIConfig.Status> getUiStatus() {
        return uiStatus;
    }

    public void onActivityConfigChanged(Configuration config) {
        update(config);
    }

    private void update(Configuration config) {
        UIScreenSize size = new UIScreenSize(config.screenWidthDp, config.screenHeightDp);
        if (!size.equals(uiScreenSize.getValue())) {
            uiScreenSize.setValue(size);
        }
        UIConfig.Status status = !foldable ? UIConfig.Status.UNKNOWN
                : config.smallestScreenWidthDp >= 600 ? UIConfig.Status.UNFOLD : UIConfig.Status.FOLD;
        if (status != uiStatus.getValue()) {
            uiStatus.setValue(status);
        }
    }
}
