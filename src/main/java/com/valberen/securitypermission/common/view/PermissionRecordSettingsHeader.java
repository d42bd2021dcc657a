/*
 * Preference that always draws itself with the permission_record_settings_header layout, whether
 * it is inflated from XML or created in code.
 */
package com.valberen.securitypermission.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import com.oplus.securitypermission.R;

public class PermissionRecordSettingsHeader extends Preference {
    /**
     * The four constructors match Preference's overloads, so XML inflation works with any style
     * arguments. setLayoutResource is called after super in each one, so it replaces any layout
     * the attributes may have set.
     */
    public PermissionRecordSettingsHeader(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.setLayoutResource(R.layout.permission_record_settings_header);
    }

    public PermissionRecordSettingsHeader(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.setLayoutResource(R.layout.permission_record_settings_header);
    }

    public PermissionRecordSettingsHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setLayoutResource(R.layout.permission_record_settings_header);
    }

    public PermissionRecordSettingsHeader(Context context) {
        super(context);
        this.setLayoutResource(R.layout.permission_record_settings_header);
    }
}
