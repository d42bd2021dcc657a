package com.valberen.securitypermission.privacyprotect.widget

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.oplus.securitypermission.R

/**
 * Category whose layout is fixed at construction rather than taken from attrs.
 */
class EmptyBarCategory(context: Context, attrs: AttributeSet) :
    COUIPreferenceCategory(context, attrs) {
    init {
        // Passes the empty-bar tips layout to setLayoutResource when the category is built.
        setLayoutResource(R.layout.tips_emptybar)
    }

    override fun onBindViewHolder(screen: PreferenceViewHolder?) {
        super.onBindViewHolder(screen)
    }
}
