/*
 * Models one named permission group for a single app and user, built by the static create factory
 * from the permissions the app may be granted. create turns each permission's definition, grant
 * state, app-op mode and flags into PermissionEntry objects, links foreground entries to their
 * background permission, and moves background permissions into a separate backgroundGroup. For
 * some storage-related groups on older targets it also builds sibling subGroups. The instance
 * methods then answer grant and flag questions by scanning the entries in the permissions map, and
 * equals and hashCode take in the background group's entries.
 */
package permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.UserHandle;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import permission.control.AppInfoUtils;
import permission.control.AppNameUtils;
import permission.control.ArrayUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import permission.control.PermissionFlags;
import permission.control.PermissionIntentUtils;

import app.jaltalor.PermissionConstants;

public class PermissionGroup implements Comparable<PermissionGroup> {
    private final UserHandle user;
    private final String name;
    private final PackageInfo packageInfo;
    private final PackageManager packageManager;
    private final boolean targetsAboveM;
    private final AppOpsManager appOpsManager;
    /**
     * Keyed by permission name; addPermission replaces an entry with the same name.
     */
    private final ArrayMap<String, PermissionEntry> permissions = new ArrayMap();
    /**
     * Holds entries that have foreground children; stays null when no such entry exists.
     */
    protected PermissionGroup backgroundGroup;
    /**
     * Set by create when any kept permission is op-controlled for the app's target SDK.
     */
    private boolean opFlag = false;
    /**
     * Reset by create to whether the target SDK is at least 23; groups built elsewhere keep true.
     */
    public boolean runtimeRequired = true;
    public boolean hidden = false;
    /**
     * Set by create when any runtime permission in the group defines a background permission, even
     * if that background permission is not itself kept.
     */
    private boolean backgroundFlag;
    protected final Context context;

    // Sub groups of linked permission groups. Not included in hashCode.
    private ArrayList<PermissionGroup> subGroups;

    protected PermissionGroup(Context context, final PackageInfo packageInfo, final String name, UserHandle user,
                              final AppOpsManager appOpsManager) {
        boolean z = false;
        int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        this.context = context;
        this.user = user;
        this.packageManager = context.getPackageManager();
        this.packageInfo = packageInfo;
        // Only a target SDK above 22 sets targetsAboveM.
        if (targetSdkVersion > 22) {
            z = true;
        }
        this.targetsAboveM = z;
        this.appOpsManager = appOpsManager;
        this.name = name;
    }

    private static boolean isEffectivelyGrantedEntry(PermissionEntry entry) {
        return entry.isEffectivelyGranted();
    }

    /**
     * Reduces to: the entry is in the set or is not effectively granted, so only a granted entry
     * outside the set fails.
     */
    private static boolean isAllowedBySet(Set<String> allowedSet, PermissionEntry entry) {
        return allowedSet.contains(entry.getName()) || (!allowedSet.contains(entry.getName()) && !entry.isEffectivelyGranted());
    }

    /**
     * Returns null for a null package, for a special group whose permission is not grantable, when
     * no grantable permission belongs to the group, when nothing survives the per-permission
     * checks, when AppInfoUtils.shouldDenyAccess is true while checking the installed-apps
     * permission, or when every entry moves to the background group.
     */
    public static PermissionGroup create(Context context, String name, PackageInfo packageInfo,
                                         List<String> permissionGrantable) {
        if (packageInfo == null) {
            return null;
        }
        int i;
        int permissionFlags;
        PackageManager packageManager = context.getPackageManager();
        UserHandle user = UserHandle.getUserHandleForUid(packageInfo.applicationInfo.uid);
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        if ("android.permission-group.LOCK_SCREEN".equals(name)) {
            if (permissionGrantable.contains("android.permission.LOCK_SCREEN")) {
                return new LockScreenPermissionGroup(context, packageInfo, "android.permission-group.LOCK_SCREEN", user, appOpsManager);
            }
            return null;
        } else if ("oplus.permission.READ_CLIPBOARD".equals(name) || "oplus.permission.PIN_SHORTCUT".equals(name) ||
                "com.android.browser.permission.READ_HISTORY_BOOKMARKS".equals(name) || "android.permission.BIND_VPN_SERVICE".equals(name)) {
            // For these four names the group name is itself the permission checked, and the group
            // is returned without entries.
            if (permissionGrantable.contains(name)) {
                return new PermissionGroup(context, packageInfo, name, user, appOpsManager);
            }
            return null;
        } else {
            Map<String, List<String>> permissionMap = PermissionConstants.getPermissionsByGroup();
            List<String> junkPermissions = new ArrayList<>();
            List<String> junkPermissionList = permissionMap.get(name);
            if (junkPermissionList != null) {
                // Kept permissions follow the order of permissionGrantable, not of the group's own
                // list.
                for (String junkPermission : permissionGrantable) {
                    if (junkPermissionList.contains(junkPermission)) {
                        junkPermissions.add(junkPermission);
                    }
                }
            }
            if (junkPermissions.size() == 0) {
                return null;
            }
            PermissionGroup permissionGroup = new PermissionGroup(context, packageInfo, name, user, appOpsManager);
            String packageName = packageInfo.packageName;
            ArrayMap<String, PermissionEntry> arrayMap = new ArrayMap<>();
            int size = junkPermissions.size();
            for (int j = 0; j < size; j++) {
                boolean granted;
                String junkPermission = junkPermissions.get(j);
                PermissionInfo permissionInfo = null;
                try {
                    // An unknown permission leaves permissionInfo null and is handled like a
                    // non-runtime one.
                    permissionInfo = context.getPackageManager().getPermissionInfo(junkPermission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (permissionInfo == null || !permissionInfo.isRuntime()) {
                    // Non-runtime permissions survive only if listed in EXTRA_PERMISSIONS and not
                    // the one name excluded here; skipped ones also skip the op-control check
                    // below.
                    if (!PermissionConstants.EXTRA_PERMISSIONS.contains(junkPermission) || "android.permission.WR_EXTERNAL_STORAGE".equals(junkPermission)) {
                        continue;
                    }
                    arrayMap.put(junkPermission, PackageInfoUtils.createEntry(context, junkPermission, packageInfo, user));
                } else {
                    // Legacy apps read a recorded state, where 0 means granted. Extra groups
                    // (PermissionFlags.isExtraGroup) skip that and ask the package manager even
                    // when legacy.
                    if (packageInfo.applicationInfo.targetSdkVersion > 22 || PermissionFlags.isExtraGroup(name)) {
                        if (packageManager.checkPermission(junkPermission, packageName) == 0) {
                            granted = true;
                        } else {
                            granted = false;
                        }
                    } else {
                        // Legacy apps: -1 means no recorded state, fall back to the package manager
                        int flag = EventRecorder.getPermissionState(context, packageInfo, junkPermission);
                        if (flag != -1) {
                            // Example: with a recorded state of 1 the permission is not granted
                            // even when the package manager would report it granted.
                            if (flag == 0) {
                                granted = true;
                            } else {
                                granted = false;
                            }
                        } else {
                            if (packageManager.checkPermission(junkPermission, packageName) == 0) {
                                granted = true;
                            } else {
                                granted = false;
                            }
                        }
                    }
                    String permissionOp = null;
                    // Only permissions defined by the two package names checked here are mapped to
                    // an app op; others get no op and a stored mode of 3.
                    if ("android".equals(permissionInfo.packageName) || "oplus".equals(permissionInfo.packageName)) {
                        permissionOp = PackageInfoUtils.permissionToOp(permissionInfo.name);
                    }
                    if (permissionOp != null) {
                        i = appOpsManager.unsafeCheckOpRaw(permissionOp, packageInfo.applicationInfo.uid, packageName);
                        // For this permission the op mode overrides the grant: mode 0 or 4 grants,
                        // any other revokes, and a true shouldDenyAccess drops the whole group.
                        if ("com.android.permission.GET_INSTALLED_APPS".equals(junkPermission)) {
                            if (AppInfoUtils.shouldDenyAccess(context, packageInfo, user.getIdentifier())) {
                                return null;
                            }
                            if (i != 0 && i != 4) {
                                granted = false;
                            } else {
                                granted = true;
                            }
                        }
                    } else {
                        i = 3;
                    }
                    // Flags are read per user from the package manager and stored unchanged on the
                    // entry.
                    permissionFlags = packageManager.getPermissionFlags(junkPermission, packageName, user);
                    PermissionEntry permissionEntry = new PermissionEntry(junkPermission, permissionInfo, granted, permissionOp, i, permissionFlags);
                    if (permissionInfo.backgroundPermission != null) {
                        permissionGroup.backgroundFlag = true;
                    }
                    arrayMap.put(junkPermission, permissionEntry);
                }
                if (!permissionGroup.opFlag && PackageInfoUtils.isOpControlled(context, junkPermission, packageInfo.applicationInfo.targetSdkVersion)) {
                    permissionGroup.opFlag = true;
                }
            }
            int mapSize = arrayMap.size();
            if (mapSize == 0) {
                return null;
            }
            // Links each entry to the kept entry named as its background permission; that
            // background entry becomes the parent and is marked allowed when the foreground op
            // mode is 0. Example: a foreground entry whose op reads 0 makes its background parent
            // allowed even if the parent's own mode was 3.
            for (int k = 0; k < arrayMap.size(); k++) {
                PermissionEntry entry = arrayMap.valueAt(k);
                if (entry.getBackgroundPermission() != null) {
                    PermissionEntry parent = arrayMap.get(entry.getBackgroundPermission());
                    if (parent != null) {
                        parent.addChild(entry);
                        entry.setParent(parent);
                        if (context.getSystemService(AppOpsManager.class).unsafeCheckOpRaw(entry.getAppOp(), packageInfo.applicationInfo.uid, packageInfo.packageName) == 0) {
                            parent.setAppOpAllowed(true);
                        }
                    }
                }
            }
            boolean hasBackgroundGroup = false;
            // Entries with children go to one lazily made background group sharing this group's
            // name, package and user; all others go to the main group.
            for (int l = 0; l < mapSize; l++) {
                PermissionEntry entry = arrayMap.valueAt(l);
                if (entry.hasChildren()) {
                    if (!hasBackgroundGroup) {
                        permissionGroup.backgroundGroup = new PermissionGroup(permissionGroup.context, permissionGroup.getPackageInfo(), permissionGroup.getName(), permissionGroup.getUser(), appOpsManager);
                        hasBackgroundGroup = true;
                    }
                    permissionGroup.backgroundGroup.addPermission(entry);
                } else {
                    permissionGroup.addPermission(entry);
                }
            }
            List<String> socialAppPermissionGroups = AppNameUtils.storageGroups;
            // Sibling groups are built only for names in the storage group list and targets of SDK
            // 32 or lower, one per other name in that list.
            if (socialAppPermissionGroups.contains(name) && packageInfo.applicationInfo.targetSdkVersion <= 32) {
                ArrayList<PermissionGroup> subGroups = new ArrayList<>();
                for (String subPermission : socialAppPermissionGroups) {
                    if (!subPermission.equals(name)) {
                        PermissionGroup subGroup = new PermissionGroup(context, permissionGroup.getPackageInfo(), subPermission, permissionGroup.getUser(), appOpsManager);
                        List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
                        for (PermissionInfo subPermissionInfo : PermissionIntentUtils.getPermissionsInGroup(subPermission, context)) {
                            // Only requested permissions enter a sibling, so a sibling may end up
                            // empty and is still added.
                            if (!requestedPermissions.contains(subPermissionInfo.name)) {
                                continue;
                            }
                            boolean granted;
                            if (packageManager.checkPermission(subPermissionInfo.name, packageName) == 0) {
                                granted = true;
                            } else {
                                granted = false;
                            }
                            // Here the platform op mapping is used directly, and the grant comes
                            // only from the package manager.
                            String subOp = AppOpsManager.permissionToOp(subPermissionInfo.name);
                            if (subOp != null) {
                                i = appOpsManager.unsafeCheckOpRaw(subOp, packageInfo.applicationInfo.uid, packageName);
                            } else {
                                i = 3;
                            }
                            permissionFlags = packageManager.getPermissionFlags(subPermissionInfo.name, packageName, user);
                            PermissionEntry subEntry = new PermissionEntry(subPermissionInfo.name, subPermissionInfo, granted, subOp, i, permissionFlags);
                            subGroup.addPermission(subEntry);
                        }
                        subGroups.add(subGroup);
                    }
                }
                if (subGroups.size() > 0) {
                    permissionGroup.subGroups = subGroups;
                }
            }
            // A group whose entries all moved to the background group is dropped.
            if (permissionGroup.getPermissions().isEmpty()) {
                return null;
            }
            permissionGroup.runtimeRequired = packageInfo.applicationInfo.targetSdkVersion >= 23;
            return permissionGroup;
        }
    }

    public boolean isSpecialGroup() {
        return PermissionFlags.getSpecialPermissions().contains(getName());
    }

    protected void addPermission(PermissionEntry permissionEntry) {
        this.permissions.put(permissionEntry.getName(), permissionEntry);
    }

    public boolean isAnyGranted(boolean effectively) {
        return isAnyGrantedIn((String[]) null, effectively);
    }

    /**
     * Entries named in SECONDARY_PERMISSIONS are set aside and decide the result only when no
     * other matching entry exists; any other matching entry that is not granted blocks them.
     * Example: a granted secondary entry next to one ungranted primary entry gives false, while
     * the secondary entry alone gives true. A null name array matches every entry.
     */
    public boolean isAnyGrantedIn(String[] permissionNames, boolean effectively) {
        List<PermissionEntry> arrayList = null;
        boolean onlySecondary = true;
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            PermissionEntry valueAt = this.permissions.valueAt(i);
            if (permissionNames == null || ArrayUtils.contains(permissionNames, valueAt.getName())) {
                if (PermissionConstants.SECONDARY_PERMISSIONS.contains(this.permissions.keyAt(i))) {
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                    arrayList.add(valueAt);
                } else {
                    boolean isEffectivelyGranted = valueAt.isEffectivelyGranted();
                    // Partial media access makes a granted primary entry count as not granted.
                    if (isEffectivelyGranted && isPartialMediaAccess()) {
                        isEffectivelyGranted = false;
                    }
                    // For targets below SDK 23 the notification permission uses the raw grant bit
                    // instead of the effective one.
                    if (this.packageInfo.applicationInfo.targetSdkVersion < 23 && "android.permission.POST_NOTIFICATIONS".equals(valueAt.getName())) {
                        isEffectivelyGranted = valueAt.isGranted();
                    }
                    if (isEffectivelyGranted) {
                        return true;
                    } else {
                        onlySecondary = false;
                    }
                }
            }
        }
        if (arrayList != null && onlySecondary) {
            for (PermissionEntry next : arrayList) {
                // The effectively argument only matters for secondary entries.
                if (effectively) {
                    if (next.isEffectivelyGranted()) {
                        return true;
                    }
                } else if (next.isGranted()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PermissionGroup)) {
            return false;
        }
        PermissionGroup permissionGroup = (PermissionGroup) obj;
        // Groups match on name, package name, user and entries; subGroups are not compared.
        if (!(this.name.equals(permissionGroup.name) && this.packageInfo.packageName.equals(permissionGroup.packageInfo.packageName) && this.user.equals(permissionGroup.user) && this.permissions.equals(permissionGroup.permissions))) {
            return false;
        }
        // If either background group is null both must be null; otherwise their entry lists are
        // compared in order.
        if (this.backgroundGroup == null || permissionGroup.getBackgroundGroup() == null) {
            return this.backgroundGroup == permissionGroup.getBackgroundGroup();
        }
        return this.backgroundGroup.getPermissions().equals(permissionGroup.getBackgroundGroup().getPermissions());
    }

    @Override
    public int compareTo(PermissionGroup permissionGroup) {
        // Orders by uid, so groups of one app compare as equal.
        return this.packageInfo.applicationInfo.uid - permissionGroup.packageInfo.applicationInfo.uid;
    }

    public PackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    @Override
    public int hashCode() {
        // An absent background group hashes as an empty list.
        ArrayList<PermissionEntry> arrayList = new ArrayList<>();
        if (this.backgroundGroup != null) {
            arrayList = backgroundGroup.getPermissions();
        }
        return Objects.hash(this.name, this.packageInfo.packageName, this.user, this.permissions, arrayList);
    }

    public PermissionGroup getBackgroundGroup() {
        return this.backgroundGroup;
    }

    /**
     * Bitwise OR of each main-group entry's flags; background entries are left out.
     */
    public int getCombinedFlags() {
        int flags = 0;
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            flags |= this.permissions.valueAt(i).getFlags();
        }
        return flags;
    }

    /**
     * Returns a new list, so changes to it do not touch the map.
     */
    public List<String> getPermissionNames() {
        return new ArrayList<>(this.permissions.keySet());
    }

    public String getName() {
        return this.name;
    }

    public PermissionEntry getPermission(String str) {
        return this.permissions.get(str);
    }

    public ArrayList<PermissionEntry> getPermissions() {
        return new ArrayList<>(this.permissions.values());
    }

    /**
     * Null unless create built at least one sibling group.
     */
    public ArrayList<PermissionGroup> getSubGroups() {
        return this.subGroups;
    }

    public UserHandle getUser() {
        return this.user;
    }

    public boolean hasRestrictedPermission() {
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            if (this.permissions.valueAt(i).isSoftRestricted()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOpFlag() {
        return this.opFlag;
    }

    public boolean hasPermission(String str) {
        return this.permissions.get(str) != null;
    }

    public boolean hasBackgroundPermissions() {
        return this.backgroundFlag;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("{name=");
        sb.append(this.name);
        if (this.backgroundGroup != null) {
            sb.append(", <has background permissions>}");
        }
        if (!this.permissions.isEmpty()) {
            sb.append(", <has permissions>}");
        } else {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * For the location group only the coarse location entry's system-fixed bit counts; for any
     * other group any system-fixed entry does.
     */
    public boolean hasLocationPermission() {
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            boolean equals = "android.permission-group.LOCATION".equals(this.name);
            PermissionEntry valueAt = this.permissions.valueAt(i);
            if (!equals && valueAt.isSystemFixed()) {
                return true;
            }
            if (equals && "android.permission.ACCESS_COARSE_LOCATION".equals(valueAt.getName()) && valueAt.isSystemFixed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the visual media group holding the user-selected permission, when at least one
     * entry is effectively granted and every effectively granted entry is in the set from
     * getMediaAccessPermissions.
     */
    public boolean isPartialMediaAccess() {
        if (!"android.permission-group.READ_MEDIA_VISUAL".equals(this.name) || !this.permissions.containsKey("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")) {
            return false;
        }
        Set<String> userSelectedGroups = AppNameUtils.INSTANCE.getMediaAccessPermissions(this);
        return this.permissions.values().stream().anyMatch(PermissionGroup::isEffectivelyGrantedEntry) && this.permissions.values().stream().allMatch((PermissionEntry entry) -> isAllowedBySet(userSelectedGroups, entry));
    }

    public boolean hasPolicyFlag() {
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            if (this.permissions.valueAt(i).isPolicyFixed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at the one-time bit of each entry, then recurses into the background group.
     */
    public boolean hasAnyPolicyFlag() {
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            if (this.permissions.valueAt(i).isOneTimeGranted()) {
                return true;
            }
        }
        PermissionGroup permissionGroup = this.backgroundGroup;
        if (permissionGroup != null && permissionGroup.hasAnyPolicyFlag()) {
            return true;
        }
        return false;
    }

    /**
     * LockScreenPermissionGroup overrides this to return false.
     */
    public boolean isDisplayable() {
        return true;
    }

    /**
     * Tests the bit that isInstallTime reads, on each main-group entry.
     */
    public boolean hasLegacyFlag() {
        int size = this.permissions.size();
        for (int i = 0; i < size; i++) {
            if (this.permissions.valueAt(i).isInstallTime()) {
                return true;
            }
        }
        return false;
    }
}
