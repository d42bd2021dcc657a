package com.valberen.securitypermission.permission.ui.handheld;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.oplus.securitypermission.R;

/**
 * A list row that holds an empty-state container; the owner fills and places the container each
 * time the row is bound.
 */
public class CommonEmptyPreference extends Preference {
    private LayoutCallback layoutCallback;

    public interface LayoutCallback {
        void onLayout(FrameLayout container);
    }

    public CommonEmptyPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.common_empty_preference);
    }

    public void setLayoutCallback(LayoutCallback callback) {
        layoutCallback = callback;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        FrameLayout container = (FrameLayout) holder.findViewById(R.id.common_empty_container);
        if (layoutCallback != null && container != null) {
            layoutCallback.onLayout(container);
        }
    }
}
