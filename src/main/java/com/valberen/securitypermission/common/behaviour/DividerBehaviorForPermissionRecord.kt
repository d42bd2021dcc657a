/*
 * Drives one of two divider lines under the app bar from per-tab alpha and margin values, and
 * passes ListView scroll offsets to the inherited offset handling. Tab 0 uses view_divider and
 * hides view_divider_1, and any other tab uses view_divider_1.
 */
package com.valberen.securitypermission.common.behaviour

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.oplus.securitypermission.R

class DividerBehaviorForPermissionRecord(context: Context, attrs: AttributeSet?) :
    ViewPagerAndDividerLinkageBehavior(context, attrs) {

    override fun applyAlphaAndMargin(position: Int) {
        // Only the selected tab's values are applied, so updates for other pages leave the visible
        // divider alone.
        if (position != selectedTabIndex) {
            return
        }
        val alphaAndMargin = alphaAndMarginByPosition[position]
        var dividerView: View? = null
        val params: ViewGroup.MarginLayoutParams?

        if (position == 0) {
            params = parentView?.findViewById<View?>(R.id.view_divider)?.run {
                dividerView = this
                val marginParams = layoutParams as ViewGroup.MarginLayoutParams
                parentView?.findViewById<View?>(R.id.view_divider_1)?.let {
                    it.alpha = 0f
                }
                marginParams
            }
        } else {
            params = parentView?.findViewById<View?>(R.id.view_divider_1)?.run {
                dividerView = this
                layoutParams as ViewGroup.MarginLayoutParams
            }
        }

        // With no entry for this position, the divider becomes fully transparent and both margins
        // fall back to defaultMargin.
        dividerView?.alpha = alphaAndMargin?.alpha ?: 0f
        params?.marginStart = alphaAndMargin?.margin ?: defaultMargin
        params?.marginEnd = alphaAndMargin?.margin ?: defaultMargin
        // Assigning the layout params again is what makes the changed margins take effect.
        dividerView?.layoutParams = params
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
        if (target is ListView) {
            scrollPosition = selectedTabIndex
            target.setOnScrollChangeListener { view, sl, st, oldsl, oldst ->
                if (target.childCount > 0) {
                    val firstChild = target.getChildAt(0)
                    // Estimates the scrolled distance by assuming every row is as tall as the
                    // first visible one: first position 3, row height 100 and top -20 give 320.
                    val offset = (target.firstVisiblePosition - 0) * firstChild.height - firstChild.top
                    onScrollOffsetChanged(offset)
                }
            }
        }

        // Returning false means the coordinator sends this behavior no further nested-scroll
        // events, so tracking relies on the listener set above.
        return false
    }
}
