package com.valberen.securitypermission.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PermissionRecordSettingsHeader extends Preference {
    public PermissionRecordSettingsHeader(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.setLayoutResource(2131493221);
    }

    public PermissionRecordSettingsHeader(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.setLayoutResource(2131493221);
    }

    public PermissionRecordSettingsHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setLayoutResource(2131493221);
    }

    public PermissionRecordSettingsHeader(Context context) {
        super(context);
        this.setLayoutResource(2131493221);
    }
}
