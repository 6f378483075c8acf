package com.torroren.android.sdk.scan.viewfinder2

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.device.DisplayUtil
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.android.sdk.scan.viewfinder.ViewfinderOverlay
import com.torroren.avcore.dtos.AuthenticationResult

internal class ChequeScanOverlay(
    context: Context,
    displayRotation: Int,
    branding: AvBranding,
    ivBracketCheck: ImageView,
    rlCameraSlit: RelativeLayout,
    rlBracketLoading: RelativeLayout,
    rlBracketPreview: RelativeLayout,
) : ViewfinderOverlay(
    context,
    displayRotation,
    branding,
    ivBracketCheck,
    rlCameraSlit,
    rlBracketLoading,
    rlBracketPreview,
) {

    private var cardView: ViewfinderChequeCard? = null
    private var corners: ViewfinderCorners? = null
    private var labelView: ViewfinderLabel? = null

    private var timeoutTimer: CountDownTimer? = null

    init {
        // The check image stays hidden until a result is shown.
        ivBracketCheck.visibility = View.INVISIBLE // hide check view
    }

    private fun startChildAnimations() {
        cardView?.startAnimations()
        labelView?.startAnimations()
    }

    override fun onSessionEvent(event: AvScanSession.DistanceRating?) {
        // Only the first distance event after startScanning or reset arms timeoutTimer; later
        // events do nothing. Card and label start moving 3 s later; the ticks are ignored.
        if (timeoutTimer == null) {
            corners?.visibility = View.INVISIBLE
            timeoutTimer = object : CountDownTimer(3_000L, 1_000L) {
                override fun onTick(millisUntilFinished: Long) = Unit
                override fun onFinish() {
                    startChildAnimations()
                }
            }.start()
        }
    }

    override fun showAuthenticationResult(authenticationResult: AuthenticationResult, animationEndCallback: () -> Unit) {
        super.showAuthenticationResult(authenticationResult, animationEndCallback)
        corners?.visibility = View.INVISIBLE
        cardView?.visibility = View.INVISIBLE
        labelView?.visibility = View.INVISIBLE
        corners?.invalidate()
        cardView?.invalidate()
        labelView?.invalidate()
        corners?.let { cornersView ->
            bracketCheckView.layoutParams.width = cornersView.width
            bracketCheckView.layoutParams.height = cornersView.width
            bracketCheckView.x = cornersView.x
            bracketCheckView.y = cornersView.y
        }
        bracketCheckView.requestLayout()
        bracketCheckView.alpha = 1f
    }

    override fun onMessage(slid: String) {
        // Once a SLID arrives, the label is tinted with the same yellow as the corners.
        labelView?.setColorFilter(Color.parseColor("#fece0f"))
        labelView?.slid = slid
        labelView?.invalidate()
    }

    override fun initialize(
        cameraPreview: View,
        regionOfInterest: (RectF) -> Unit,
    ) {
        super.initialize(cameraPreview, regionOfInterest)
    }

    override fun startScanning() {
        // For rotations 90 and 270 (landscape) the screen height is used as the reference
        // dimension. The viewfinder is two thirds of it and horizontally centred. For example,
        // 1080 px gives size 720 and left 180, and top is half the slit layout minus 360.
        if (displayRotation == 90 || displayRotation == 270) {
            viewfinderSize = DisplayUtil.getDisplayHeight(context) / 1.5f
            viewfinderLeft = DisplayUtil.getDisplayHeight(context) / 2f - viewfinderSize / 2f
            viewfinderTop = cameraSlitLayout.width / 2 - viewfinderSize / 2f
        } else {
            viewfinderSize = DisplayUtil.getDisplayWidth(context) / 1.5f
            viewfinderLeft = DisplayUtil.getDisplayWidth(context) / 2f - viewfinderSize / 2f
            viewfinderTop = cameraSlitLayout.height / 2 - viewfinderSize / 2f
        }
        corners = ViewfinderCorners(context, Color.parseColor("#fece0f"), viewfinderLeft, viewfinderTop, viewfinderSize, 0.7f)
        cardView = ViewfinderChequeCard(context, viewfinderLeft, viewfinderTop, viewfinderSize)
        labelView = ViewfinderLabel(context, viewfinderLeft, viewfinderTop, viewfinderSize)
        labelView?.setColorFilter(Color.WHITE)
        // Add to layouts
        bracketLoadingLayout.post { bracketLoadingLayout.removeAllViews() }
        bracketPreviewLayout.post {
            bracketPreviewLayout.removeAllViews()
            bracketPreviewLayout.addView(corners)
            bracketPreviewLayout.addView(cardView)
            bracketPreviewLayout.addView(labelView)
        }
        // Hide all views for animation
        bracketCheckView.visibility = View.INVISIBLE
        corners?.visibility = View.INVISIBLE
        cardView?.visibility = View.INVISIBLE
        labelView?.visibility = View.INVISIBLE
        bracketLoadingLayout.invalidate()
        bracketPreviewLayout.invalidate()
        // Post layout usage is important here, post runs after layout has been done
        cardView?.post { cardView?.layoutCard() }
        labelView?.post { labelView?.layoutLabel() }
        corners?.post { corners?.animateIn { requestRegionOfInterest(cameraPreview, regionOfInterest) } }
        // This second scale pair runs on the corners alongside the pair started in animateIn. Both
        // end by requesting the region of interest, unless they are cancelled.
        cornersScaleXAnimator = ObjectAnimator.ofFloat(corners, "scaleX", 0.1f, 1.2f, 1f)
        cornersScaleXAnimator?.duration = 500L
        cornersScaleXAnimator?.start()
        cornersScaleYAnimator = ObjectAnimator.ofFloat(corners, "scaleY", 0.1f, 1.2f, 1f)
        cornersScaleYAnimator?.duration = 500L
        // A cancelled zoom (reset) requests nothing.
        cornersScaleYAnimator?.addListener(
            ViewfinderCorners.AnimationEndListener {
                // Request the region of interest after the zoom animation
                requestRegionOfInterest(cameraPreview, regionOfInterest)
                // Invalidate all views once corner animation is finished
                corners?.invalidate()
                cardView?.invalidate()
                labelView?.invalidate()
            },
        )
        cornersScaleYAnimator?.start()
    }

    /**
     * Views stay attached and are only hidden; startScanning replaces them. The timeout timer is
     * cancelled and cleared, so the next distance event arms it again.
     */
    override fun reset() {
        super.reset()
        timeoutTimer?.cancel()
        timeoutTimer = null
        cornersScaleXAnimator?.cancel()
        cornersScaleYAnimator?.cancel()
        cardView?.visibility = View.INVISIBLE
        labelView?.visibility = View.INVISIBLE
        corners?.visibility = View.INVISIBLE
        corners?.cancelAnimations()
        cardView?.cancelAnimations()
        labelView?.cancelAnimations()
    }

    private var cornersScaleXAnimator: ObjectAnimator? = null

    private var cornersScaleYAnimator: ObjectAnimator? = null
}
