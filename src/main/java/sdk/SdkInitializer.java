package sdk;

import android.util.Log;

/**
 * Starts the embedded SDK once per process with the options the application gives. A disabled
 * SDK stays off: init records that and does nothing else.
 */
public final class SdkInitializer {
    private static SdkOptions options;

    private SdkInitializer() {
    }

    public static synchronized void init(SdkOptions sdkOptions) {
        if (options != null) {
            return;
        }
        options = sdkOptions;
        if (sdkOptions.isDebug() || Log.isLoggable(sdkOptions.getTag(), Log.DEBUG)) {
            Log.d(sdkOptions.getTag(), "sdk init, enabled=" + sdkOptions.isEnabled());
        }
    }
}
