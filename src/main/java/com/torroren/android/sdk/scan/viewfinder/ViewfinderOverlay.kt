/*
 * Abstract base for the scanner viewfinder overlay: it sizes a square viewfinder inside the camera
 * slit and maps that square into a region of interest normalized to the camera preview. It also
 * plays a result animation over the bracket check view. The companion factory picks a concrete
 * subclass from the scan design. initialize must run first, because it stores the preview and the
 * callback and posts layoutViewfinder, whose size and offsets calculateRegionOfInterest later
 * reads. reset hides the check view, empties both bracket layouts and cancels any running
 * animations.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.animation.Animator
import android.content.Context
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.device.DisplayUtil
import app.log.AppLogger
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig.AvScanDesign
import com.torroren.android.sdk.scan.overlay.ScanBracketAnimator
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.android.sdk.scan.viewfinder2.ChequeScanOverlay
import com.torroren.avcore.dtos.AuthenticationResult
import kotlin.math.abs

abstract class ViewfinderOverlay(
    val context: Context,
    val displayRotation: Int,
    val branding: AvBranding,
    val bracketCheckView: ImageView,
    val cameraSlitLayout: RelativeLayout,
    val bracketLoadingLayout: RelativeLayout,
    val bracketPreviewLayout: RelativeLayout
) {
    var animateResult = false
    var viewfinderSize = 0f
    var viewfinderLeft = 0f
    var viewfinderTop = 0f
    /**
     * Divisor applied to the display side; 1.5 makes the viewfinder two thirds of the side used.
     */
    var viewfinderScale = 1.5f
    private var alphaAnimator: android.animation.ObjectAnimator? = null
    private var scaleXAnimator: android.animation.ObjectAnimator? = null
    private var scaleYAnimator: android.animation.ObjectAnimator? = null
    /**
     * Both lateinit fields are set only by initialize; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraPreview: View
    lateinit var regionOfInterest: (RectF) -> Unit

    companion object ViewfinderFactory {
        fun create(
            context: Context,
            displayRotation: Int,
            usability: AvScanDesign,
            branding: AvBranding,
            animateResult: Boolean,
            ivBracketCheck: ImageView,
            rlCameraSlit: RelativeLayout,
            rlBracketLoading: RelativeLayout,
            rlBracketPreview: RelativeLayout
        ): ViewfinderOverlay {
            // The two generic designs share ScanBracketAnimator and differ only in its boolean
            // argument. As an exhaustive when over the enum, a new AvScanDesign value will not
            // compile until it is mapped here.
            val viewfinderOverlay = when (usability) {
                AvScanDesign.GENERIC_WITH_SCAN_ASSISTANT -> ScanBracketAnimator(context, displayRotation, branding, true, ivBracketCheck, rlCameraSlit, rlBracketLoading, rlBracketPreview)
                AvScanDesign.GENERIC -> ScanBracketAnimator(context, displayRotation, branding, false, ivBracketCheck, rlCameraSlit, rlBracketLoading, rlBracketPreview)
                AvScanDesign.CHEQUE_CARD_BACK -> ChequeScanOverlay(context, displayRotation, branding, ivBracketCheck, rlCameraSlit, rlBracketLoading, rlBracketPreview)
            }

            // Assigned after construction, so subclass constructors still see the default false.
            viewfinderOverlay.animateResult = animateResult

            return viewfinderOverlay
        }
    }

    init {
        // Keeps the result view hidden until showAuthenticationResult reveals it.
        bracketCheckView.visibility = View.INVISIBLE
    }

    fun clearBrackets() {
        bracketLoadingLayout.removeAllViews()
        bracketPreviewLayout.removeAllViews()
    }

    fun requestRegionOfInterest(cameraPreview: View, regionOfInterest: (RectF) -> Unit) {
        cameraPreview.requestLayout()
        // Posting after requestLayout runs the calculation on a later pass of the main thread loop
        // instead of reading the preview's size and position right away.
        cameraPreview.post {
            calculateRegionOfInterest(cameraPreview, this, regionOfInterest)
        }
    }

    // maps the viewfinder square to coordinates normalized to the camera preview size
    private fun calculateRegionOfInterest(cameraPreview: View, overlay: ViewfinderOverlay, regionOfInterest: (RectF) -> Unit) {
        val cpX = cameraPreview.x.toInt()
        val cpY = cameraPreview.y.toInt()
        var cpW = cameraPreview.width
        var cpH = cameraPreview.height

        AppLogger.logTrace(overlay.javaClass, "CameraPreview; x:$cpX y:$cpY width:$cpW height:$cpH")
        AppLogger.logTrace(overlay.javaClass, "Viewfinder; x:${overlay.viewfinderLeft} y:${overlay.viewfinderTop} width:${overlay.viewfinderSize} height:${overlay.viewfinderSize}")

        // For displayRotation 90 or 270 (landscape), the preview's width and height are swapped
        // before normalizing.
        if (overlay.displayRotation == 90 || overlay.displayRotation == 270) {
            cpW = cameraPreview.height
            cpH = cameraPreview.width
        }

        // Worked example for portrait at x 0 and y 0 with a 1080x1920 preview and a 720 square at
        // left 180 and top 600. Here rW is 0.667 and rH is 0.375. xC is 180/1080 + 0.333 = 0.5 and
        // yC is 600/1920 + 0.1875 = 0.5. The rect is therefore (0.167, 0.3125, 0.833, 0.6875).
        val rW = overlay.viewfinderSize / cpW
        val rH = overlay.viewfinderSize / cpH

        // A negative preview x means the preview starts left of the screen edge, so that overhang
        // is added to viewfinderLeft; otherwise the distance between the two positions is used.
        val xOffset = if (cpX < 0) {
            abs(cpX) + overlay.viewfinderLeft
        } else {
            abs(cpX - overlay.viewfinderLeft)
        }
        val xC = (xOffset / cpW) + (rW / 2)
        val yOffset = if (cpY < 0) {
            abs(cpY) + overlay.viewfinderTop
        } else {
            abs(cpY - overlay.viewfinderTop)
        }
        val yC = (yOffset / cpH) + (rH / 2)

        // The rect extends half a normalized side each way from the center, so its values fall
        // outside 0..1 when the square extends past the preview.
        val roi = RectF(xC - (rW / 2), yC - (rH / 2), xC + (rW / 2), yC + (rH / 2))
        regionOfInterest.invoke(roi)

        AppLogger.logTrace(overlay.javaClass, "RoI normalized; xC:${roi.centerX()} yC:${roi.centerY()} width:${roi.width()} height:${roi.height()}")
    }

    // sizes the square viewfinder from the display width and centers it in the camera slit
    private fun layoutViewfinder(overlay: ViewfinderOverlay) {
        val slitSize: Int
        if (overlay.displayRotation == 90 || overlay.displayRotation == 270) {
            // The same rotation rule applies: 90 or 270 uses the landscape width and the slit
            // width. Any other rotation uses the portrait width and the slit height.
            overlay.viewfinderSize = (DisplayUtil.getLongSide(overlay.context) / overlay.viewfinderScale)
            overlay.viewfinderLeft = (DisplayUtil.getLongSide(overlay.context) / 2.0f) - overlay.viewfinderSize / 2
            slitSize = overlay.cameraSlitLayout.width
        } else {
            overlay.viewfinderSize = (DisplayUtil.getShortSide(overlay.context) / overlay.viewfinderScale)
            overlay.viewfinderLeft = (DisplayUtil.getShortSide(overlay.context) / 2.0f) - overlay.viewfinderSize / 2
            slitSize = overlay.cameraSlitLayout.height
        }

        // slitSize / 2 is integer division, so a slit of 1201 gives 600; with a 720 square this
        // yields a top of 240.
        overlay.viewfinderTop = (slitSize / 2) - (overlay.viewfinderSize / 2)
    }

    open fun initialize(cameraPreview: View, regionOfInterest: (RectF) -> Unit) {
        this.cameraPreview = cameraPreview
        this.regionOfInterest = regionOfInterest

        // Posted for the same reason as in requestRegionOfInterest: the slit's width and height
        // are read on a later pass.
        cameraSlitLayout.requestLayout()
        cameraSlitLayout.post {
            layoutViewfinder(this)
        }
    }

    abstract fun startScanning()

    abstract fun onSessionEvent(rating: AvScanSession.DistanceRating?)

    abstract fun onMessage(message: String)

    open fun showAuthenticationResult(authenticationResult: AuthenticationResult, animationEndCallback: () -> Unit) {
        // When animateResult is false, the callback fires at once and the check view stays hidden.
        if (!animateResult) {
            animationEndCallback()
            return
        }

        bracketCheckView.visibility = View.VISIBLE

        // Every result other than AUTHENTIC and COUNTERFEIT falls back to the blue cross.
        val drawableId = when (authenticationResult) {
            AuthenticationResult.AUTHENTIC -> branding.bracketCheck(context)
            AuthenticationResult.COUNTERFEIT -> branding.bracketCrossRed(context)
            else -> branding.bracketCrossBlue(context)
        }
        bracketCheckView.setBackgroundResource(drawableId)
        bracketCheckView.requestLayout()

        bracketCheckView.alpha = 1f
        // All three animators last 1400 ms and start together, so only scaleY carries the end
        // listener. The scale grows from 0 to 1.2, dips to 0.7 and then swells to 4 while alpha
        // fades to 0.
        alphaAnimator = android.animation.ObjectAnimator.ofFloat(bracketCheckView, "alpha", 1f, 0.8f, 0.7f, 0.0f)
        alphaAnimator?.duration = 1400
        alphaAnimator?.start()

        scaleXAnimator = android.animation.ObjectAnimator.ofFloat(bracketCheckView, "scaleX",0f, 1.2f, 1.2f, 0.7f, 2f, 4f)
        scaleXAnimator?.duration = 1400
        scaleXAnimator?.start()

        scaleYAnimator = android.animation.ObjectAnimator.ofFloat(bracketCheckView, "scaleY",0f, 1.2f, 1.2f, 0.7f, 2f, 4f)
        scaleYAnimator?.duration = 1400
        scaleYAnimator?.addListener(AnimationEndListener(animationEndCallback))
        scaleYAnimator?.start()
    }

    open fun reset() {
        bracketCheckView.visibility = View.INVISIBLE
        bracketLoadingLayout.removeAllViews()
        bracketPreviewLayout.removeAllViews()

        // Animator.cancel also delivers onAnimationEnd, so a cancelled result animation still
        // invokes its callback.
        alphaAnimator?.cancel()
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
    }

    /**
     * Forwards only the end event; the repeat, cancel and start callbacks do nothing.
     */
    class AnimationEndListener(private val callback: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            callback.invoke()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }
}
