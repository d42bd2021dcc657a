package com.valberen.securitypermission.permission.ui.handheld;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIMarkPreference;

/**
 * An option row that can look disabled while it stays enabled, so a tap still reaches its
 * listeners (which then explain or lift the restriction).
 */
public class ClickableDisabledPreference extends COUIMarkPreference {
    private boolean disabled;

    public ClickableDisabledPreference(Context context) {
        super(context);
    }

    public void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (disabled && holder.itemView instanceof ViewGroup) {
            // Only the children are greyed out; the row itself keeps taking clicks.
            setChildrenEnabled((ViewGroup) holder.itemView, false);
        }
    }

    private static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }
}
