/*
 * Paints the layout's background as a vertical three-stop gradient that switches between a normal
 * and a red color pair. The constructor resolves light or dark colors once, and setColorRed then
 * picks a start and end pair at once. setColorRedWithAnimation instead blends toward the other
 * pair over 600 ms, writing each step through updateColors. onSizeChanged and onDraw both rebuild
 * the shader from the current fields, so any color change shows on the next draw.
 * setStatusBarColor copies the current start color to a window.
 */
package com.valberen.securitypermission.privacycenter.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Window
import android.widget.RelativeLayout
import com.oplus.securitypermission.R
import theme.ThemeUtils
import darkmode.DarkModeUtils
import app.anim.SmoothInterpolator

/**
 * Description:背景layout
 */
class BackgroundRelativeLayout : RelativeLayout {

    /**
     * Shared fill paint; its shader is replaced on every size change and every draw.
     */
    private var paint: Paint
    /**
     * Full-view rectangle; it stays null until the first size change or draw sets it.
     */
    private var bounds: RectF? = null
    private var gradient: LinearGradient? = null
    /**
     * Color at the top stop; it holds the normal or red start color, or a blend while an animation
     * runs.
     */
    private var startColor = 0
    private var normalStartColor = 0
    /**
     * Color at the 0.5 stop, chosen from the same pair as startColor.
     */
    private var endColor = 0
    private var normalEndColor = 0
    /**
     * Despite its name, this color is drawn at the bottom stop (1.0), after startColor and
     * endColor.
     */
    private var middleColor = 0
    /**
     * Current red state; the animated setter compares against it to skip repeat requests.
     */
    private var colorRedEnabled = false
    private var redEndColor = 0
    private var redStartColor = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        middleColor = context.getColor(R.color.gradient_bg_middle_color)
        normalStartColor = context.getColor(R.color.gradient_bg_start_color)
        normalEndColor = context.getColor(R.color.gradient_bg_end_color)
        redStartColor = context.getColor(R.color.gradient_bg_red_start_color)
        redEndColor = context.getColor(R.color.gradient_bg_red_end_color)
        // Keeps the system force-dark pass from recoloring the gradient, since dark colors are
        // picked explicitly below.
        this.isForceDarkAllowed = false
        if (DarkModeUtils.isDarkMode(context)) {
            normalStartColor = context.getColor(R.color.gradient_bg_start_color_dark)
            normalEndColor = context.getColor(R.color.gradient_bg_end_color_dark)
            redStartColor = context.getColor(R.color.gradient_bg_red_start_color_dark)
            redEndColor = context.getColor(R.color.gradient_bg_red_end_color_dark)
            middleColor = context.getColor(android.R.color.black)
        } else {
            normalStartColor = context.getColor(R.color.gradient_bg_start_color)
            normalEndColor = context.getColor(R.color.gradient_bg_end_color)
            redStartColor = context.getColor(R.color.gradient_bg_red_start_color)
            redEndColor = context.getColor(R.color.gradient_bg_red_end_color)
            // Color resolved from a theme attribute
            middleColor = ThemeUtils.getAttrColor(context, R.attr.couiColorBackgroundWithCard)
        }
        // A ViewGroup skips onDraw by default, so without this call the gradient would never
        // paint.
        setWillNotDraw(false)
        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // Fills startColor and endColor from the normal pair, because colorRedEnabled is still
        // false at this point.
        setColorRed(colorRedEnabled)
    }

    override fun onDraw(canvas: Canvas) {
        // Covers a draw that comes before onSizeChanged, using the current width and height.
        if (bounds == null) {
            bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        }
        bounds?.let {
            // Rebuilt on every draw so that animated colors reach the screen. The line runs
            // straight down the center: for 1080x2400 it goes from (540,0) to (540,2400), and
            // colors beyond it are clamped.
            gradient = LinearGradient(
                it.centerX(), 0F, it.centerX(), it.bottom,
                intArrayOf(startColor, endColor, middleColor),
                floatArrayOf(0F, 0.5F, 1F), Shader.TileMode.CLAMP
            )
            paint.shader = gradient
            canvas.drawRect(it, paint)
        }
        // Called after the fill so anything the superclass draws lands on top of the gradient.
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val bounds = RectF(0f, 0f, w.toFloat(), h.toFloat())
        gradient = LinearGradient(
            bounds.centerX(), 0F, bounds.centerX(), bounds.bottom,
            intArrayOf(startColor, endColor, middleColor), floatArrayOf(0F, 0.5F, 1F),
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient
        // Stored so that onDraw reuses these bounds.
        this.bounds = bounds
    }

    fun setColorRed(enabled: Boolean) {
        colorRedEnabled = enabled
        if (enabled) {
            startColor = redStartColor
            endColor = redEndColor
        } else {
            startColor = normalStartColor
            endColor = normalEndColor
        }
        // Queues a redraw; postInvalidate also works when called off the UI thread.
        postInvalidate()
    }

    fun setColorRedWithAnimation(isRed: Boolean) {
        // Ignores a request that matches the current state. The flag flips at once, so a repeat
        // call during the animation also stops here.
        if (colorRedEnabled != isRed) {
            colorRedEnabled = isRed
            // Starts from the colors now shown, which may be a blend left by an earlier animation.
            val fromStart = startColor
            val fromEnd = endColor
            val toStart = if (isRed) redStartColor else normalStartColor
            val toEnd = if (isRed) redEndColor else normalEndColor
            val valueAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
                duration = 600L
                interpolator = SmoothInterpolator()
            }
            val evaluator = ArgbEvaluator()
            valueAnimator.addUpdateListener { animation ->
                updateColors(evaluator, fromStart, toStart, fromEnd, toEnd, animation)
            }
            valueAnimator.start()
        }
    }

    var onColorChangeListener: OnColorChangeListener?
        get() = null
        set(value) {}

    interface OnColorChangeListener {
    }

    private fun updateColors(
        evaluator: ArgbEvaluator,
        fromStart: Int,
        toStart: Int,
        fromEnd: Int,
        toEnd: Int,
        animation: ValueAnimator
    ) {
        // After SmoothInterpolator shaping the value runs from 0 to 1: 0 gives the from colors, 1
        // gives the target colors, and values in between give ARGB blends.
        val fraction = animation.animatedValue as Float
        val currentColorStart = evaluator.evaluate(fraction, fromStart, toStart) as Int
        val currentColorEnd = evaluator.evaluate(fraction, fromEnd, toEnd) as Int
        this.startColor = currentColorStart
        this.endColor = currentColorEnd
        // Triggers onDraw, which rebuilds the shader from the blended colors.
        invalidate()
    }

    fun setStatusBarColor(window: Window) {
        // Copies the start color as it is at call time; later color changes do not reach the
        // status bar unless this is called again.
        window.statusBarColor = startColor
    }
}
