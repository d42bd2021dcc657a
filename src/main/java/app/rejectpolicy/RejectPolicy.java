/*
 * Base for reject policies, holding the request's package, permission and extra plus the app
 * context. isRejectEnabled is the shared gate: if the suggestion record marks the permission as
 * rejected for the package, prompting is off; otherwise the subclass's isRejectNeeded decides.
 * Subclasses build prompt text with getAppLabel and report outcomes through reportOperation.
 */
package app.rejectpolicy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.log.Logger2;
import app.permission.suggest.PermissionBits;
import app.permission.suggest.SuggestPermission;
import app.permission.suggest.SuggestQuery;
import app.jaltalor.PermissionConstants;
import analytics.Analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class RejectPolicy {
    protected String packageName;
    protected String permission;
    protected String extra;
    protected Context context;
    protected RejectListener listener;
    protected PackageManager packageManager;

    public abstract boolean showRejectPrompt();

    public abstract boolean isRejectNeeded(String packageName, String permission, String extra);

    public abstract void onRejected(String packageName, String permission,
                                    String extra);

    public RejectPolicy(Context context, String packageName,
                        String permission, String extra) {
        this(context, packageName, permission);
        this.extra = extra;
    }

    public RejectPolicy(Context context, String packageName,
                        String permission) {
        // Keeps the application context rather than the caller's; the package manager comes from
        // the passed context.
        this.context = context.getApplicationContext();
        this.packageManager = context.getPackageManager();
        this.packageName = packageName;
        this.permission = permission;
    }

    private boolean isSuggestedPermission() {
        SuggestQuery query = new SuggestQuery(context);
        SuggestPermission data = null;
        try {
            data = query.getRecord(packageName);
        } catch (Exception e) {
            RejectLog.log("getSuggestPermissions exception:" + e.getMessage());
        }
        if (data == null) {
            RejectLog.log("getSuggestPermissions == null");
            return false;
        }
        // PermissionBits turns the record's reject value into a set of indices. A permission whose
        // own index is in that set counts as suggested.
        HashSet<Integer> suggestIndex = PermissionBits.toBitIndexSet(data.reject);
        RejectLog.log("---Suggest : " + suggestIndex.toString());

        // The bit index is the position in permissionList, so reordering that list changes which bits
        // match.
        int permissionIndex = PermissionConstants.permissionList.indexOf(permission);
        // A permission absent from permissionList is never treated as suggested.
        if (permissionIndex == -1) {
            RejectLog.log("---Suggest index : " + permissionIndex);
            return false;
        } else {
            return suggestIndex.contains(permissionIndex);
        }
    }

    public boolean isRejectEnabled() {
        // A suggested permission switches prompting off before the subclass rule is consulted.
        if (isSuggestedPermission()) {
            RejectLog.log("isSuggestPermissionReject return false");
            return false;
        }
        return isRejectNeeded(packageName, permission, extra);
    }

    public void setRejectListener(RejectListener listener) {
        this.listener = listener;
    }

    protected void reportOperation(int operation) {
        if(!DebugConfig.logEnabled) {
            return;
        }
        try {
            Map params = new HashMap<>();
            // The packagename field carries the app label. If that lookup throws, the whole event
            // is skipped and only the error is logged.
            params.put("packagename", getAppLabel());
            params.put("permission", permission);
            params.put("operation", String.valueOf(operation));
            Analytics.reportEvent(context, "handle_reject_policy", params);
            RejectLog.log("upload ----- " + params.toString());
        } catch (Exception e) {
            Logger2.error( e.getMessage());
        }
    }

    protected String getAppLabel() throws PackageManager.NameNotFoundException {
        // GET_UNINSTALLED_PACKAGES lets the lookup find packages uninstalled with their data kept.
        // An unknown package throws NameNotFoundException to the caller.
        ApplicationInfo info = packageManager.getApplicationInfo(packageName,
                PackageManager.GET_UNINSTALLED_PACKAGES);
        return packageManager.getApplicationLabel(info).toString();
    }
}
