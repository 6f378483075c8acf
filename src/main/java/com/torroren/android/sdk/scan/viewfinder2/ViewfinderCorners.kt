package com.torroren.android.sdk.scan.viewfinder2

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import com.torroren.android.sdk.R

/**
 * View that represents the view finder.
 * Is also responsible for drawing the borders at the corners.
 */
internal class ViewfinderCorners(
    private val ctx: Context,
    private val color: Int,
    private val xPos: Float,
    private val yPos: Float,
    private val sideLength: Float,
    private val aspectRatio: Float,
) : View(ctx) {

    /**
     * Both sizes derive from sideLength and are truncated to Int. For example, 300 gives a 6 px
     * stroke and 75 px corner arms.
     */
    var strokeWidth: Int = (sideLength / 50).toInt()
    var borderLineLength: Int = (sideLength / 4).toInt()

    init {
        // The box is sideLength wide and sideLength × aspectRatio high.
        layoutParams = ViewGroup.LayoutParams(sideLength.toInt(), (sideLength * aspectRatio).toInt())
        // Under right-to-left, xPos is negated.
        x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -xPos else xPos
        // This centres the shorter box vertically inside the sideLength square. For example,
        // sideLength 300 and aspectRatio 0.7 give height 210 and y = yPos + 45.
        y = yPos + sideLength * (1 - aspectRatio) / 2
    }

    private var scaleXAnimator: ObjectAnimator? = null
    private var scaleYAnimator: ObjectAnimator? = null
    private var alphaAnimator: ObjectAnimator? = null

    fun cancelAnimations() {
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
        alphaAnimator?.cancel()
    }

    /**
     * The scale overshoots to 1.2 and settles at 1 over 500 ms. animationEnd is tied only to the
     * scaleY animator, and cancelAnimations does not trigger it.
     */
    fun animateIn(animationEnd: () -> Unit) {
        requestLayout()
        visibility = VISIBLE
        // Alpha pulse
        alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.25f, 1f)
        alphaAnimator?.duration = 500L
        alphaAnimator?.repeatMode = ObjectAnimator.REVERSE
        alphaAnimator?.repeatCount = ObjectAnimator.INFINITE
        alphaAnimator?.start()
        // Zoom in
        scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 0.1f, 1.2f, 1f)
        scaleXAnimator?.duration = 500L
        scaleXAnimator?.start()
        scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0.1f, 1.2f, 1f)
        scaleYAnimator?.duration = 500L
        scaleYAnimator?.addListener(AnimationEndListener(animationEnd))
        scaleYAnimator?.start()
    }

    /**
     * This draws four L-shaped corners on the view bounds, each arm borderLineLength long. The
     * stroke is centred on the edge.
     */
    override fun onDraw(canvas: Canvas) {
        // Bounds of the view
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        // Stroke paint for the corner lines
        val paint = Paint()
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        paint.isAntiAlias = true

        // Init a path
        val path = Path()

        // Top-left corner
        path.moveTo(rect.left, rect.top + borderLineLength)
        path.lineTo(rect.left, rect.top)
        path.lineTo(rect.left + borderLineLength, rect.top)
        canvas.drawPath(path, paint)

        // Top-right corner
        path.moveTo(rect.right, rect.top + borderLineLength)
        path.lineTo(rect.right, rect.top)
        path.lineTo(rect.right - borderLineLength, rect.top)
        canvas.drawPath(path, paint)

        // Bottom-right corner
        path.moveTo(rect.right, rect.bottom - borderLineLength)
        path.lineTo(rect.right, rect.bottom)
        path.lineTo(rect.right - borderLineLength, rect.bottom)
        canvas.drawPath(path, paint)

        // Bottom-left corner
        path.moveTo(rect.left, rect.bottom - borderLineLength)
        path.lineTo(rect.left, rect.bottom)
        path.lineTo(rect.left + borderLineLength, rect.bottom)
        canvas.drawPath(path, paint)
    }

    /**
     * Only the end of an animation that was not cancelled is forwarded; start and repeat do
     * nothing.
     */
    class AnimationEndListener(
        private val animationEnd: () -> Unit,
    ) : Animator.AnimatorListener {
        private var cancelled = false

        override fun onAnimationRepeat(animation: Animator) = Unit

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) animationEnd()
        }
        override fun onAnimationStart(animation: Animator) = Unit

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }
    }
}
