/*
 * Is a preference category header with its own layout holding a loading spinner that setLoading
 * shows or hides. The spinner view is found on bind, so calls made before binding only log an
 * error and change nothing.
 */
package com.valberen.securitypermission.privacyprotect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.coui.appcompat.progressbar.COUILoadingView;
import com.oplus.securitypermission.R;

public class PrivacyPreferenceCategory extends COUIPreferenceCategory {

    private Context context;
    private COUILoadingView loadingView;
    private View titleContainer;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title view's parent is stored as the title container.
        titleContainer = (View) holder.findViewById(androidx.drawerlayout.R.id.title).getParent();
        // Stays null until the first bind, which is what setLoading's null branch covers.
        loadingView = (COUILoadingView) holder.findViewById(R.id.loading);
    }

    public void setLoading(boolean isLoading) {
        if (loadingView != null) {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        } else {
            Log.e("PrivacyPreferenceCategory", "setLoading: is null");
        }
    }

    public PrivacyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The custom layout must contain the loading view and a title view with a parent.
        setLayoutResource(R.layout.privacy_preference_category);
    }
}
