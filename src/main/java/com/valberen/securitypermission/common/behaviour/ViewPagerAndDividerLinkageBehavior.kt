/*
 * Fades in the scrolling list under an AppBarLayout and narrows its side margins as it scrolls,
 * keeping a separate alpha and margin for each tab of a COUITabLayout. When a nested scroll starts
 * on a RecyclerView, the behavior records the parent and the selected tab and attaches a scroll
 * listener. Each scroll turns the list's vertical scroll offset into an alpha and a margin stored
 * under that tab. These are applied to nested_scroll_view only while that tab is selected, and
 * selecting a tab reapplies its stored values.
 */
package com.valberen.securitypermission.common.behaviour

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.tablayout.COUITab
import com.coui.appcompat.tablayout.COUITabLayout
import com.google.android.material.appbar.AppBarLayout
import com.oplus.securitypermission.R

open class ViewPagerAndDividerLinkageBehavior(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<AppBarLayout>(context, attrs) {

    /**
     * Keyed by tab position; an entry is created on a tab's first scroll, and tabs that never
     * scrolled have none.
     */
    protected val alphaAndMarginByPosition: MutableMap<Int, AlphaAndMarginValue> = LinkedHashMap()

    data class AlphaAndMarginValue(var alpha: Float?, var margin: Int?)

    // 控制上滑
    private val scrollRange = context.resources.getDimensionPixelOffset(R.dimen.coui_share_button_height)

    // 控制渐变
    private val fadeRange = context.resources.getDimensionPixelOffset(R.dimen.coui_next_item_height)

    /**
     * Margin used when a tab has no stored value; scrolling shrinks it toward zero.
     */
    protected val defaultMargin = context.resources.getDimensionPixelOffset(R.dimen.coui_default_margin)

    // 当前 TabLayout 选中的 tab
    protected var selectedTabIndex = 0
    private var tabLayout: COUITabLayout? = null

    private val resources = context.resources

    protected var parentView: View? = null
        private set

    /**
     * Tab that owns the current scroll listener, captured when the nested scroll starts, so
     * offsets are stored under that tab even if the selection changes mid-scroll.
     */
    protected var scrollPosition: Int = 0

    /**
     * Posted rather than run now so the activity's views can exist at lookup; if the context is
     * not an Activity no listener is bound and tabLayout stays null, which turns off scroll
     * tracking.
     */
    init {
        (context as? Activity)?.mainThreadHandler?.post {
            bindTabLayout(context)
        }
    }

    private fun bindTabLayout(context: Context) {
        val tabLayout = (context as Activity).findViewById<COUITabLayout>(R.id.view_pager_tab_layout)
        tabLayout?.addOnTabSelectedListener(TabSelectedListener(this))
        this.tabLayout = tabLayout
    }

    /**
     * Alpha rises linearly over the first scrollRange pixels and then stays at 1; e.g. with
     * scrollRange 100 an offset of 50 gives 0.5.
     */
    private fun updateAlpha(dealOffset: Int) {
        val alpha = when {
            dealOffset <= 0 -> {
                0f
            }
            dealOffset <= scrollRange -> {
                Math.abs(dealOffset).toFloat() / scrollRange
            }
            else -> {
                1f
            }
        }
        val mAlphaAndMarginValue = alphaAndMarginByPosition[scrollPosition]
        if (mAlphaAndMarginValue == null) {
            alphaAndMarginByPosition[scrollPosition] = AlphaAndMarginValue(alpha, defaultMargin)
        } else {
            mAlphaAndMarginValue.alpha = alpha
        }
    }

    /**
     * The margin shrinks only once the fade is done; e.g. with scrollRange 100, fadeRange 50 and
     * defaultMargin 24, an offset of 125 gives factor 0.5 and margin 12, and 150 or more gives 0.
     */
    private fun updateMargin(dealOffset: Int) {
        val marginFactor = when {
            dealOffset <= scrollRange -> 0f
            dealOffset <= scrollRange + fadeRange -> {
                Math.abs((dealOffset - scrollRange)).toFloat() / fadeRange
            }
            else -> {
                1f
            }
        }
        val marginDealValue = ((1 - marginFactor) * defaultMargin).toInt()
        val mAlphaAndMarginValue = alphaAndMarginByPosition[scrollPosition]
        if (mAlphaAndMarginValue == null) {
            alphaAndMarginByPosition[scrollPosition] = AlphaAndMarginValue(0f, marginDealValue)
        } else {
            mAlphaAndMarginValue.margin = marginDealValue
        }
    }


    /**
     * Missing values fall back to alpha 0 and the default margin; nothing changes before the first
     * nested scroll sets parentView.
     */
    protected open fun applyAlphaAndMargin(
        position: Int
    ) {
        if (position != selectedTabIndex) {
            return
        }
        val mAlphaAndMarginValue = alphaAndMarginByPosition[position]
        val recyclerView = parentView?.findViewById<View>(R.id.nested_scroll_view)
        val layoutParams = recyclerView?.let { it.layoutParams as ViewGroup.MarginLayoutParams }
        recyclerView?.alpha = mAlphaAndMarginValue?.alpha ?: 0f
        layoutParams?.marginStart = mAlphaAndMarginValue?.margin ?: defaultMargin
        layoutParams?.marginEnd = mAlphaAndMarginValue?.margin ?: defaultMargin
        recyclerView?.layoutParams = layoutParams
    }

    protected fun onScrollOffsetChanged(dealOffset: Int) {
        updateAlpha(dealOffset)
        updateMargin(dealOffset)
        applyAlphaAndMargin(scrollPosition)
    }

    // 在动作开始的时候调用
    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        appBarLayout: AppBarLayout,
        view: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        parentView = parent
        if (tabLayout?.isEnabled == true) {
            if (target is RecyclerView) {
                scrollPosition = selectedTabIndex
                target.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    onRecyclerScrolled(target, v, scrollX, scrollY, oldScrollX, oldScrollY)
                }
            }
        }
        // Returning false declines the nested scroll, so this behavior only watches the list and
        // never moves the app bar.
        return false
    }

    private fun onRecyclerScrolled(
        recyclerView: RecyclerView,
        v: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        val totalDy = recyclerView.computeVerticalScrollOffset()
        onScrollOffsetChanged(totalDy)
    }

    class TabSelectedListener(private val behavior: ViewPagerAndDividerLinkageBehavior) :
        COUITabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: COUITab) {
        }

        override fun onTabUnselected(tab: COUITab?) {
        }

        override fun onTabSelected(tab: COUITab) {
            behavior.selectedTabIndex = tab.position
            behavior.applyAlphaAndMargin(behavior.selectedTabIndex)
        }
    }
}
