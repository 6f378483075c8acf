/*
 * Draws a rounded-square frame as two dashed strokes of one outline, designed in a 300 by 300
 * space and fitted into the view. The constructor sizes and places the view, and it builds an
 * endless dash animator whose updates change dashPhase and call invalidate. The first onDraw
 * starts that animator, and each later frame redraws the moving highlight stroke. startPulse adds
 * endless scale animators on top; resetPulse and stop cancel them. stop also cancels the dash
 * animator, and detaching from the window calls stop. All instances share one ShapeCache of paint,
 * rects and paths, which each draw resets before it uses them.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.torroren.android.sdk.R
import com.torroren.android.sdk.scan.viewfinder.DashPathEffectCache
import com.torroren.android.sdk.scan.viewfinder.ScaleMode
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class AnimatedFrameView(
    private val ctx: Context,
    private val rectColor: Int,
    private val dotColor: Int,
    private val xPos: Float,
    private val yPos: Float,
    private val size: Float,
    private val aspectRatio: Float = 1f
) : View(ctx) {

    private var idleColor: Int = 0;

    private var dashPhase = 0.0f
    private var dashAnimator: ValueAnimator
    private var scaleXAnimator: ObjectAnimator? = null
    private var scaleYAnimator: ObjectAnimator? = null
    private val highlighted: AtomicBoolean = AtomicBoolean(false)

    init {
        // The view is size wide and size * aspectRatio tall. If is_right_to_left is set, the x
        // offset is negated.
        this.layoutParams = ViewGroup.LayoutParams(size.toInt(), (size * aspectRatio).toInt())
        this.x =
            if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -xPos else xPos
        // This centres the shorter box vertically inside a size-square. For example, size 200 and
        // aspectRatio 0.5 give a height of 100 and y = yPos + 50.
        this.y = yPos + size * (1 - aspectRatio) / 2

        // The animator runs linearly from 0 to 25 over 500 ms and then restarts. Each value goes
        // through onDashPhaseUpdate, so the dash pattern keeps moving for as long as the animator
        // runs.
        dashAnimator = ValueAnimator.ofFloat(
            0F,
            25F
        )
        dashAnimator.setDuration(500)
        dashAnimator.setInterpolator(LinearInterpolator())
        dashAnimator.setRepeatMode(ValueAnimator.RESTART)
        dashAnimator.addUpdateListener {
            onDashPhaseUpdate(it)
        }
        dashAnimator.setRepeatCount(ValueAnimator.INFINITE)
    }

    private fun onDashPhaseUpdate(
        animation: ValueAnimator
    ) {
        // The value is stored for the next onDraw, where it is passed to the highlight dash
        // effect. invalidate schedules that redraw.
        dashPhase = animation.getAnimatedValue() as Float
        invalidate()
    }


    /**
     * Fits sourceRect into targetRect according to scaleMode and writes the result to outRect.
     */
    private fun applyScaleMode(
        scaleMode: ScaleMode,
        sourceRect: RectF,
        targetRect: RectF?,
        outRect: RectF
    ) {
        // This returns the source unchanged when there is nothing to fit into or the rects are
        // equal. Stretch copies the target, ignoring the aspect ratio.
        if (sourceRect == targetRect || targetRect == null) {
            outRect.set(sourceRect)
            return
        }
        if (scaleMode === ScaleMode.Stretch) {
            outRect.set(targetRect)
            return
        }
        val absWidthScale: Float = abs(targetRect.width() / sourceRect.width())
        val absHeightScale: Float = abs(targetRect.height() / sourceRect.height())
        // For a 300 by 300 source and a 200 by 100 target, the scales are 0.667 and 0.333.
        // AspectFit picks 0.333 and AspectFill picks 0.667. Modes not listed get 0, which
        // collapses the result to the target's centre point.
        val scaleFactor = when (scaleMode) {
            ScaleMode.AspectFit -> {
                min(absWidthScale, absHeightScale)
            }

            ScaleMode.AspectFill -> {
                max(absWidthScale, absHeightScale)
            }

            ScaleMode.Center -> 1f
            else -> 0f
        }
        val absScaledWidth: Float = abs(sourceRect.width() * scaleFactor)
        val absScaledHeight: Float = abs(sourceRect.height() * scaleFactor)
        // The scaled source is centred on the target. In the AspectFit example above, a 100 by 100
        // box centred at (100, 50) gives (50, 0, 150, 100).
        outRect.set(
            targetRect.centerX() - absScaledWidth / 2,
            targetRect.centerY() - absScaledHeight / 2,
            targetRect.centerX() + absScaledWidth / 2,
            targetRect.centerY() + absScaledHeight / 2
        )
    }

    /**
     * This cancels both pulse animators, restores scale to 1, and halts the dash animation. The
     * dash starts again at the next onDraw.
     */
    fun stop() {
        resetPulse()
        dashAnimator.cancel()
    }

    override fun onDetachedFromWindow() {
        // The endless animators stop with the window; onDraw starts the dash again after a
        // re-attach.
        stop()
        super.onDetachedFromWindow()
    }

    fun setHighlighted(highlighted: Boolean) {
        // The flag is atomic so it can be set from any thread. onDraw reads it to choose the
        // highlight stroke colour.
        this.highlighted.set(highlighted)
    }

    fun startPulse() {
        this.requestLayout()
        // The view is made visible and fully opaque before the pulse starts, so the pulse can be
        // seen even if the view was hidden or faded.
        this.visibility = View.VISIBLE
        this.alpha = 1f
        // Keyframes 1, 0.9, 1, 1.1 play forward and then in reverse, without end, for a pulse
        // around the normal size. A pulse already running is cancelled first.
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
        scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0.9f, 1f, 1.1f).apply {
            duration = 500L
        }
        scaleXAnimator?.duration = 500L
        scaleXAnimator?.repeatMode = ObjectAnimator.REVERSE
        scaleXAnimator?.repeatCount = ObjectAnimator.INFINITE
        scaleXAnimator?.start()
        scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0.9f, 1f, 1.1f).apply {
            duration = 500L
        }
        scaleYAnimator?.duration = 500L
        scaleYAnimator?.repeatMode = ObjectAnimator.REVERSE
        scaleYAnimator?.repeatCount = ObjectAnimator.INFINITE
        scaleYAnimator?.addListener(NoOpAnimatorListener())
        scaleYAnimator?.start()
    }

    fun resetPulse() {
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
        // Cancelling leaves scaleX and scaleY at whatever value they had mid-pulse, so both are
        // put back to the normal size explicitly.
        scaleX = 1f
        scaleY = 1f
    }


    override fun onDraw(canvas: Canvas) {
        // Starting the animator here, rather than in init, lets drawing resume the dash after stop
        // or after the view is re-attached.
        if (!dashAnimator.isRunning) {
            dashAnimator.start()
        }

        val srcRect = RectF(0F, 0F, width.toFloat(), height.toFloat())

        // Drawing objects are cached instead of created in onDraw
        val shapeCache: ShapeCache = ShapeCache;
        val paint = shapeCache.paint
        canvas.save()

        // Update destRect
        val destRect = shapeCache.destRect
        // This fits the 300 by 300 design bounds into the view with AspectFit. With the 200 by 100
        // example, destRect is (50, 0, 150, 100).
        applyScaleMode(ScaleMode.AspectFit, shapeCache.bounds, srcRect, destRect)

        canvas.translate(destRect.left, destRect.top)
        // After this transform, path coordinates are in the 300-unit design space. In the example,
        // the factor is 100 / 300, about 0.333.
        canvas.scale(destRect.width() / 300, destRect.height() / 300)

        // Path and bounds for the frame highlight
        val highlightRect: RectF = shapeCache.highlightRect
        highlightRect.set(4f, 4f, 296f, 296f)
        val frameHighlightPath = shapeCache.highlightPath
        frameHighlightPath.reset()
        // The outline is a square inset by 4 units on each side, with rounded corners drawn as
        // cubic curves. The inset equals half the 8-unit ring stroke, so strokes centred on the
        // outline stay inside the 300-unit bounds.
        frameHighlightPath.moveTo(4f, 54.65f)
        frameHighlightPath.lineTo(4f, 245.35f)
        frameHighlightPath.lineTo(4f, 259.25f)
        frameHighlightPath.cubicTo(4f, 279.55f, 20.45f, 296f, 40.75f, 296f)
        frameHighlightPath.lineTo(54.65f, 296f)
        frameHighlightPath.lineTo(245.35f, 296f)
        frameHighlightPath.lineTo(259.25f, 296f)
        frameHighlightPath.cubicTo(279.55f, 296f, 296f, 279.55f, 296f, 259.25f)
        frameHighlightPath.lineTo(296f, 245.35f)
        frameHighlightPath.lineTo(296f, 54.65f)
        frameHighlightPath.lineTo(296f, 40.75f)
        frameHighlightPath.cubicTo(296f, 20.45f, 279.55f, 4f, 259.25f, 4f)
        frameHighlightPath.lineTo(245.35f, 4f)
        frameHighlightPath.lineTo(54.65f, 4f)
        frameHighlightPath.lineTo(40.75f, 4f)
        frameHighlightPath.cubicTo(20.45f, 4f, 4f, 20.45f, 4f, 40.75f)
        frameHighlightPath.lineTo(4f, 54.65f)
        frameHighlightPath.close()

        // Draw the frame highlight
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 5F
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeMiter = 10f

        val frameHighlightDash =
            shapeCache.highlightDash.getDashPathEffect(0f, 13f, dashPhase)
        paint.pathEffect = frameHighlightDash

        canvas.save()
        paint.style = Paint.Style.STROKE
        // The stroke uses dotColor while highlighted is set and idleColor otherwise.
        paint.color = if (this.highlighted.get()) dotColor else idleColor
        canvas.drawPath(frameHighlightPath, paint)
        canvas.restore()

        // Path and bounds for the frame ring
        val frameRingRect: RectF = shapeCache.ringRect
        frameRingRect.set(4f, 4f, 296f, 296f)
        val frameRingPath = shapeCache.ringPath
        frameRingPath.reset()
        frameRingPath.moveTo(4f, 54.65f)
        frameRingPath.lineTo(4f, 245.35f)
        frameRingPath.lineTo(4f, 259.25f)
        frameRingPath.cubicTo(4f, 279.55f, 20.45f, 296f, 40.75f, 296f)
        frameRingPath.lineTo(54.65f, 296f)
        frameRingPath.lineTo(245.35f, 296f)
        frameRingPath.lineTo(259.25f, 296f)
        frameRingPath.cubicTo(279.55f, 296f, 296f, 279.55f, 296f, 259.25f)
        frameRingPath.lineTo(296f, 245.35f)
        frameRingPath.lineTo(296f, 54.65f)
        frameRingPath.lineTo(296f, 40.75f)
        frameRingPath.cubicTo(296f, 20.45f, 279.55f, 4f, 259.25f, 4f)
        frameRingPath.lineTo(245.35f, 4f)
        frameRingPath.lineTo(54.65f, 4f)
        frameRingPath.lineTo(40.75f, 4f)
        frameRingPath.cubicTo(20.45f, 4f, 4f, 20.45f, 4f, 40.75f)
        frameRingPath.lineTo(4f, 54.65f)
        frameRingPath.close()

        // Draw the frame ring
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 8f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeMiter = 10f

        val frameRingDash =
            shapeCache.ringDash.getDashPathEffect(86f, 190f, 85.5f)
        paint.pathEffect = frameRingDash

        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = rectColor
        canvas.drawPath(frameRingPath, paint)
        canvas.restore()

        // This pops the save made before the translate and scale, so the fit transform does not
        // leak into other drawing on the canvas.
        canvas.restore()
    }

    /**
     * This object is a single instance shared by all AnimatedFrameView objects. Its paths and
     * rects are rewritten on every draw rather than allocated each time.
     */
    private object ShapeCache {
        // Reused by every onDraw call
        val paint: Paint = Paint()
        val bounds: RectF = RectF(0F, 0F, 300.0f, 300.0f)
        val destRect: RectF = RectF()
        val highlightRect: RectF = RectF()
        val highlightPath: Path = Path()
        val highlightDash: DashPathEffectCache = DashPathEffectCache()
        val ringRect: RectF = RectF()
        val ringPath: Path = Path()
        val ringDash: DashPathEffectCache = DashPathEffectCache()
    }
}
