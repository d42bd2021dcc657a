package com.valberen.securitypermission.privacyprotect.widget

import android.content.Context
import android.util.AttributeSet
import androidx.preference.l_2
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.oplus.securitypermission.R

/**
 * Category whose layout is fixed at construction rather than taken from attrs.
 */
class EmptyBarCategory(context: Context, attrs: AttributeSet) :
    COUIPreferenceCategory(context, attrs) {
    init {
        // Passes the empty-bar tips layout to D0 when the category is built.
        D0(R.layout.tips_emptybar)
    }

    override fun a0(screen: l_2?) {
        super.a0(screen)
    }
}
