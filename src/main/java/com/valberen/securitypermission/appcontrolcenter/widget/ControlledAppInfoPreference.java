/*
 * Shows one controlled-app row whose key is used as the app's package name and whose title as its
 * name. Tapping the info area opens AppControlledInfoActivity in this app with that package name
 * and title. Tapping the block button only reports the key to an optional AppClickListener set by
 * the owner.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.button.COUIButton;
import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.appcontrolcenter.view.AppControlledInfoActivity;

public class ControlledAppInfoPreference extends COUIPreference {
        private final Context context;
        private COUIButton button;
        /**
         * Optional; with none set, button taps do nothing.
         */
        private AppClickListener listener;

    public interface AppClickListener {
        /**
         * Receives the preference key, the same value sent as package_name when the info screen
         * opens.
         */
        void onAppClick(String pkg);
    }

    private void notifyListener(View view) {
        if (listener != null) {
            listener.onAppClick(getKey());
        }
    }

    private void openAppInfo(View view) {
        Intent intent = new Intent();
        intent.setClass(context, AppControlledInfoActivity.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("package_name", getKey());
        intent.putExtra("app_name", getTitle());
        intent.putExtra("pull_up_reason", 1);
        context.startActivity(intent);
    }

    private void bindRowClick(View row) {
        row.setOnClickListener(v -> openAppInfo(v));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        button = (COUIButton) holder.findViewById(R.id.block_button);
        // Listeners are attached again on each bind, since a holder's views can be reused for
        // another preference.
        bindRowClick(holder.findViewById(R.id.info_wrapper));
        button.setOnClickListener(v -> notifyListener(v));
    }

    public void setListener(AppClickListener listener) {
        this.listener = listener;
    }

        /**
         * Shorter constructors forward to the four-argument one with the preference style
         * attribute and no style resource.
         */
        public ControlledAppInfoPreference(Context context) {
            this(context, null);
        }

        public ControlledAppInfoPreference(Context context, AttributeSet attrs) {
            this(context, attrs, R.attr.preferenceStyle);
        }

        public ControlledAppInfoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public ControlledAppInfoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;
            setLayoutResource(R.layout.asc_preference_controlled_app_info);
        }
    }
