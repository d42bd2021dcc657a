/*
 * Builds analytics events as key-value maps and sends each through Analytics.report under the
 * fixed event id "2009204", tagged with the source string given to create. A caller gets an
 * instance from create and may then call any report method as often as needed. Each call fills a
 * fresh HashMap with its own keys and hands it to send, so nothing is kept between reports.
 * reportOpened and reportDismissed send empty maps.
 */
package app.notice;

import android.annotation.NonNull;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;
import permission.control.PackageNameFilter;

public class SwitchReporter {

  private Context context;
  private String source;

  /**
   * Private, so create is the only way to get an instance; no method reassigns context or source
   * afterwards.
   */
  private SwitchReporter(Context context, String switchSource) {
    this.context = context;
    this.source = switchSource;
  }

  public static SwitchReporter create(Context context, String switchSource) {
    return new SwitchReporter(context, switchSource);
  }

  private void send(@NonNull Map result) {
    Analytics.report(context, "2009204", source, result);
  }


  public void reportRecommendSwitch(String recommendSwitchPath,
      String recommendSwitch, String reportSource) {
    Map result = new HashMap<String, Object>();
    result.put("recommend_switch", recommendSwitchPath);
    result.put("recommend_switch_source", reportSource);
    result.put("recommend_notification_switch", recommendSwitch);
    send(result);
  }


  public void reportPermission(PackageInfo pkgInfo,
      String permission, String permSetting) {
    // Without package info nothing is sent and the call returns quietly.
    if (pkgInfo == null) return;
    String pkgName = pkgInfo.packageName;
    // getLongVersionCode puts the major version in the upper 32 bits, so the version is reported
    // as a long.
    long pkgVersion = pkgInfo.getLongVersionCode();
    Map result = new HashMap<String, Object>();
    // The package name is passed through PackageNameFilter.filter before it is sent, so reports
    // do not carry the name unchanged.
    result.put("pkg_name", PackageNameFilter.filter(pkgName));
    result.put("pkg_version", pkgVersion);
    result.put("perm_name", permission);
    result.put("perm_setting", permSetting);
    send(result);
  }

  /**
   * 通知显示及按钮点击的事件上报
   */
  public void reportNotification(boolean shown, boolean closeButtonClicked,
      boolean optButtonClicked) {
    Map result = new HashMap<String, Object>();
    result.put("notification_show", shown);
    result.put("notification_clicked_close_button", closeButtonClicked);
    result.put("notification_clicked_opt_button", optButtonClicked);
    send(result);
  }


  public void reportOpened() {
    send(new HashMap());
  }

  public void reportDismissed() {
    send(new HashMap());
  }
}
