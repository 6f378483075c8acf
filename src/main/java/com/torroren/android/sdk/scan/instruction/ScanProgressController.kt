/*
 * Drives a progress panel made of a primary message, a determinate progressBar, and a
 * networkProgressBar spinner that appears with connectingText while connecting. setScanState
 * records currentState and shows the message for that step. showDistanceFeedback updates the
 * message for each rating and then calls advanceProgress, which reads currentState and the stored
 * progress to choose the next target. animateProgressTo is the only place progress is written, and
 * it animates the bar to that value. stopAnimation cancels the current animation.
 */
package com.torroren.android.sdk.scan.instruction

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.DisplayUtil
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.ScanStep
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.avas.dtos.LabelData

/**
 * Progress-bar-style feedback: the bar fills while authenticating and reaches 100% on completion.
 *
 * @suppress
 */
class ScanProgressController(
    private val context: Context,
    scanConfig: AvScanConfig,
    private val branding: AvBranding,
    private val rootLayout: RelativeLayout?,
    private val connectingText: TextView?,
    private val progressBar: ProgressBar?,
    private val networkProgressBar: ProgressBar?,
    private val primaryText: TextView?,
) {

    private var progressAnimator: ObjectAnimator? = null
    private var currentState = ScanStep.FindingLabel
    private var progress = 0

    init {
        rootLayout?.setBackgroundColor(branding.backgroundScanInstruction(context))
        connectingText?.setTextColor(branding.scanTextIntro1())
        val progressDrawable = DoubleBounce()
        networkProgressBar?.indeterminateDrawable = progressDrawable
        networkProgressBar?.layoutParams?.apply {
            // The spinner is square, with each side a quarter of the display's short side. For
            // example, a short side of 1080 gives 270 by 270.
            height = (DisplayUtil.getShortSide(context) / 4.toFloat()).toInt()
            width = (DisplayUtil.getShortSide(context) / 4.toFloat()).toInt()
        }
        networkProgressBar?.invalidate()
        BackgroundFactory.setProgressBarColor(progressBar, Color.WHITE, 0)
    }

    private fun animateProgressTo(target: Int) {
        // progress holds the target as soon as the animation starts, not when it ends.
        // advanceProgress therefore steps from the target even while the bar is still moving.
        progress = target
        progressAnimator?.let { if (it.isRunning) it.cancel() }
        // With only one value given, the animation runs from the bar's current progress to the
        // target over 500 ms and slows down as it finishes.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", target).apply {
            duration = 500
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    // While authenticating, the bar jumps to 20 and then creeps forward in small steps up to 83.
    private fun advanceProgress() {
        // Traced during AuthenticationStarted: 0 goes to 20, and each later call adds 3 (23, 26
        // and so on up to 80, then 83). Because 83 lies outside 20..80, later calls return without
        // changing the bar. Each call during AuthenticationCompleted re-animates to 100. Any other
        // step leaves the bar alone.
        val newProgress = when (currentState) {
            ScanStep.AuthenticationStarted -> {
                if (progress == 0) {
                    animateProgressTo(20)
                    return
                }
                if (progress in 20..80) progress + 3 else return
            }
            ScanStep.AuthenticationCompleted -> 100
            else -> return
        }
        animateProgressTo(newProgress)
    }

    fun showConnecting() {
        primaryText?.visibility = View.INVISIBLE
        networkProgressBar?.visibility = View.VISIBLE
        connectingText?.apply {
            setText(R.string.ScanInstructionConnect)
            visibility = View.VISIBLE
        }
        // Resetting the stored progress to 0 makes the next AuthenticationStarted rating jump
        // straight to 20. The next line also sets the bar's progress to 0 directly.
        animateProgressTo(0)
        progressBar?.progress = progress
        primaryText?.setTextColor(branding.scanTextIntro1())
        primaryText?.text = ""
    }

    fun setScanState(scanState: ScanStep) {
        // The connecting views are hidden before the step is checked. A step that is not listed
        // still hides the spinner and updates currentState, but keeps the current message.
        setConnecting(false)
        currentState = scanState
        val message = when (scanState) {
            ScanStep.FindingLabel -> R.string.ScanInstructionFindingLabel
            ScanStep.AuthenticationStarted -> R.string.ScanInstructionLabelVisible
            ScanStep.AuthenticationCompleted -> R.string.ScanInstructionDone
            else -> return
        }
        primaryText?.text = context.resources.getText(message)
    }

    fun showDistanceFeedback(rating: AvScanSession.DistanceRating?) {
        if (currentState == ScanStep.FindingLabel) {
            // The first rating during FindingLabel promotes the state to AuthenticationStarted, so
            // advanceProgress below can begin filling the bar.
            setScanState(ScanStep.AuthenticationStarted)
        }
        primaryText?.visibility = View.VISIBLE
        when (rating) {
            AvScanSession.DistanceRating.TOO_FAR -> primaryText?.text =
                context.resources.getText(R.string.ScanInstructionLabelTooFarAway)
            AvScanSession.DistanceRating.TOO_CLOSE -> primaryText?.text =
                context.resources.getText(R.string.ScanInstructionLabelTooClose)
            AvScanSession.DistanceRating.EXPECTED -> primaryText?.text =
                context.resources.getText(R.string.ScanInstructionLabelVisible)
            else -> { /* keep previous message */ }
        }
        // This runs for every rating, including null, so every call can push the bar forward.
        advanceProgress()
    }

    fun onLabelData(data: LabelData?) {
    }

    fun setConnecting(connecting: Boolean) {
        // primaryText and the spinner with its connecting text are always shown in opposite
        // visibility states.
        if (connecting) {
            primaryText?.visibility = View.INVISIBLE
            networkProgressBar?.visibility = View.VISIBLE
            connectingText?.visibility = View.VISIBLE
            connectingText?.setText(R.string.ScanInstructionConnect)
        } else {
            primaryText?.visibility = View.VISIBLE
            networkProgressBar?.visibility = View.INVISIBLE
            connectingText?.visibility = View.INVISIBLE
        }
    }

    fun stopAnimation() {
        // Cancelling stops the bar where it is, and the stored progress keeps its last target.
        // Setting the field to null leaves the next animateProgressTo nothing to cancel.
        progressAnimator?.cancel()
        progressAnimator = null
    }
}
