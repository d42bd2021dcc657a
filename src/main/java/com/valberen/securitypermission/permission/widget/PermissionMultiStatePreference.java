package com.valberen.securitypermission.permission.widget;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.PermissionSwitchPreference;

import app.log.Logger2;

/**
 * Switch preference that also shows a status label for states 0 to 3.
 */
public class PermissionMultiStatePreference extends PermissionSwitchPreference {

    private PackageManager packageManager;
    private TextView statusText;
    /**
     * Any value outside 0 to 3 leaves the previous status text unchanged.
     */
    private int state = 1;

    public PermissionMultiStatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.sp_permission_preference_check);
        packageManager = context.getPackageManager();
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
    }

    /**
     * Does nothing before bind, because statusText is only set in onBindViewHolder.
     */
    private void updateStatusText() {
        if (statusText == null) {
            return;
        }

        if (packageManager == null) {
            packageManager = getContext().getPackageManager();
            AppOpsManager appOpsManager = getContext().getSystemService(AppOpsManager.class);
        }

        if (state == 2) {
            statusText.setText(getContext().getString(R.string.permission_mode_errored));
        } else if (state == 1) {
            statusText.setText(getContext().getString(R.string.permission_mode_ignored));
        } else if (state == 0) {
            statusText.setText(getContext().getString(R.string.permission_mode_allowed));
        } else if (state == 3) {
            statusText.setText(getContext().getString(R.string.permission_mode_default));
        }
    }

    public PermissionMultiStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.sp_permission_preference_check);
        packageManager = context.getPackageManager();
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View view = holder.itemView;

        // A failed lookup is logged, and statusText keeps its previous value.
        try {
            statusText = (TextView) holder.findViewById(R.id.permission_status_text);
        } catch (Exception ex) {
            Logger2.error("PermissionMultiStatePreference", ex.getMessage());
        }

        updateStatusText();
    }
}
