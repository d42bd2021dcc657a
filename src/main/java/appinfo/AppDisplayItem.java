/*
 * Immutable display model for one app row, built from a package name, label, icon, selection flag
 * and an AppState whose action type, summary, sort key and extra are copied once when the object
 * is created.
 */
package appinfo;

import android.graphics.drawable.Drawable;

public class AppDisplayItem {
    private final String actionType;
    private final String extra;
    private Drawable icon;
    private final String label;
    private final String packageName;
    private boolean selected;
    private final int sortKey;
    private final String summary;

    /**
     * The label falls back to the package name only when it is null; an empty string is kept as
     * given. The appState argument must be non-null because four getters are called on it
     * immediately.
     */
    public AppDisplayItem(String packageName, String label, Drawable icon, AppState appState, boolean selected) {
        this.packageName = packageName;
        this.label = label != null ? label : packageName;
        this.icon = icon;
        this.actionType = appState.getActionType();
        this.summary = appState.getSummary();
        this.sortKey = appState.getSortKey();
        this.extra = appState.getExtra();
        this.selected = selected;
    }

    public String getLabel() {
        return this.label;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getSummary() {
        return this.summary;
    }

    public int getSortKey() {
        return this.sortKey;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
