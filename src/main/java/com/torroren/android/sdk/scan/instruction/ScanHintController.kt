/*
 * Runs a hint banner for a scan screen. The init block gives rootLayout a rounded background, and
 * the fade methods animate the banner's alpha between 0 and 1 as scan steps and distance ratings
 * arrive. setScanState and showDistanceFeedback share currentState, so the first distance rating
 * received during FindingLabel moves the state to AuthenticationStarted. Each fade starts from the
 * alpha the previous animator last produced, so switching direction partway through does not make
 * the banner jump.
 */
package com.torroren.android.sdk.scan.instruction

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.DisplayUtil
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.ScanStep
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.avas.dtos.LabelData

/**
 * Hint-only feedback: a rounded label background that fades in and out based on distance.
 *
 * @suppress
 */
class ScanHintController(
    private val context: Context,
    scanConfig: AvScanConfig,
    private val branding: AvBranding,
    private val rootLayout: RelativeLayout?,
    private val hintText: TextView?,
) {

    private var alphaAnimator: ObjectAnimator? = null
    private var currentState = ScanStep.FindingLabel

    init {
        // The corner radius is one twentieth of the display's short side, so a short side of 1080
        // gives 54. All eight entries of radii (an x and y radius for each of the four corners)
        // use it.
        val radius = DisplayUtil.getShortSide(context) / 20
        val radii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        // Passing null for the inset and inner radii makes a filled rounded rectangle rather than
        // a ring.
        val background = ShapeDrawable(RoundRectShape(radii, null, null)).apply {
            paint.color = branding.backgroundScanInstruction(context)
        }
        rootLayout?.background = background
    }

    private fun fadeIn() {
        // The old animator is cancelled before its animatedValue is read. A fade-in that starts
        // halfway through a fade-out therefore continues from the current alpha. With no earlier
        // animator, it starts from fully hidden.
        alphaAnimator?.cancel()
        val currentAlpha = (alphaAnimator?.animatedValue ?: 0f) as Float
        alphaAnimator = ObjectAnimator.ofFloat(rootLayout, "alpha", currentAlpha, 1f).apply {
            duration = 300
            start()
        }
    }

    private fun fadeOut() {
        alphaAnimator?.cancel()
        // This mirrors fadeIn, but with no earlier animator it starts from fully visible.
        val currentAlpha = (alphaAnimator?.animatedValue ?: 1f) as Float
        alphaAnimator = ObjectAnimator.ofFloat(rootLayout, "alpha", currentAlpha, 0f).apply {
            duration = 300
            start()
        }
    }

    fun setScanState(scanState: ScanStep) {
        // The state is stored before branching so that the FindingLabel check in
        // showDistanceFeedback sees the update.
        currentState = scanState
        when (scanState) {
            ScanStep.FindingLabel -> {
                // setConnecting(false) only fades the banner in here. The fixed text set on the
                // next line is what the user sees.
                setConnecting(false)
                hintText?.text = "ALIGN SHIELD"
            }
            ScanStep.AuthenticationStarted -> {
                setConnecting(false)
                hintText?.text = "ALIGN SHIELD"
            }
            ScanStep.AuthenticationCompleted -> {
                // On completion the done text is set while the banner fades out.
                fadeOut()
                hintText?.text = context.resources.getText(R.string.ScanInstructionDone)
            }
            else -> { /* no-op */ }
        }
    }

    fun showDistanceFeedback(rating: AvScanSession.DistanceRating?) {
        // The first rating during FindingLabel promotes the state. That fades the banner in and
        // sets the align text, which the rating-specific text below may then replace.
        if (currentState == ScanStep.FindingLabel) {
            setScanState(ScanStep.AuthenticationStarted)
        }
        when (rating) {
            AvScanSession.DistanceRating.TOO_FAR -> {
                fadeIn()
                hintText?.text = context.resources.getText(R.string.ScanInstructionLabelTooFarAway)
            }
            AvScanSession.DistanceRating.TOO_CLOSE -> {
                fadeIn()
                hintText?.text = context.resources.getText(R.string.ScanInstructionLabelTooClose)
            }
            else -> {
                // EXPECTED, null or any other rating hides the banner and leaves the last text in
                // place.
                fadeOut()
            }
        }
    }

    fun onLabelData(data: LabelData?) {}

    fun setConnecting(connecting: Boolean) {
        // The banner always fades in. The text changes only when connecting is true.
        fadeIn()
        if (connecting) {
            hintText?.setText(R.string.ScanInstructionConnect)
        }
    }

    fun resetHint() {
        hintText?.setTextColor(branding.scanTextIntro1())
        // This restores the intro text colour and the connect message before the banner is shown
        // again.
        hintText?.setText(R.string.ScanInstructionConnect)
        fadeIn()
    }
}
