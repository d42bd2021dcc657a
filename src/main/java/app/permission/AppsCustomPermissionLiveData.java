/*
 * Maps package names to their state for one special permission. Only packages whose row in the
 * permission content provider has that permission's whitelist column set to "1" are included. The
 * constructor's packageName value is used as the permission identifier in doUpdate. Rebuilds are
 * throttled and triggered by the package-list source or by permission callbacks.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.util.ArrayMap;

import app.permission2.SecureSettingsLiveSource;

import app.livedata.ThrottledLiveData;

import java.util.List;
import java.util.Map;

import permission.control.EventRecorder;
import permission.control.PermissionFlags;

import permission2.PermissionContract;

import app.log.Logger2;

public class AppsCustomPermissionLiveData extends ThrottledLiveData<Map<String, Integer>> {
    private SecureSettingsLiveSource permissionSource;
    private Context context;
    private String packageName;

    public AppsCustomPermissionLiveData(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.permissionSource = SecureSettingsLiveSource.getInstance(context);
        addSource(this.permissionSource, apps -> onPackageListChanged(apps));
        addSource(new PermissionCallbackLiveData(this.context, true, false),
                changedUids -> onSourceChanged(changedUids));
    }

    private void onSourceChanged(List changedUids) {
        scheduleUpdate();
    }

    private Map<String, Integer> queryCustomPermissions(String permission,
            String whitelistColumn) {
        Map<String, Integer> giftedApps = new ArrayMap<>();
        Cursor cursor = null;
        // One provider query runs per package. The cursor is closed in finally each time, so an
        // exception for one package is logged and the loop goes on to the next.
        for (PackageInfo packageInfo : permissionSource.getValue()) {
            String packageName = packageInfo.packageName;

            // Only the column name is concatenated; the package and "1" are bound as selection
            // arguments. Column "x" gives "pkg_name = ? AND x = ?" with arguments {package, "1"}.
            String whereClause = "pkg_name = ? AND " + whitelistColumn + " = ?";
            String[] projection = {packageName, "1"};

            try {
                cursor = this.context.getContentResolver().query(PermissionContract.CONTENT_URI,
                        null, whereClause, projection, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // app exists in whitelist
                    if (cursor.moveToFirst()) {
                        giftedApps.put(packageName, EventRecorder.getPermissionState(this.context,
                                packageInfo, permission));
                    }
                }

            } catch (Exception e) {
                Logger2.error(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return giftedApps;
    }

    private void onPackageListChanged(List<PackageInfo> apps) {
        // A null list clears the value at once instead of waiting for the throttled update.
        if (apps == null) {
            setValue(null);
            return;
        }
        scheduleUpdate();
    }

    @Override
    public void doUpdate() {
        // For a value that is not a special permission nothing is delivered, so observers keep the
        // previous value.
        if (!PermissionFlags.isSpecialPermission(this.packageName)) {
            return;
        }
        if (permissionSource.getValue() == null) {
            return;
        }
        Logger2.debug("AppsCustomPermissionLiveData", "loadData");
        String columnName = PermissionFlags.getSpecialPermissionKey(this.packageName);
        deliverValue(queryCustomPermissions(this.packageName, columnName));
    }
}
