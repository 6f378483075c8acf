package com.torroren.android.sdk.scan.viewfinder2

import android.animation.ObjectAnimator
import android.content.Context
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.torroren.android.sdk.R

/**
 * Image drawable view that represents cheque cards in the viewfinder.
 */
internal class ViewfinderChequeCard(
    private val ctx: Context,
    private val xPos: Float,
    private val yPos: Float,
    private val sideLength: Float,
) : AppCompatImageView(ctx) {

    init {
        setImageResource(R.drawable.viewfinder_cheque_card)
    }

    private var rotationXAnimator: ObjectAnimator? = null
    private var rotationYAnimator: ObjectAnimator? = null

    /**
     * This can be called before startAnimations, because null animators are skipped.
     */
    fun cancelAnimations() {
        rotationXAnimator?.cancel()
        rotationYAnimator?.cancel()
    }

    /**
     * Lays out this view to fit the animation and sets the correct offsets for the animation to work.
     */
    fun layoutCard() {
        val width = this.width
        val height = this.height
        val ratio = height.toFloat() / width
        val newWidth = sideLength
        val newHeight = this.sideLength * ratio
        layoutParams.width = newWidth.toInt()
        layoutParams.height = newHeight.toInt()
        // Offsets for scaling, number is the ratio / the percentage of the scaled-size
        val offsetWidth = newWidth * 0.1f * 2.7f
        val offsetHeight = newWidth * 0.05f * 2.7f
        val offsetX = xPos + offsetWidth
        // With the right-to-left resource x is negated, otherwise the offset stays positive.
        x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -offsetX else offsetX
        y = yPos - offsetHeight
        scaleX = 2.7f
        scaleY = 2.7f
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
        rotationXAnimator = ObjectAnimator.ofFloat(this, "rotationX", 0f, 0f, -6.7500005f, 0f, 0f, 6.7500005f, 0f, 0f)
        rotationXAnimator?.duration = 4_000L
        rotationXAnimator?.interpolator = LinearInterpolator()
        // The infinite restart keeps it running until cancelAnimations is called.
        rotationXAnimator?.repeatMode = ObjectAnimator.RESTART
        rotationXAnimator?.repeatCount = ObjectAnimator.INFINITE
        // Rotation Y
        rotationYAnimator = ObjectAnimator.ofFloat(this, "rotationY", 0f, 0f, -2.25f, 0f, 0f, 2.25f, 0f, 0f)
        rotationYAnimator?.duration = 4_000L
        rotationYAnimator?.interpolator = LinearInterpolator()
        rotationYAnimator?.repeatMode = ObjectAnimator.RESTART
        rotationYAnimator?.repeatCount = ObjectAnimator.INFINITE
        // Start the rotation animations
        rotationXAnimator?.start()
        rotationYAnimator?.start()
    }
}
