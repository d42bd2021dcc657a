/*
 * Sends one daily analytics event summarising privacy protection, off the calling thread. For each
 * permission short name it records two package counts: one from getProtectedPackages and one from
 * getProtectedNonSystemPackages, which keeps only installed non-system apps. Any exception is
 * logged and the event is then not sent.
 */
package app.permission4;

import android.content.Context;

import analytics.Analytics;
import app.log.Logger2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 隐私保护数据分析.
 */
public class PrivacyDailyReporter {

    private static final String PRIVACY_DAILY_INFO = "privacy_daily_info";

    /**
     * 上传隐私保护每日数据
     *
     * @param context 上下文
     */
    public static void reportDailyInfo(Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    for (String permissionType : PermissionTables.getShortNames()) {
                        List<String> protectedPackages = PrivacyProtectUtils.getProtectedPackages(context, permissionType);
                        List<String> nonSystemProtectPackages = PrivacyProtectUtils.getProtectedNonSystemPackages(context, permissionType);
                        // Each value has the form "total/nonSystem", e.g. "5/3" when
                        // getProtectedPackages returns five packages and
                        // getProtectedNonSystemPackages returns three.
                        params.put(permissionType, protectedPackages.size() + "/" + nonSystemProtectPackages.size());
                    }
                    Analytics.trackInfo(context, PRIVACY_DAILY_INFO, params);
                } catch (Exception e) {
                    Logger2.e(e.getMessage());
                }
            }
        }).start();
    }
}
