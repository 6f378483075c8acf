/*
 * Draws the scan viewfinder overlay. startScanning builds a cutout, an animated bracket and an
 * icon over the preview and scales the bracket in, after which the region of interest is requested
 * and the bracket pulses. Session events highlight the bracket and fade in the cutout, and a 900
 * ms timer restarted on each event undoes both. With the scan assistant enabled, initialize
 * prepares an oval motion of the camera preview that re-requests the region of interest on every
 * frame, and each message restarts it. reset cancels the motion and both scale animators and stops
 * the bracket.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.os.CountDownTimer
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import app.device.DisplayUtil
import app.log.AppLogger
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.android.sdk.scan.viewfinder.ViewfinderOverlay
import com.torroren.avcore.dtos.AuthenticationResult

class ScanBracketAnimator(
    context: Context,
    displayRotation: Int,
    branding: AvBranding,
    private val scanAssistantEnabled: Boolean,
    ivBracketCheck: ImageView,
    rlCameraSlit: RelativeLayout,
    rlBracketLoading: RelativeLayout,
    rlBracketPreview: RelativeLayout
) : ViewfinderOverlay(
    context,
    displayRotation,
    branding,
    ivBracketCheck,
    rlCameraSlit,
    rlBracketLoading,
    rlBracketPreview
) {

    // Scan Assistant
    private var assistantView: CutoutOverlayView? = null
    /**
     * Created in startScanning and null until then, so every use goes through a safe call.
     */
    private var bracketView: AnimatedFrameView? = null
    private var iconView: IconView? = null
    /**
     * Kept as fields so reset can cancel them.
     */
    private var bracketScaleXAnimator: ObjectAnimator? = null
    private var bracketScaleYAnimator: ObjectAnimator? = null
    private var roiAnimator: ObjectAnimator? = null
    /**
     * Built on the first session event and only restarted after that.
     */
    private var countdownTimer: CountDownTimer? = null

    init {
        this.viewfinderScale = 1.8f
    }

    // Moves the camera preview along an oval path, updating the region of interest on every frame.
    private fun animateRegionOfInterest(
        cameraPreview: View,
        regionOfInterest: (rect: RectF) -> Unit
    ) {
        val startX = cameraPreview.x
        val startY = cameraPreview.y
        // Oval width comes from how far the preview's height exceeds the display height, over 3.5:
        // a 2400 px preview on a 1600 px display gives 800 / 3.5 ≈ 228.6 px. A preview no larger
        // than the display gives zero or less.
        val diameterX = (cameraPreview.height - DisplayUtil.getDisplayHeight(context)) / 3.5f
        val diameterY = (cameraPreview.width - DisplayUtil.getDisplayWidth(context)) / 3.5f

        val path = Path()
        // The oval's bounding box is anchored at the preview's position at the time of this call.
        path.addOval(startX, startY, startX + diameterX, startY + diameterY, Path.Direction.CCW)

        // Drives x and y together from the path's points; the animator is only built here and is
        // started by onMessage.
        roiAnimator = ObjectAnimator.ofFloat(cameraPreview, "x", "y", path)
        // One lap takes 20 s at constant speed and loops until cancelled.
        roiAnimator?.duration = 20000L
        roiAnimator?.repeatMode = ValueAnimator.RESTART
        roiAnimator?.repeatCount = ValueAnimator.INFINITE
        roiAnimator?.interpolator = LinearInterpolator()
        roiAnimator?.addUpdateListener {
            requestRegionOfInterest(cameraPreview, regionOfInterest)
        }
        // Shifts the preview by the full oval width and half its height until the animator starts;
        // with diameters 228.6 and 171.4 it moves 228.6 px right and 85.7 px down.
        cameraPreview.x += diameterX
        cameraPreview.y += diameterY / 2
        AppLogger.log(
            this.javaClass, "RoI; x:${cameraPreview.x} y:${cameraPreview.y} " +
                    "width:${cameraPreview.width} height:${cameraPreview.height}"
        )
    }

    override fun onSessionEvent(distanceRating: AvScanSession.DistanceRating?) {
        // Later events restart the same timer, so highlight and cutout stay on until 900 ms pass
        // with no new event; ticks do nothing.
        if (countdownTimer == null) {
            bracketView?.setHighlighted(true)
            assistantView?.fadeIn()
            countdownTimer =
                object : CountDownTimer(900L, 100L) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        bracketView?.setHighlighted(false)
                        assistantView?.fadeOut()
                    }
                }
            countdownTimer?.start()
        } else {
            bracketView?.setHighlighted(true)
            assistantView?.fadeIn()
            countdownTimer?.cancel()
            countdownTimer?.start()
        }
    }

    override fun showAuthenticationResult(
        authenticationResult: AuthenticationResult,
        animationEndCallback: () -> Unit
    ) {
        super.showAuthenticationResult(authenticationResult, animationEndCallback)

        bracketView?.let {
            // Sizes the check icon as a square of the bracket's width at the bracket's position,
            // after the superclass call.
            bracketCheckView.layoutParams.width = it.width
            bracketCheckView.layoutParams.height = it.width
            bracketCheckView.x = it.x
            bracketCheckView.y = it.y
        }
    }

    override fun onMessage(slid: String) {
        bracketView?.resetPulse()
        if (scanAssistantEnabled) {
            // Cancel then start sends the preview back to the beginning of the oval on each
            // message.
            roiAnimator?.cancel()
            roiAnimator?.start()
        }
    }

    override fun initialize(cameraPreview: View, regionOfInterest: (rect: RectF) -> Unit) {
        super.initialize(cameraPreview, regionOfInterest)

        if (scanAssistantEnabled) {
            // Requesting layout and posting the setup defers it until after layout, so the size it
            // reads comes from that pass.
            cameraPreview.requestLayout()
            cameraPreview.post {
                animateRegionOfInterest(cameraPreview, regionOfInterest)
            }
        }
    }

    override fun startScanning() {
        // New views on each call; the old ones leave when the preview layout is cleared below.
        assistantView = CutoutOverlayView(
            context,
            viewfinderLeft,
            viewfinderTop,
            viewfinderSize
        ).apply { invalidate() }

        bracketView = AnimatedFrameView(
            context,
            Color.parseColor("#FFFFFF"),
            branding.colorPrimary(context),
            viewfinderLeft,
            viewfinderTop,
            viewfinderSize
        ).apply { invalidate() }

        iconView = IconView(
            context,
            Color.parseColor("#FFFFFF"),
            viewfinderLeft,
            viewfinderTop,
            viewfinderSize
        ).apply { invalidate() }

        // View changes are posted to the views' queues, while alpha and visibility below are set
        // at once, before the views are attached.
        bracketLoadingLayout.post { bracketLoadingLayout.removeAllViews() }

        bracketPreviewLayout.post {
            bracketPreviewLayout.removeAllViews()
            bracketPreviewLayout.addView(assistantView)
            bracketPreviewLayout.addView(bracketView)
            bracketPreviewLayout.addView(iconView)
        }

        // Starts fully transparent; onSessionEvent fades it in.
        assistantView?.alpha = 0f
        assistantView?.visibility = View.VISIBLE

        bracketView?.visibility = View.VISIBLE
        iconView?.visibility = View.VISIBLE

        bracketLoadingLayout.invalidate()
        bracketPreviewLayout.invalidate()

        // Grows from 10% to 120% and settles at 100% over 500 ms, an overshoot pop; Y does the
        // same.
        bracketScaleXAnimator = ObjectAnimator.ofFloat(
            bracketView,
            "scaleX",
            0.1f,
            1.2f,
            1.0f
        ).apply { duration = 500L }
        bracketScaleXAnimator?.start()

        bracketScaleYAnimator = ObjectAnimator.ofFloat(
            bracketView,
            "scaleY",
            0.1f,
            1.2f,
            1.0f
        ).apply {
            duration = 500L
        }
        // Only the Y animator has the listener; both start together with equal duration, so its
        // end marks when the bracket has settled.
        bracketScaleYAnimator?.addListener(object : Animator.AnimatorListener {
            // A fresh listener per startScanning, so a cancel affects only that run.
            private var cancelled = false

            override fun onAnimationRepeat(animation: Animator) {}

            // Android also calls this after cancel(); when reset() cancels the animation, nothing
            // is started or requested.
            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                requestRegionOfInterest(cameraPreview, regionOfInterest)

                bracketView?.startPulse()
                bracketView?.invalidate()
                iconView?.invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationStart(animation: Animator) {}

        })
        bracketScaleYAnimator?.start()
    }

    override fun reset() {
        super.reset()
        // Cancelling the scale animators sets the listener's flag, so no region request or pulse
        // follows the reset.
        roiAnimator?.cancel()
        bracketView?.stop()
        bracketScaleXAnimator?.cancel()
        bracketScaleYAnimator?.cancel()
    }

}
