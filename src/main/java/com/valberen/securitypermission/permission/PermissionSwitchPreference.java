/*
 * Extends the COUI switch preference with a defaultState field that starts at 2. Both constructors
 * and onBindViewHolder pass straight through to the parent, so the view binds exactly as the
 * parent's does.
 */
package com.valberen.securitypermission.permission;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUISwitchPreference;

public class PermissionSwitchPreference extends COUISwitchPreference {
    private int defaultState = 2;

    public PermissionSwitchPreference(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    public PermissionSwitchPreference(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
