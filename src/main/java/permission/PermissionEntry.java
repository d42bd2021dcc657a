/*
 * Holds one permission's grant state, flags and app-op mode for a package, and links foreground
 * and background permissions into the parent/child tree that PermissionGroup.create builds. Flag
 * checks are single-bit tests on permissionFlags, and isEffectivelyGranted combines the grant bit,
 * flags and app-op state into the answer that groups use.
 */
package permission;

import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.Objects;

public class PermissionEntry {
    //from constructor
    private final PermissionInfo info;
    private final String name;
    private final String backgroundPermission;
    private boolean granted;
    private final String appOp;
    private int appOpMode;
    private int permissionFlags;

    /**
     * Set by the group factory to the entry named by this entry's backgroundPermission.
     */
    private PermissionEntry parent;
    /**
     * Stays null until addChild first runs, so hasChildren reports whether any child was ever
     * added.
     */
    private ArrayList<PermissionEntry> children;
    /**
     * Starts from the mode given to the constructor but can be raised later by setAppOpAllowed, so
     * it may disagree with appOpMode.
     */
    private boolean appOpAllowed;

    //information gathered from arguments
    private boolean appOpsProtected;
    private boolean runtime;
    private boolean roleProtected;

    public PermissionEntry(String name, PermissionInfo permissionInfo, boolean z, String op, int i, int permFlag) {
        this.info = permissionInfo;
        this.name = name;
        this.backgroundPermission = permissionInfo != null ? permissionInfo.backgroundPermission : null;
        this.granted = z;
        this.appOp = op;
        this.appOpMode = i;
        // Modes 0 and 4 count as allowed; any other mode, such as the 3 the factory passes when no
        // op exists, does not.
        this.appOpAllowed = i == 0 || i == 4;
        this.permissionFlags = permFlag;
        // With a null PermissionInfo both protection checks and runtime are false and no
        // background permission is recorded.
        this.appOpsProtected = permissionInfo != null && (permissionInfo.getProtection() & 4096) != 0;
        this.runtime = permissionInfo != null ? permissionInfo.isRuntime() : false;
        this.roleProtected = permissionInfo != null && (permissionInfo.getProtection() & 8192) != 0;
    }

    public void addChild(PermissionEntry permissionEntry) {
        if (this.children == null) {
            this.children = new ArrayList<>(1);
        }
        this.children.add(permissionEntry);
    }

    /**
     * True when the entry is tied to an app op or has children; only then does
     * isEffectivelyGranted require the app op to be allowed.
     */
    public boolean hasGroupOrChildren() {
        return this.appOp != null || hasChildren();
    }

    public String getAppOp() {
        return this.appOp;
    }

    public PermissionEntry getParent() {
        return this.parent;
    }

    public String getBackgroundPermission() {
        return this.backgroundPermission;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PermissionEntry)) {
            return false;
        }
        PermissionEntry permissionEntry = (PermissionEntry) obj;
        if (!(Objects.equals(getName(), permissionEntry.getName()) && getFlags() == permissionEntry.getFlags() && isGranted() == permissionEntry.isGranted())) {
            return false;
        }
        // Parents are compared by presence and, when both exist, by background permission name
        // rather than by the parent objects themselves.
        if (getParent() != null && permissionEntry.getParent() != null) {
            if (!Objects.equals(getBackgroundPermission(), permissionEntry.getBackgroundPermission())) {
                return false;
            }
        } else if (getParent() != permissionEntry.getParent()) {
            return false;
        }
        // Children must match by name in the same order; a null list only equals another null
        // list.
        if (getChildren() != null && permissionEntry.getChildren() != null) {
            ArrayList<PermissionEntry> other = permissionEntry.getChildren();
            if (getChildren().size() != other.size()) {
                return false;
            } else {
                for (int i = 0; i < other.size(); i++) {
                    if (!getChildren().get(i).getName().equals(other.get(i).getName())) {
                        return false;
                    }
                }
            }
        } else if (getChildren() != null || permissionEntry.getChildren() != null) {
            return false;
        }
        if (!Objects.equals(getAppOp(), permissionEntry.getAppOp()) || isAppOpAllowed() != permissionEntry.isAppOpAllowed()) {
            return false;
        }
        return true;
    }

    public int getFlags() {
        return this.permissionFlags;
    }

    public ArrayList<PermissionEntry> getChildren() {
        return this.children;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Parent and children enter the hash by name only, so hashing does not recurse through the
     * linked entries.
     */
    @Override
    public int hashCode() {
        ArrayList<String> arrayList = new ArrayList<>();
        PermissionEntry parent2 = this.parent;
        if (parent2 != null) {
            arrayList.add(parent2.getName());
        }
        if (this.children != null) {
            for (PermissionEntry child : children) {
                if (child != null) {
                    arrayList.add(child.getName());
                }
            }
        }
        return Objects.hash(this.name, Integer.valueOf(this.permissionFlags), Boolean.valueOf(this.granted),
                this.appOp, Boolean.valueOf(this.appOpAllowed), arrayList);
    }

    public boolean isAppOpAllowed() {
        return this.appOpAllowed;
    }

    public boolean hasChildren() {
        return this.children != null;
    }

    public boolean isGranted() {
        return this.granted;
    }

    /**
     * Each flag query below tests a single bit of permissionFlags as passed to the constructor.
     */
    public boolean isSoftRestricted() {
        return (permissionFlags & 32) != 0;
    }

    /**
     * Example: a granted entry with no op and flags 0 is effectively granted; the same entry with
     * bit 8 or bit 64 set, or with an op whose mode is 3 and was never raised, is not.
     */
    public boolean isEffectivelyGranted() {
        return this.granted && !isRevokedCompat() && (!hasGroupOrChildren() || isAppOpAllowed()) && !isReviewRequired();
    }

    public boolean isSystemFixed() {
        return (permissionFlags & 16) != 0;
    }

    public boolean isReviewRequired() {
        return (permissionFlags & 64) != 0;
    }

    public boolean isOneTimeGranted() {
        return (permissionFlags & 65536) != 0;
    }

    public boolean isPolicyFixed() {
        return (permissionFlags & 4) != 0;
    }

    public boolean isUserFixed() {
        return (permissionFlags & 2) != 0;
    }

    public boolean isRevokedCompat() {
        return (permissionFlags & 8) != 0;
    }

    public boolean isAutoRevoked() {
        return (permissionFlags & 524288) != 0;
    }

    public boolean isInstallTime() {
        return (permissionFlags & 16) != 0;
    }

    /**
     * The group factory raises this to true on a background entry when a linked foreground entry's
     * op mode is 0.
     */
    public void setAppOpAllowed(boolean appOpAllowed) {
        this.appOpAllowed = appOpAllowed;
    }

    public void setParent(PermissionEntry parent) {
        this.parent = parent;
    }
}
