package app.util;

import android.content.Context;

import app.defaults3.DefaultAppUtils;

/** Statistics are reported only from a device whose setup is complete. */
public final class ReportCondition {
    private ReportCondition() {
    }

    public static boolean isSatisfied(Context context) {
        return DefaultAppUtils.isSetupComplete(context);
    }
}
