// Stand-in for the backup/restore SDK's com.oplus.backup.sdk.host.listener.ProgressHelper: puts progress values into a result Bundle.
package com.oplus.backup.sdk.host.listener;

import android.os.Bundle;

public class ProgressHelper {

    public static void putMaxCount(Bundle bundle, int maxCount) {
        bundle.putInt("max_count", maxCount);
    }

    public static void putCompletedCount(Bundle bundle, int completedCount) {
        bundle.putInt("completed_count", completedCount);
    }

    public static void putBRResult(Bundle bundle, int result) {
        bundle.putInt("br_result", result);
    }
}
