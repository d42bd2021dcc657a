package com.valberen.securitypermission.permission.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;

/**
 * Only keeps the summary view so that h() can return it.
 */
public class PermissionExpandableTitlePreference extends COUIPreference {

    private TextView summaryView;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
    }

    protected PermissionExpandableTitlePreference(Context context) {
        super(context);
    }

    /**
     * Returns null until the first bind.
     */
    @Override
    public View h() {
        return summaryView;
    }
}
