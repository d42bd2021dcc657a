/*
 * Each call starts a new background thread that sends the daily privacy report and then clears
 * PermissionRecordManager's pending packages; startWarmup returns without waiting.
 */
package app.permission4;

import android.content.Context;

import app.permission42.PermissionRecordManager;

public class WarmupTask {

  public static void startWarmup(Context context) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        PrivacyDailyReporter.reportDailyInfo(context);
        PermissionRecordManager.clearPendingPackages();
      }
    }).start();
  }

}
