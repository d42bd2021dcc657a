/*
 * Animates a search bar, a divider line and an app list as the list on page 1 of a view pager
 * scrolls under an AppBarLayout. When a nested scroll starts on that page, onStartNestedScroll
 * finds the page's views, computes window-y thresholds and installs scroll listeners. Each scroll
 * change then runs updateScrollState, which measures the window y of the first visible list child
 * and passes it through updateAppList, updatePinnedView and updateSearchBarHeight in turn. When
 * scrolling goes idle, syncSpringWithScroll may start a spring whose listener scrolls the list
 * until it settles at a threshold.
 */
package com.valberen.securitypermission.common.behaviour

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import indexbar.AppListController
import model.AppEntry
import com.coui.appcompat.panel.h_2
import com.coui.appcompat.preference.COUICustomListSelectedLinearLayout
import com.coui.appcompat.searchview.COUISearchBar
import com.coui.appcompat.tablayout.COUITabLayout
import com.coui.appcompat.viewpager.COUIViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.oplus.securitypermission.R
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringSystem
import theme.ThemeUtils
import kotlin.math.abs

class TabWithSearchBehavior : CoordinatorLayout.Behavior<AppBarLayout> {
    private var appListController: AppListController? = null
    private var apps: ArrayList<AppEntry>? = null
    private var appBarBottom = 0
    private var scrollFloor = 0
    private var viewPager: COUIViewPager2? = null
    private var searchBarTriggerY = 0
    private var searchBarHideThreshold = 0
    private var firstTriggerY = 0
    private var scrollOffset = 0
    private var scrollFloorAlt = 0
    private var scrollView: View? = null
    private var anchorView: View? = null
    private var searchBar: COUISearchBar? = null
    private var searchBarContainer: View? = null
    private var pinnedView: View? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Window y of the anchor child, not a scroll amount; it gets smaller as content moves up.
     */
    private var scrollY = 0
    /**
     * Scratch distance shared by updatePinnedView and updateScrollState, and each of them
     * overwrites it before use.
     */
    private var scrollDelta = 0
    private lateinit var context: Context
    /**
     * Pager page seen at the last nested-scroll start; -1 means none yet, which makes the divider
     * and search bar updates skip.
     */
    private var currentPage = -1
    private var tabLayout: COUITabLayout? = null
    private var searchBarTopMargin = 0
    private var searchBarHeight = 0
    private var searchBarParams: FrameLayout.LayoutParams? = null
    private var searchBarColor = 0
    private var appBarMaxScroll = 0
    private var listTopOffset = 0
    private var collapseStart = 0
    private var collapseMid = 0
    private var collapseEnd = 0
    private var pinnedRange = 0
    private var collapseDistance = 0
    private var pinnedMarginStart = 0
    private var contentInsetHalf = 0
    private var pinnedParams: FrameLayout.LayoutParams? = null
    private var contentInset = 0
    private var searchBarPaddingStart = 0
    private var marginProgress = 0f
    private var searchEnabled = true
    private var pinnedAlpha = 0f
    private var viewPadding = 0
    private var bottomOffset = 0
    private val scrollLocation = IntArray(2)
    private val springSystem = SpringSystem.create()
    private val spring = springSystem.createSpring()
    private val springListener = SpringScrollListener()
    private lateinit var resources: Resources
    private var searchBarMaxTranslation = 0
    private var appBarOffset = 0

    private fun updatePinnedView() {
        if (pinnedView == null || currentPage == -1) {
            return
        }

        // Distance into the fade band just above appBarMaxScroll, kept between 0 and pinnedRange:
        // with appBarMaxScroll 220 and pinnedRange 40, collapseStart is 180, so y 200 gives 20 and
        // alpha 0.5, y above 220 gives alpha 0, and y below 180 keeps alpha 1.
        scrollDelta = abs(
            if (scrollY < collapseStart) {
                pinnedRange
            } else {
                if (scrollY > appBarMaxScroll) 0 else appBarMaxScroll - scrollY
            }
        )

        val fraction = scrollDelta.toFloat() / pinnedRange
        if (scrollY > collapseStart) {
            pinnedAlpha = fraction
            pinnedView?.alpha = fraction
        } else {
            pinnedView?.alpha = 1.0f
        }

        // Same scheme for the side margins over the band from collapseMid to collapseEnd: with
        // collapseEnd 180 and collapseDistance 20, y 170 gives f3 0.5 and half of
        // pinnedMarginStart on each side, y above 180 gives full margins, and y at or below 160
        // gives zero margins.
        scrollDelta = abs(
            if (scrollY < collapseMid) {
                collapseDistance
            } else {
                if (scrollY > collapseEnd) 0 else collapseEnd - scrollY
            }
        )

        val f3 = scrollDelta.toFloat() / collapseDistance
        if (scrollY > collapseMid) {
            marginProgress = f3

            pinnedParams?.setMargins(
                (pinnedMarginStart * (1 - f3)).toInt(),
                pinnedParams!!.topMargin,
                (pinnedMarginStart * (1 - f3)).toInt(),
                pinnedParams!!.bottomMargin
            )

            pinnedView?.layoutParams = pinnedParams
        } else {
            pinnedParams?.setMargins(0, pinnedParams!!.topMargin, 0, pinnedParams!!.bottomMargin)
            pinnedView?.layoutParams = pinnedParams
        }
    }

    /**
     * Shrinks the search bar as v grows toward searchBarHeight, and only on page 1: with height
     * 120 and v 30, the height percent is 0.75 and translationY is -13, which is half the lost
     * height less 2 pixels. The container's top padding follows the percent that the bar reports
     * back.
     */
    private fun updateSearchBarHeight(v: Int) {
        val currentItem = viewPager?.currentItem ?: -1
        if (currentItem == 1) {
            val percentage = 1.0f - (v.toFloat() / searchBarHeight)
            searchBar?.setSearchViewAnimateHeightPercent(percentage)
            searchBar?.translationY =
                -((searchBarHeight.toFloat() * (v.toFloat() / searchBarHeight) / 2.0f) - 2.0f)
            val searchBarPadding =
                searchBarMaxTranslation.toFloat() * (searchBar?.searchViewAnimateHeightPercent ?: 1.0f)
            searchBarContainer?.setPadding(0, searchBarPadding.toInt(), 0, 0)
        }
    }

    /**
     * Reads fixed pixel sizes once, and contentInsetHalf caps the distance later passed to
     * updateSearchBarHeight.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        resources = context.resources
        searchBarMaxTranslation = resources.getDimensionPixelOffset(R.dimen.search_view_padding_top)
        appBarOffset = resources.getDimensionPixelOffset(R.dimen.fast_scroll_head_offset)
        this.context = context
        pinnedMarginStart = resources.getDimensionPixelOffset(R.dimen.common_margin)
        contentInset = resources.getDimensionPixelOffset(R.dimen.standard_scroll_height)
        contentInsetHalf = contentInset / 2
        viewPadding = resources.getDimensionPixelOffset(R.dimen.thirty_dp_below_max_height)
        bottomOffset = resources.getDimensionPixelOffset(R.dimen.searchview_margin_offset)
        listTopOffset = resources.getDimensionPixelOffset(R.dimen.tab_searchview_margin_top)
        pinnedRange = resources.getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset)
        collapseDistance = resources.getDimensionPixelOffset(R.dimen.divider_width_change_offset)
        searchBarColor = ThemeUtils.getAttrColor(context, R.attr.coui_vc_window_background)
    }

    /**
     * Runs when the list goes idle and starts the spring from 0 toward the distance between the
     * second list child's window y and a threshold.
     */
    private fun syncSpringWithScroll() {
        val scrollView = scrollView as ViewGroup

        if (scrollView.getChildAt(1) != null && searchEnabled) {
            scrollView.getChildAt(1).getLocationInWindow(scrollLocation)
            searchBarParams = searchBar?.layoutParams as FrameLayout.LayoutParams?

            if (scrollLocation[1] < searchBarTriggerY) {
                val searchBarAnimatePercent = searchBar?.searchViewAnimateHeightPercent ?: 0.0f
                if (searchBarAnimatePercent > 0.03f) {
                    scrollOffset = 0
                    spring.setCurrentValue(0.0)
                    spring.setEndValue(scrollLocation[1] - searchBarTriggerY.toDouble())
                    return
                }
            }

            // Otherwise, with the bar under 2% open and the app list not showing, the spring
            // scrolls forward by the distance from the child down to searchBarHideThreshold.
            if (scrollY > searchBarHideThreshold) {
                val searchBarAnimatePercent = searchBar?.searchViewAnimateHeightPercent ?: 0.0f
                if (searchBarAnimatePercent < 0.02f) {
                    val shouldShow = appListController?.isShowing()!!
                    if (!shouldShow) {
                        scrollOffset = 0
                        spring.setCurrentValue(0.0)
                        spring.setEndValue(scrollLocation[1] - searchBarHideThreshold.toDouble())
                    }
                }
            }
        }
    }

    private fun initViews(coordinatorLayout: CoordinatorLayout, appBarLayout: AppBarLayout) {
        // Setup is skipped once a COUITabLayout child has been found.
        if (tabLayout == null) {
            for (index in 0 until appBarLayout.childCount) {
                if (appBarLayout.getChildAt(index) is COUITabLayout) {
                    tabLayout = appBarLayout.getChildAt(index) as COUITabLayout
                }
            }

            viewPager = coordinatorLayout.findViewById<View>(R.id.view_pager) as COUIViewPager2?
            layoutManager = (viewPager?.getChildAt(0) as RecyclerView).layoutManager
            val appBarHeight = appBarLayout.measuredHeight
            val extra = coordinatorLayout.context.resources.getDimensionPixelOffset(R.dimen.coui_list_to_ex_top_padding)
            // Window-y thresholds derived from the app bar height: height 200 plus padding 20
            // gives appBarMaxScroll 220, and with pinnedRange 40 and collapseDistance 20,
            // collapseEnd and collapseStart are 180 and collapseMid is 160.
            appBarMaxScroll = appBarHeight + extra
            collapseEnd = appBarMaxScroll - pinnedRange
            collapseStart = collapseEnd
            collapseMid = collapseEnd - collapseDistance

            spring.addListener(springListener)

            val coords = IntArray(2)
            appBarLayout.getLocationOnScreen(coords)
            // Screen y of the app bar's bottom edge plus appBarOffset, which updateAppList
            // compares with the anchor y.
            appBarBottom = coords[1] + appBarLayout.height + appBarOffset
        }
    }

    private fun updateAppList() {
        // If the anchor is at or above appBarBottom, the controller is hidden and apps were set,
        // the controller gets its top offset and the data; if the anchor is below appBarBottom,
        // the controller is hidden.
        if (scrollY <= appBarBottom && appListController != null && appListController?.isShowing() == false) {
            apps?.let { data ->
                appListController?.run {
                    setTopOffset(resources.getDimensionPixelOffset(R.dimen.app_page_start_scroll))
                    update(1, data)
                }
            }
        } else if (scrollY > appBarBottom) {
            appListController?.setShown(false)
        }
    }

    /**
     * Turns spring values into list scrolls: each update scrolls by the change since the last
     * applied value kept in scrollOffset, so values 0, -15 and -40 scroll by -15 and then by -25.
     * Reaching the integer end value, or having a list that is not a COUIRecyclerView, puts the
     * spring at rest.
     */
    private inner class SpringScrollListener : SimpleSpringListener() {
        override fun onSpringUpdate(spring: Spring) {
            if (scrollOffset != this@TabWithSearchBehavior.spring.endValue.toInt() && scrollView is COUIRecyclerView) {
                (scrollView as COUIRecyclerView).scrollBy(0, (spring.currentValue - scrollOffset).toInt())
            } else {
                this@TabWithSearchBehavior.spring.setAtRest()
            }
            scrollOffset = this@TabWithSearchBehavior.spring.currentValue.toInt()
        }
    }

    private fun updateScrollState() {
        // The anchor is the first visible child that is not a COUICustomListSelectedLinearLayout,
        // or the list itself when no such child exists.
        anchorView = null
        if (scrollView is ViewGroup) {
            val viewGroup = scrollView as ViewGroup
            for (i in 0 until viewGroup.childCount) {
                if (viewGroup.getChildAt(i).visibility == 0) {
                    val child = viewGroup.getChildAt(i)
                    if (child !is COUICustomListSelectedLinearLayout) {
                        anchorView = viewGroup.getChildAt(i)
                        break
                    }
                }
            }
        }
        if (anchorView == null) {
            anchorView = scrollView
        }
        val loc = IntArray(2)
        anchorView?.getLocationInWindow(loc)
        scrollY = loc[1]
        updateAppList()
        updatePinnedView()
        if (searchBar != null && currentPage != -1) {
            // Distance below searchBarTriggerY, capped at contentInsetHalf: with trigger 500 and
            // contentInsetHalf 60, y 470 gives 30, y above 500 gives 0, and y below 440 gives 60.
            scrollDelta = abs(
                if (scrollY < firstTriggerY) {
                    contentInsetHalf
                } else {
                    if (scrollY > searchBarTriggerY) 0 else searchBarTriggerY - scrollY
                }
            )
            updateSearchBarHeight(scrollDelta)
        }
    }

    fun attachRecyclerView(recyclerView: RecyclerView, appBarLayout: AppBarLayout) {
        // updateAppList does nothing until this has created a controller.
        appListController = AppListController(context, recyclerView, appBarLayout)
    }

    fun detachAppList() {
        appListController?.release()
    }

    fun setApps(appEntries: List<AppEntry>) {
        // Copies the entries, so later changes to the caller's list are not seen.
        apps = ArrayList(appEntries)
    }

    fun setSearchEnabled(enabled: Boolean) {
        // When false, scroll changes stop updating the views and idle scrolls start no spring.
        searchEnabled = enabled
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        appBarLayout: AppBarLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        initViews(coordinatorLayout, appBarLayout)
        currentPage = viewPager?.currentItem ?: -1
        // Only page 1 is tracked; on other pages the method returns false and installs nothing.
        if (currentPage != 1) {
            return false
        }

        scrollView = target
        // Replaces any earlier scroll-change listener on the target, so repeated starts do not
        // stack listeners.
        scrollView?.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (searchEnabled) {
                updateScrollState()
            }
        }

        // The search bar, thresholds and idle listener are set up once, from the page view at the
        // current pager position inside the pager's RecyclerView.
        if (searchBar == null) {
            searchBar =
                layoutManager?.findViewByPosition(viewPager?.currentItem ?: -1)?.findViewById<View>(R.id.tab_search_bar) as COUISearchBar
            searchBarContainer =
                layoutManager?.findViewByPosition(viewPager?.currentItem ?: -1)?.findViewById<View>(R.id.tab_search_bar_container) as FrameLayout
            if (searchBar != null && scrollView is COUIRecyclerView) {
                val baseHeight = (searchBar?.height ?: 0) + appBarLayout.height
                val extraHeight = context.resources.getDimensionPixelSize(R.dimen.coui_list_to_ex_top_padding)
                val insetTop = h_2.l(context)
                val statusHeight = 0
                // searchBarTriggerY sums the bar height, the app bar height, the list padding and
                // the h_2.l value, and the other thresholds sit below it by fixed offsets.
                searchBarTriggerY = baseHeight + extraHeight + insetTop + statusHeight
                searchBarHideThreshold = searchBarTriggerY - resources.getDimensionPixelOffset(
                    R.dimen.tab_search_auto_scroll
                )
                scrollFloor = searchBarTriggerY - contentInsetHalf
                scrollFloorAlt = scrollFloor - bottomOffset
                firstTriggerY = searchBarTriggerY - contentInsetHalf

                (scrollView as COUIRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the settle spring only
                        // starts once the list stops.
                        if (newState == 0) {
                            syncSpringWithScroll()
                        }
                    }
                })
                searchBarParams = searchBar?.layoutParams as FrameLayout.LayoutParams?
                searchBarPaddingStart = searchBar?.paddingStart ?: 0
                searchBarTopMargin = searchBarParams?.topMargin ?: 0
                searchBarHeight = searchBar?.height ?: 0
            }
        }

        // The divider and its params are fetched again on every start, unlike the search bar.
        pinnedView =
            layoutManager?.findViewByPosition(viewPager?.currentItem ?: -1)?.findViewById(R.id.divider_line)
        pinnedParams = pinnedView?.layoutParams as FrameLayout.LayoutParams?
        return false
    }

    companion object
}
