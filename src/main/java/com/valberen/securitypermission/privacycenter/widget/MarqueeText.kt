/*
 * Text view that always claims focus, so marquee scrolling, when enabled, keeps running after real
 * focus moves elsewhere.
 */
package com.valberen.securitypermission.privacycenter.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Description:实现跑马灯效果
 */
class MarqueeText : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(con: Context) : super(con)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // Always reports focus so the marquee keeps scrolling
    override fun isFocused(): Boolean {
        return true
    }

    /**
     * Forwards true whatever the real change was, so losing focus never stops the scroll.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(true, direction, previouslyFocusedRect)
    }

    /**
     * Does the same for window focus, so scrolling continues while the window itself lacks focus.
     */
    override fun onWindowFocusChanged(focused: Boolean) {
        super.onWindowFocusChanged(true)
    }
}
