// Stand-in for the COUI library's popup-list item under its shrunk name q_2 (icon, title, checkable, checked, enabled).
package com.coui.appcompat.poplist;

import android.graphics.drawable.Drawable;

public class q_2 {
    final Drawable icon;
    final String title;
    final boolean checkable;
    final boolean checked;
    final boolean enabled;

    public q_2(Drawable icon, String title, boolean checkable, boolean checked, boolean enabled) {
        this.icon = icon;
        this.title = title;
        this.checkable = checkable;
        this.checked = checked;
        this.enabled = enabled;
    }
}
