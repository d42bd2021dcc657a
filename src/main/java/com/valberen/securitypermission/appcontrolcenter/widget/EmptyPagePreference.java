/*
 * Shows an empty-page view whose button opens SettingsActivity in this app. Each bind finds the
 * button in asc_preference_empty_view, styles it through ViewHelper2 and attaches the click
 * listener. The click goes through openSettings, which builds an explicit intent for
 * SettingsActivity limited to this package.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.appcontrolcenter.view.SettingsActivity;

import widgetutil.ViewHelper2;

public class EmptyPagePreference extends Preference {
    private Context context;

    private void bindViews(PreferenceViewHolder holder) {
        TextView button = (TextView) holder.findViewById(R.id.open_setting_button);
        ViewHelper2.applyStyle(button);
        button.setOnClickListener(view -> onButtonClick(view));
    }

    private void onButtonClick(View view) {
        openSettings();
    }

    private void openSettings() {
        // A null context passed to the constructor makes the click do nothing instead of failing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        bindViews(holder);
    }

    /**
     * Shorter constructors forward to the four-argument one with the default preference style
     * attribute and no style resource.
     */
    public EmptyPagePreference(Context context) {
        this(context, null);
    }

    public EmptyPagePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public EmptyPagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EmptyPagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        setLayoutResource(R.layout.asc_preference_empty_view);
    }
}
