/*
 * Covers its whole parent with a translucent grey layer and erases a blurred rounded rectangle
 * around the bracket area, so that area shows through. The hole is the bracket square grown by a
 * 30-pixel margin on every side. fadeIn and fadeOut animate the view's alpha over 300 ms. Each
 * starts from the value the previous fade reached, so reversing mid-fade continues without a jump.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import com.torroren.android.sdk.R

class CutoutOverlayView(
    private val ctx: Context,
    private val xPosBracketCutout: Float,
    private val yPosBracketCutout: Float,
    private val sizeBracketCutout: Float,
    aspectRatio: Float = 1f
) : View(ctx) {

    private var fadeAnimator: ObjectAnimator? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun fadeIn() {
        fadeAnimator?.cancel()
        // If no fade has run yet, fadeIn starts from 0. Otherwise it starts from the last value of
        // the cancelled animator; for example, a fade-out stopped at 0.4 fades back in from 0.4.
        val startAlpha = (fadeAnimator?.animatedValue ?: 0f) as Float
        fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", startAlpha, 1f).apply {
            duration = 300L
        }
        fadeAnimator?.start()
    }

    fun fadeOut() {
        fadeAnimator?.cancel()
        // If no fade has run yet, fadeOut starts from 1. Otherwise it starts from wherever the
        // previous fade stopped.
        val startAlpha = (fadeAnimator?.animatedValue ?: 1f) as Float
        fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", startAlpha, 0f).apply {
            duration = 300L
        }
        fadeAnimator?.start()
    }

    override fun onDraw(canvas: Canvas) {
        val overlayAlpha = "#BB"
        canvas.drawColor(Color.parseColor("$overlayAlpha${"CCCCCC"}"))
        // Software rendering is requested for the CLEAR transfer mode and the blur mask drawn
        // below.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val p = PaintHolder.paint
        p.color = 0x00FFFFFF
        p.alpha = 0x00
        p.isAntiAlias = true
        p.color = 0
        // CLEAR erases the grey fill where the shape is drawn instead of painting over it. The
        // blur mask softens the edge of the hole.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val blurRadius = 20f
        val blurFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        p.maskFilter = blurFilter
        val margin = 30
        val cornerRadius = 90f
        // Without right-to-left, an xPos of 100 and a size of 200 give a left of 70 and a right of
        // 330. With right-to-left, the x offset is negated before the margin is applied.
        val left = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -xPosBracketCutout + margin else xPosBracketCutout - margin
        val top = yPosBracketCutout - margin
        val right = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -xPosBracketCutout - margin - sizeBracketCutout else xPosBracketCutout + sizeBracketCutout + margin
        val bottom = yPosBracketCutout + sizeBracketCutout + margin
        canvas.drawRoundRect(
            left,
            top,
            right,
            bottom,
            cornerRadius,
            cornerRadius,
            p
        )
    }

    // Paint shared by every onDraw call
    private object PaintHolder {
        val paint: Paint = Paint()
    }

}
