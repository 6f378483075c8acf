/*
 * Draws a single closed shape as a thin dashed outline in one colour, fitted into a view that is
 * sized and placed like AnimatedFrameView. onDraw fits 1000 by 1000 design bounds into the view
 * with AspectFit. It then shifts and scales the canvas so that the path, written in its own
 * coordinates, lands inside the view. The paint, rects and path come from one IconCache shared by
 * all instances, and they are reset on each draw.
 */
package com.torroren.android.sdk.scan.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import app.device.DisplayUtil
import com.torroren.android.sdk.R
import com.torroren.android.sdk.scan.viewfinder.ScaleMode
import com.torroren.android.sdk.scan.viewfinder.DashPathEffectCache
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class IconView(
    private val ctx: Context,
    private val color: Int,
    private val xPos: Float,
    private val yPos: Float,
    private val size: Float,
    private val aspectRatio: Float = 1f
) : View(ctx) {

    init {
        // The view is size wide and size * aspectRatio tall. It is centred vertically inside a
        // size-square, and the x offset is negated when is_right_to_left is set.
        this.layoutParams = ViewGroup.LayoutParams(size.toInt(), (size * aspectRatio).toInt())
        this.x =
            if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -xPos else xPos
        this.y = yPos + size * (1 - aspectRatio) / 2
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
        // equal. Stretch copies the target. Otherwise the scaled source is centred on the target;
        // modes not listed use a factor of 0.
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
        outRect.set(
            targetRect.centerX() - absScaledWidth / 2,
            targetRect.centerY() - absScaledHeight / 2,
            targetRect.centerX() + absScaledWidth / 2,
            targetRect.centerY() + absScaledHeight / 2
        )
    }

    override fun onDraw(canvas: Canvas) {
        val srcRect = RectF(0F, 0F, width.toFloat(), height.toFloat())

        // Drawing objects are cached instead of created in onDraw
        val iconCache: IconCache = IconCache;
        val paint = iconCache.paint
        canvas.save()

        // Update destRect
        val destRect = iconCache.destRect
        applyScaleMode(ScaleMode.AspectFit, iconCache.bounds, srcRect, destRect)

        // With destRect at (0, 0, 100, 100), the shift is (-89.29, -45.45) and the scale is 1.25.
        // The path's x range of 97.5 to 126.5 then maps to about 32.6 to 68.8, and its y range of
        // 60.5 to 95.5 maps to about 30.2 to 73.9, which is inside the view.
        canvas.translate(destRect.left - destRect.width() / 1.12f, destRect.top - destRect.height() / 2.2f)
        canvas.scale((destRect.width() / 80f), (destRect.height() / 80f))

        // Path and bounds for the icon
        val iconRect: RectF = iconCache.iconRect
        iconRect.set(97.5f, 60.5f, 126.5f, 95.5f)
        val iconPath = iconCache.iconPath
        iconPath.reset()
        // The outline is one closed run of cubic curves. It spans the same box set in iconRect.
        iconPath.moveTo(126.49f, 66.92f)
        iconPath.cubicTo(126.5f, 67.22f, 126.5f, 67.51f, 126.5f, 67.81f)
        iconPath.cubicTo(126.5f, 79.37f, 120.74f, 89.55f, 112.0f, 95.5f)
        iconPath.cubicTo(103.26f, 89.56f, 97.5f, 79.37f, 97.5f, 67.81f)
        iconPath.cubicTo(97.5f, 67.51f, 97.5f, 67.2f, 97.51f, 66.9f)
        iconPath.cubicTo(103.03f, 66.54f, 108.02f, 64.17f, 111.79f, 60.5f)
        iconPath.cubicTo(115.66f, 64.26f, 120.8f, 66.66f, 126.49f, 66.92f)
        iconPath.close()

        // Draw the icon
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        // The stroke width comes from DisplayUtil.getShortSide divided by 2000. The canvas scale
        // applied above then scales it again.
        paint.strokeWidth = DisplayUtil.getShortSide(ctx)/2000f
        paint.strokeMiter = 20f

        val iconDashLength = 2f
        // The dash and gap are both 2 units, with no offset and no animation.
        val iconRingDash =
            iconCache.iconDash.getDashPathEffect(iconDashLength, iconDashLength, 0f)
        paint.pathEffect = iconRingDash

        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = color
        canvas.drawPath(iconPath, paint)
        canvas.restore()

        canvas.restore()
    }

    private object IconCache {
        // Reused by every onDraw call
        val paint: Paint = Paint()
        val bounds: RectF = RectF(0F, 0F, 1000.0f, 1000.0f)
        val destRect: RectF = RectF()
        val iconRect: RectF = RectF()
        val iconPath: Path = Path()
        val iconDash: DashPathEffectCache = DashPathEffectCache()
    }

}
