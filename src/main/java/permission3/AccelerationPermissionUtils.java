package permission3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.ArrayMap;

import permission.PermissionEntry;

import java.util.ArrayList;
import java.util.List;

public class AccelerationPermissionUtils {

    /**
     * Immutable value holder; every field is final and set only by the constructor.
     */
    public static class PermissionGroupEntry {
        public final boolean foreground;
        public final boolean grantable;
        public final String groupKey;
        public final int sortOrder;

        public PermissionGroupEntry(String groupKey, boolean grantable, int sortOrder, boolean foreground) {
            this.groupKey = groupKey;
            this.grantable = grantable;
            this.sortOrder = sortOrder;
            this.foreground = foreground;
        }
    }

    public static void collectGroups(String groupName, ArrayMap<String, PermissionGroupEntry> permissionGroupEntryArrayMap, ArrayList<String> permissionList, ArrayMap<String, PermissionGroupEntry> foreArray, Context context) {
    }

    public static void loadGroups(Context context, List<PackageInfo> packageInfos, ArrayMap<String, ArrayList<PermissionEntry>> permissions) {
    }

    /**
     * Always returns false, so callers that filter on it collect no packages: the status map stays
     * empty and the acceleration group has no members.
     */
    public static boolean isAccelerated(PackageInfo packageInfo, Context context) {
        return false;
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static void onInit(Context context) {

    }

    public static void onResume(Context context) {
    }

    public static void setPackageState(Context context, PackageInfo packageInfo, boolean b) {
    }

    public static void removePackage(Context context, String packageName) {
    }

    public static void onDestroy(Context context) {
    }
}
