/*
 * Draws a vertical bar filled from the bottom up in proportion to a 0..1 progress value, with the
 * divider color above the boundary and the highlight color below it. Both parts draw the same
 * full-size rounded rectangle under a different clip, so only the outer top and bottom corners are
 * rounded and the boundary stays straight.
 */
package com.valberen.securitypermission.appcontrolcenter.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.oplus.securitypermission.R
import permission.ui.ItemViewUtils

class PillarView : View {

    companion object

    private val cornerRadius = ItemViewUtils.dipToPxFloat(context, 6f)

    private var progress = 0f

    private val paint = Paint()
    private val trackRect = RectF()
    private val thumbRect = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    fun setProgress(progress: Float) {
        // Values outside 0..1 are clamped, e.g. 1.4 becomes 1, and invalidate schedules onDraw
        // with the new split.
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun isForceDarkAllowed() = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Boundary y measured from the top: with height 200 and progress 0.25 it is 150, so the
        // bottom 50 pixels get the highlight color.
        val thumbBottom = measuredHeight * (1 - progress)

        canvas.save()
        paint.color = context.getColor(R.color.op_divider_light)
        trackRect.set(
            paddingStart.toFloat(),
            0f,
            (measuredWidth - paddingEnd).toFloat(),
            measuredHeight.toFloat()
        )
        canvas.clipRect(trackRect.left, trackRect.top, trackRect.right, thumbBottom)
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint)
        canvas.restore()

        canvas.save()
        paint.color = context.getColor(R.color.op_highlight_bg_light)
        thumbRect.set(
            paddingStart.toFloat(),
            0f,
            (measuredWidth - paddingEnd).toFloat(),
            measuredHeight.toFloat()
        )
        canvas.clipRect(thumbRect.left, thumbBottom, thumbRect.right, thumbRect.bottom)
        canvas.drawRoundRect(thumbRect, cornerRadius, cornerRadius, paint)
        canvas.restore()
    }
}
