/*
 * A switch preference that differs from the platform SwitchPreference only by writing a verbose
 * log line with its key each time its view is bound.
 */
package com.valberen.securitypermission.permission;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PermissionJumpPreference extends SwitchPreference {
    private int jumpType = 2;

    public PermissionJumpPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PermissionJumpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onBindView(View view) {
        super.onBindView(view);
        Log.v("PJumpPreference", "onBindView : " + getKey());
    }
}
