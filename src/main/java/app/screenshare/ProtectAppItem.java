/*
 * Immutable row for the screen-share protection app list: package name, whether protection is on
 * and the owning user id, with the label held by the inherited entry.
 */
package app.screenshare;

import model.AppEntry;

public class ProtectAppItem extends AppEntry {
    private String packageName;
    private boolean enabled;
    private int userId;

    public ProtectAppItem(String packageName, String label, boolean enabled, int userId) {
        this.packageName = packageName;
        this.enabled = enabled;
        this.userId = userId;
        setLabel(label);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getUserId() {
        return userId;
    }
}
