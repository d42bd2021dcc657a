/*
 * Preference category that changes only its layout resource; all other behavior comes unchanged
 * from COUIPreferenceCategory.
 */
package com.valberen.securitypermission.privacyprotect.widget

import android.content.Context
import android.util.AttributeSet
import com.coui.appcompat.preference.COUIPreferenceCategory

class SearchResultCategory(context: Context, attrs: AttributeSet) :
    COUIPreferenceCategory(context, attrs) {
    init {
        // Passes the custom divider layout to setLayoutResource on construction.
        setLayoutResource(com.oplus.securitypermission.R.layout.search_result_custom_divider_material)
    }
}
