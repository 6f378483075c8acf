/*
 * Drives the intro overlay of a legacy scan screen from a singleton that holds a fragment,
 * branding and label type, all set by initialize, which has to run before reset, tick or setState
 * reads the lateinit fields. setState stores the new state, swaps the two intro texts and plays a
 * scale-in on the intro image. The QR and hologram states also move the progress bar and pick a
 * progress icon by the suggested usability id from settings. tick repeats that progress step on
 * every eighth call, and reset puts progress back to 5, which updateProgress treats as the first
 * step.
 */
package com.torroren.android.sdk.scan.intro

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.LightingColorFilter
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import app.device.DisplayUtil
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy
import com.torroren.android.sdk.scan.viewfinder.bracket.BracketController

/**
 * All fields live in this object, so every caller shares one progress value, one state and one
 * fragment reference.
 */
internal object IntroAnimator {

    enum class IntroState {
        FindingLabel,
        UsabilityIDAvailable,
        AuthenticationCompleted
    }

    private lateinit var labelType: AvScanConfig.AvLabelType
    private lateinit var branding: AvBranding
    private lateinit var scanFragment: ScanFragmentLegacy
    private lateinit var sdkSettings: AvSdkSettings
    private var unitSize = 0
    private var qrAnimatorSet: AnimatorSet? = null
    private var holoAnimatorSet: AnimatorSet? = null
    /**
     * Counts tick calls since the last progress step; it is set back to zero on each step.
     */
    private var frameCounter = 0
    /**
     * Value pushed to the progress bar; 5 marks the step before any scan progress, and the holo
     * state sets it to 100.
     */
    private var progress = 0
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Duration in milliseconds for the QR and hologram scale-in sets.
     */
    private var animationDuration = 300

    /**
     * A null state makes setState and updateProgress do nothing.
     */
    private var state: IntroState? = null

    fun initialize(scanFragment: ScanFragmentLegacy, branding: AvBranding, labelType: AvScanConfig.AvLabelType) {
        this.scanFragment = scanFragment
        this.branding = branding
        this.labelType = labelType
        // The image is five units square; for example, a short side of 1080 px gives unitSize 36
        // and a 180 by 180 px image.
        unitSize = (DisplayUtil.getShortSide(scanFragment.context) / 30.0f).toInt()
        val params = this.scanFragment.ivIntroView.layoutParams as RelativeLayout.LayoutParams
        params.height = unitSize * 5
        params.width = unitSize * 5
        this.scanFragment.ivIntroView.layoutParams = params
        sdkSettings = AvSdkSettings(scanFragment.requireContext())
    }

    fun reset() {
        this.scanFragment.ivIntroView.setImageDrawable(null)
        progress = 5
        // A running animator would keep writing its own values, so it is stopped before the bar is
        // set directly.
        if (progressAnimator?.isRunning == true)
            progressAnimator?.cancel()
        this.scanFragment.pbIntroView1.progress = progress
    }

    /**
     * Calls one to seven return early and the eighth resets the counter and steps progress, which
     * only changes anything in the QR or holo state.
     */
    fun tick(context: Context) {
        // only every 8th call advances the progress
        if (++frameCounter < 8) return
        frameCounter = 0

        updateProgress(context)
    }

    /**
     * The keyframes 0.1, 1 and 1 reach full size halfway through the duration and then hold it.
     */
    private fun startQrAnimation(context: Context) {
        val qrScaleX = ObjectAnimator.ofFloat(scanFragment.ivIntroView, "scaleX", 0.1f, 1f, 1f)
        val qrScaleY = ObjectAnimator.ofFloat(scanFragment.ivIntroView, "scaleY", 0.1f, 1f, 1f)

        qrAnimatorSet = AnimatorSet()
        qrAnimatorSet!!.duration = animationDuration.toLong()
        qrAnimatorSet!!.playTogether(qrScaleX, qrScaleY)
        qrAnimatorSet!!.start()

        updateProgress(context)
    }

    private fun startHoloAnimation(context: Context) {
        // Ending the QR set jumps it to its final scale, so two sets never drive the same view at
        // once.
        if (qrAnimatorSet?.isRunning == true)
            qrAnimatorSet?.end()

        val qrScaleX = ObjectAnimator.ofFloat(scanFragment.ivIntroView, "scaleX", 0.1f, 1f, 1f)
        val qrScaleY = ObjectAnimator.ofFloat(scanFragment.ivIntroView, "scaleY", 0.1f, 1f, 1f)

        holoAnimatorSet = AnimatorSet()
        holoAnimatorSet!!.duration = animationDuration.toLong()
        holoAnimatorSet!!.playTogether(qrScaleX, qrScaleY)
        holoAnimatorSet!!.start()

        updateProgress(context)
    }

    fun setState(context: Context, state: IntroState?) {
        // Stored first because updateProgress, reached through the start methods, branches on this
        // field.
        this.state = state
        when (state) {
            IntroState.UsabilityIDAvailable -> {
                scanFragment.tvIntro1.text = scanFragment.resources.getString(R.string.Intro1_QR_was_read)
                scanFragment.tvIntro2.text = scanFragment.resources.getString(R.string.Intro2_QR_was_read)
                startQrAnimation(context)
            }
            IntroState.AuthenticationCompleted -> {
                scanFragment.tvIntro1.text = scanFragment.resources.getString(R.string.Intro1_Holo_was_read)
                scanFragment.tvIntro2.text = scanFragment.resources.getString(R.string.Intro2_Holo_was_read)
                startHoloAnimation(context)
            }
            IntroState.FindingLabel -> {
                scanFragment.tvIntro1.text = scanFragment.resources.getString(R.string.Intro1_State_1)
                scanFragment.tvIntro2.text = scanFragment.resources.getString(R.string.Intro2_State_1)
                showScanIntro()
            }
            null -> {}
        }
    }

    private fun updateProgress(context: Context) {
        val usabilityIds = sdkSettings.suggestedUsabilityId

        // Id 1 takes the round list when vertical and the shield list otherwise, id 2 always takes
        // the shield list, and any other id gives null, so no icon is shown; a level outside the
        // list also gives null.
        fun getProgressIcon(usabilityId: Long, heightLevel: Int, vertical: Boolean): Int? {
            val scanProgressList = when (usabilityId) {
                1L -> {
                    if (vertical) branding.scanProgressRound1to5(scanFragment.requireContext())  else branding.scanProgressShield1to5(scanFragment.requireContext())
                }
                2L -> branding.scanProgressShield1to5(scanFragment.requireContext())
                else -> return null
            }
            return scanProgressList.getOrNull(heightLevel)
        }

        val icon = when (state) {
            IntroState.UsabilityIDAvailable -> {
                // Traced from 5, the first call jumps to 20 with level 0, then 30 and 40 give
                // level 1, 50 and 60 give level 2, and 70 and 80 give level 3; from 80 the bar
                // stays and level 3 repeats. Without a reset, progress starts at 0 and goes to 10
                // with level 1.
                if (progress == 5) {
                    progress = 20
                    animateProgress(progress)
                    getProgressIcon(usabilityIds, 0, true)
                } else {
                    if (progress < 80) {
                        progress += 10
                        animateProgress(progress)
                    }
                    when {
                        progress <= 40 -> getProgressIcon(usabilityIds, 1, true)
                        progress <= 60 -> getProgressIcon(usabilityIds, 2, true)
                        progress <= 80 -> getProgressIcon(usabilityIds, 3, true)
                        else -> return
                    }
                }
            }
            IntroState.AuthenticationCompleted -> {
                progress = 100
                animateProgress(progress)
                // The hologram step always uses level 4 with vertical false, so usability id 1
                // takes the shield list here too.
                getProgressIcon(sdkSettings.suggestedUsabilityId, 4, false)
            }
            IntroState.FindingLabel -> return
            else -> return
        }

        showIcon(icon)
    }

    private fun showIcon(iconRes: Int?) {
        iconRes ?: return
        val d = ResourcesCompat.getDrawable(scanFragment.resources, iconRes, null)!!
        val color = branding.scanImageIntro()
        // With a multiplier of 0 and the brand colour added, every pixel's RGB becomes the brand
        // colour while its alpha keeps the shape.
        val filter = LightingColorFilter(0, color)
        d.colorFilter = filter
        scanFragment.ivIntroView.setImageDrawable(d)
    }

    private fun showScanIntro() {
        // D_TAG picks its icon by label layout; any other type shows no new icon but still plays
        // the scale-in.
        when (labelType) {
            AvScanConfig.AvLabelType.D_TAG -> {
                if (scanFragment.scanConfig.labelLayout() == AvScanConfig.AvLabelLayout.VERTICAL) {
                    showIcon(branding.scanInitDV(scanFragment.requireContext()))
                } else {
                    showIcon(branding.scanInitDH(scanFragment.requireContext()))
                }
            }
            AvScanConfig.AvLabelType.Q_TAG -> {
                showIcon(branding.scanInitQ(scanFragment.requireContext()))
            }
            AvScanConfig.AvLabelType.GENERIC -> {
                showIcon(branding.scanInitGeneric(scanFragment.requireContext()))
            }
            else -> {}
        }

        val scaleX = ObjectAnimator.ofFloat(scanFragment.ivIntroView, "scaleX", 0.1f, 1f, 1f)
        val scaleY = ObjectAnimator.ofFloat(scanFragment.ivIntroView, "scaleY", 0.1f, 1f, 1f)

        val animatorSet = AnimatorSet()
        // Timing here comes from BracketController and not from animationDuration.
        animatorSet.duration = BracketController.animationDuration.toLong()
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.start()

        scanFragment.ivIntroView.visibility = View.VISIBLE
    }

    private fun animateProgress(progress: Int) {
        if (progressAnimator?.isRunning == true)
            progressAnimator?.cancel()

        // With a single value, ObjectAnimator starts from the bar's current progress, so after a
        // cancel the new run carries on from wherever the bar stopped.
        progressAnimator = ObjectAnimator.ofInt(scanFragment.pbIntroView1, "progress", progress)
        progressAnimator?.duration = 500
        progressAnimator?.interpolator = DecelerateInterpolator()
        progressAnimator?.start()
    }
}
