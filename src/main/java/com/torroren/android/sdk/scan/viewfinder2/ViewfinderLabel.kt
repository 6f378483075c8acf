package com.torroren.android.sdk.scan.viewfinder2

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.torroren.android.sdk.R

/**
 * Image drawable view that represents cheque labels in the viewfinder.
 */
internal class ViewfinderLabel(
    private val ctx: Context,
    private val xPos: Float,
    private val yPos: Float,
    private val sideLength: Float,
) : AppCompatImageView(ctx) {

    init {
        setImageResource(R.drawable.viewfinder_label_template)
    }

    /**
     * Once this is non-null, onDraw paints it in white over the template; null draws only the
     * image.
     */
    var slid: String? = null

    private var rotationXAnimator: ObjectAnimator? = null
    private var rotationYAnimator: ObjectAnimator? = null

    /**
     * This is null-safe before startAnimations has run.
     */
    fun cancelAnimations() {
        rotationXAnimator?.cancel()
        rotationYAnimator?.cancel()
    }

    /**
     * Lays out this view to fit the animation and sets the correct offsets for the animation to work.
     */
    fun layoutLabel() {
        val width = this.width
        val height = this.height
        val ratio = height.toFloat() / width
        // The label is 1.5 × sideLength wide. For example, sideLength 300 gives width 450, an x
        // offset of 4.5 and a y offset of 450 × 0.23 = 103.5.
        val newWidth = 1.5f * sideLength
        val newHeight = newWidth * ratio
        layoutParams.width = newWidth.toInt()
        layoutParams.height = newHeight.toInt()
        // Offsets for cheque display
        val offsetWidth = newWidth * 0.01f * 1f
        val offsetHeight = newWidth * 0.23f
        val offsetX = xPos + offsetWidth
        x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -offsetX else offsetX
        y = yPos - offsetHeight
        requestLayout()
        visibility = VISIBLE
    }

    /**
     * Starts the rotation animations.
     */
    fun startAnimations() {
        requestLayout()
        visibility = VISIBLE
        // Rotation X
        rotationXAnimator = ObjectAnimator.ofFloat(this, "rotationX", 0f, 0f, -13.500001f, 0f, 0f, 13.500001f, 0f, 0f)
        rotationXAnimator?.duration = 4_000L
        rotationXAnimator?.interpolator = LinearInterpolator()
        rotationXAnimator?.repeatMode = ObjectAnimator.RESTART
        rotationXAnimator?.repeatCount = ObjectAnimator.INFINITE
        // Rotation Y
        rotationYAnimator = ObjectAnimator.ofFloat(this, "rotationY", 0f, 0f, -4.5f, 0f, 0f, 4.5f, 0f, 0f)
        rotationYAnimator?.duration = 4_000L
        rotationYAnimator?.interpolator = LinearInterpolator()
        rotationYAnimator?.repeatMode = ObjectAnimator.RESTART
        rotationYAnimator?.repeatCount = ObjectAnimator.INFINITE
        // Start the rotation animations
        rotationXAnimator?.start()
        rotationYAnimator?.start()
    }

    /**
     * Draws the SLID text on top of the image view once it has been set.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        slid?.let { text ->
            val paint = Paint()
            paint.color = Color.WHITE
            // The text size is a ninth of sideLength, so 300 gives about 33.3 px. The baseline
            // sits at width/1.85, height/1.3 within the view.
            paint.textSize = sideLength / 9f
            canvas?.drawText(text, width / 1.85f, height / 1.3f, paint)
            invalidate()
        }
    }
}
