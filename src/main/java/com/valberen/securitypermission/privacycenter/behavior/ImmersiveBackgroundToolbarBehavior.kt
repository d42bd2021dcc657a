/*
 * Links the alpha of an AppBarLayout's background and of its toolbar to how far a title view in
 * the scrolling list has moved up the window. On the first vertical nested scroll it caches the
 * app bar, the toolbar and the title's starting window y. It also caches the y (status bar plus
 * app bar height) at which the overlay is fully opaque, then attaches a scroll listener to the
 * target. Each scroll reads the title's current window y and maps it to an alpha; for a
 * RecyclerView with a LinearLayoutManager, the title is looked up in the first visible item.
 */
package com.valberen.securitypermission.privacycenter.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AbsListView
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.oplus.securitypermission.R
import kotlin.math.abs
import util.StatusBarUtil

class ImmersiveBackgroundToolbarBehavior(private val context: Context, attrs: AttributeSet?) :
    AppBarLayout.Behavior(context, attrs), AbsListView.OnScrollListener {

    // 当前 滚动的 View
    private var currentItemView: View? = null
    private val locationInWindow = IntArray(2)

    private var currentTopOffset: Int = 0

    private var backgroundOffset = 0
    private var toolbarOffset = 0

    // 当前控件 在窗口的顶部 距离
    private var topOffsetToWindow = -1
    private var maxOffsetToWindow = 0

    private var maxOverlayHeight = context.resources.getDimensionPixelOffset(R.dimen.coui_toolbar_overlay_default_height)
    private var titleView: LinearLayout? = null

    private var appBar: AppBarLayout? = null
    private var mToolbar: View? = null

    private var firstVisibleItem = -1

    private var mScrollView: View? = null

    private fun updateToolbarAlpha() {
        // Between the title's starting y and maxOffsetToWindow the overlay grows with the distance
        // moved; e.g. with topOffsetToWindow 400, maxOffsetToWindow 200, maxOverlayHeight 100 and
        // currentTopOffset 350, the offset is 50, giving alpha 0.5 and background 127 of 255.
        val tmpIntOffset = when {
            currentTopOffset < maxOffsetToWindow -> maxOverlayHeight
            currentTopOffset > topOffsetToWindow -> 0
            else -> topOffsetToWindow - currentTopOffset
        }
        backgroundOffset = tmpIntOffset
        toolbarOffset = tmpIntOffset
        val tmpFloatOffset: Float = if (currentTopOffset > maxOffsetToWindow) {
            abs(tmpIntOffset) / maxOverlayHeight.toFloat()
        } else {
            1f
        }
        appBar?.background?.alpha = (255 * tmpFloatOffset).toInt()
        mToolbar?.alpha = tmpFloatOffset
    }

    private fun recyclerViewScrollView() {
        currentItemView = mScrollView
        if (currentItemView is RecyclerView) {
            val layoutManger = (currentItemView as RecyclerView).layoutManager
            if (layoutManger is LinearLayoutManager) {
                // The first visible item is recorded only once, so later scrolls keep following
                // the title inside that same item.
                if (firstVisibleItem < 0) {
                    firstVisibleItem = layoutManger.findFirstVisibleItemPosition()
                }
                if (firstVisibleItem <= layoutManger.findFirstVisibleItemPosition()) {
                    currentItemView = layoutManger.findViewByPosition(firstVisibleItem)
                    (currentItemView?.findViewById<LinearLayout>(R.id.title) ?: titleView)?.let { view ->
                        view.getLocationInWindow(locationInWindow)
                        currentTopOffset = locationInWindow[1]
                    }
                } else {
                    // -1 lies below maxOffsetToWindow, so updateToolbarAlpha makes the bar fully
                    // opaque.
                    currentTopOffset = -1
                }
            }
        }
        updateToolbarAlpha()
    }

    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        recyclerViewScrollView()
    }

    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        if (axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0) {
            if (mScrollView != target) {
                mScrollView = target
            }
            // 首次进入时记录标题在窗口中的初始位置
            if (topOffsetToWindow < 0) {
                topOffsetToWindow = 0
                appBar = child
                mToolbar = appBar?.findViewById(R.id.page_top_toolbar)
                val statusBarHeight = StatusBarUtil.getInstance().getStatusBarHeight(context)
                maxOffsetToWindow = statusBarHeight + appBar?.height!!
                val view = target.findViewById<LinearLayout>(R.id.title)
                if (view != null) {
                    view.getLocationInWindow(locationInWindow)
                    topOffsetToWindow = locationInWindow[1]
                }
                titleView = view
            }
            target.setOnScrollChangeListener { _, _, _, _, _ ->
                recyclerViewScrollView()
            }
        }
        // Returning false declines the nested scroll, so the app bar is never collapsed by this
        // behavior; it only follows the list's scrolling.
        return false
    }

    companion object
}
