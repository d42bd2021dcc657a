/*
 * Builds the app list for one permission and opens PermissionAppsActivityNew. launch selects
 * packages from PermissionContract whose flag column, named by the packageName field, equals 1,
 * then filters them, sorts them by label and drops duplicates. openAppList then sends only the
 * permission and the resulting count, not the package names.
 */
package permission.guide;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;

import com.valberen.securitypermission.permission.ui.handheld.PermissionAppsActivityNew;

import java.util.ArrayList;
import java.util.Collections;

import app.pinyin.AppComparators;

import model.AppEntry;

import app.log.Logger2;

import permission2.PermissionContract;

import permission.control.AppLabelUtil;

// Opens the app list of a permission, filled from the apps flagged in the given column
public class PermissionAppsItem extends PrefItem {
  public PermissionAppsItem(String permission, String summary, String packageName, boolean enabled) {
    super(permission, summary, packageName, enabled);
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; a null list is sent as
   * size 0.
   */
  private void openAppList(Context context, ArrayList<String> appPackages) {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putString("mPermission", permission);
    b.putInt("perm_apps_size", appPackages != null ? appPackages.size() : 0);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtras(b);
    i.setClass(context, PermissionAppsActivityNew.class);
    context.startActivity(i);
  }

  @Override
  public void launch(Context context) {
    if (!enabled) return;
    Cursor cursor = null;
    String packageKey = packageName;
    PackageManager packageManager = context.getPackageManager();
    ArrayList<AppEntry> appEntries = new ArrayList<>();
    try {
      // The packageName field is used as a column name in the selection, so a column c yields the
      // clause c=1.
      cursor = context.getContentResolver().query(PermissionContract.CONTENT_URI, new String[]{"pkg_name"},
              packageKey + "=1", null, null);
      // A null or empty cursor opens the list with size 0 and returns; the finally block still
      // closes the cursor.
      if (cursor != null && cursor.getCount() != 0) {
        while (cursor.moveToNext()) {
          AppEntry appEntry = new AppEntry();
          // This local shadows the packageName field for the rest of the loop.
          String packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
          if ("all_app_count".equals(packageName))
            continue;
          ApplicationInfo applicationInfo = null;
          try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
          } catch (PackageManager.NameNotFoundException e) {
            Logger2.e(e.getMessage());
          }
          // Skipped: packages that are not installed, disabled apps unless they are frozen, and
          // system apps.
          if (applicationInfo == null || (!applicationInfo.enabled && !AppLabelUtil.isFrozenApp(applicationInfo, context)) || applicationInfo.isSystemApp()) {
            continue;
          }
          CharSequence charSequence = packageManager.getApplicationLabel(applicationInfo);
          if (charSequence == null)
            charSequence = packageName;
          appEntry.packageName = packageName;
          appEntry.setLabel(charSequence.toString().trim());
          appEntries.add(appEntry);
        }
      } else {
        openAppList(context, new ArrayList<>());
        return;
      }
    } catch (Exception e) {
      // A failure mid-loop keeps the entries gathered so far and still opens the list with them.
      Logger2.e(e.getMessage());
    } finally {
      if (cursor != null)
        cursor.close();
    }

    ArrayList<String> appPackages = new ArrayList<>();
    // Sorting first means that for a duplicated package, the first occurrence in label order is
    // kept.
    Collections.sort(appEntries, AppComparators.labelComparator);
    for (int i = 0; i < appEntries.size(); i++) {
      if (!appPackages.contains(appEntries.get(i).packageName)) {
        appPackages.add(appEntries.get(i).packageName);
      }
    }
    openAppList(context, appPackages);
  }

  @Override
  public boolean isAvailable() {
    return !permission.equals("android.permission.ACCESS_MEDIA_PROVIDER");
  }
}
