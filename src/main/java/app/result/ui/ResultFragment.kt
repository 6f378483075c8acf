/*
 * Shows the outcome of a scan on one screen and, for an authentic result, can move on to a
 * campaign screen after a delay. onCreate reads the branding and scan result from the fragment
 * arguments and builds a ResultPresentation from the authentication result. onStart then uses both
 * to colour the backgrounds, pick the result image and decide which texts and buttons are visible.
 * onResume starts the circle bounce animation and schedules the campaign callback, while onPause
 * cancels both and sets a flag the callback checks. Button taps go to two lateinit delegates that
 * no code here assigns, so they must be set before a tap or before the timer fires.
 */
package app.result.ui

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.device.DisplayUtil
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.commons.ui.animation.CircleAnimation
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.scan.result.ResultPresentation
import com.torroren.avcore.dtos.AuthenticationResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Presents a result according to the previously performed scan.
 */
open class ResultFragment : Fragment() {
    /**
     * Set true in onPause and false in onResume; the delayed campaign callback reads it as a
     * second guard, besides its removal from the handler, so it does nothing if the fragment has
     * paused since it was posted.
     */
    private val onPauseCalled = AtomicBoolean(false)
    /** Runs the delayed campaign callback; onPause removes a pending one, onResume posts it again. */
    private val campaignHandler = Handler(Looper.getMainLooper())
    /**
     * Built once in onCreate from scanResult.authenticationResult; onStart and onResume only read
     * it, so both rely on onCreate having run first.
     */
    private lateinit var scanFlowResult: ResultPresentation

    // circles
    protected var circleAnimation: ValueAnimator? = null

    // branding
    internal lateinit var branding: AvBranding

    // scan result
    internal lateinit var scanResult: AvScanResult

    // delegates
    internal lateinit var fragmentHandlingDelegate: IAvFragmentHandlingDelegate
    /**
     * Receives the guide request from the center button and the incident request from the report
     * button.
     */
    internal lateinit var campaignDelegate: IAvCampaignDelegate

    /**
     * OnCreate.
     * @param savedInstanceState Saved Instance State.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        // arguments
        branding = arguments?.getSerializable(BRANDING) as AvBranding
        // Both arguments are cast to non-null types, so onCreate throws if arguments is null or
        // either key is missing; newInstance writes both keys.
        scanResult = arguments?.getSerializable(SCAN_RESULT) as AvScanResult

        // UI result model
        scanFlowResult = ResultPresentation(scanResult.authenticationResult)

        // The flags go on the hosting activity's window, so hardware acceleration and
        // keep-screen-on apply to the whole activity, not only to this view; with no attached
        // activity the step is skipped.
        val window: Window? = activity?.window
        if (null != window) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Called to inflate view.
     * @param inflater Layout Inflater.
     * @param container View Group Container.
     * @param savedInstanceState Saved Instance State.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, since the fragment manager adds the view itself;
        // onStart looks up child views by id in this layout and skips most of them when they are
        // absent.
        return inflater.inflate(R.layout.av_fragment_result_generic, container, false)
    }

    override fun onDestroy() {
        // Nothing is released here; the pending campaign callback and the animation are already
        // cleared in onPause.
        super.onDestroy()
    }

    /**
     * Called to handle on pause with this fragment.
     */
    override fun onPause() {
        super.onPause()

        // flag
        onPauseCalled.set(true)
        // Passing null removes every pending callback and message on this handler, which here
        // means the campaign callback posted in onResume.
        campaignHandler.removeCallbacksAndMessages(null)

        // stop animation
        circleAnimation?.run {
            if (isRunning) {
                cancel()
            }
        }
        // Cleared so that the next onResume starts a fresh animation instead of reusing the
        // cancelled one.
        circleAnimation = null
    }

    /**
     * Called to handle on resume with this fragment.
     */
    override fun onResume() {
        // Runs after every pause, so each resume creates a new circle animation and, for
        // AUTHENTIC, restarts the full 4000 ms wait; pausing 3 s after resume and resuming again
        // opens the campaign 4 s after the second resume, not 1 s.
        super.onResume()

        // flag
        onPauseCalled.set(false)

        // start animation
        circleAnimation = CircleAnimation.startFragmentBounceAnimationToScreenWidth(context, requireView().findViewById(R.id.rlResultCircle))

        // campaign?
        if (scanFlowResult.authenticationResult == AuthenticationResult.AUTHENTIC) {
            // The callback runs on the main looper 4000 ms after resume, and only for AUTHENTIC
            // results. onPause removes it, it returns early if onPause has set the flag in the
            // meantime, and it opens the campaign fragment only when the scan result carries a
            // campaign URL.
            campaignHandler.postDelayed({
                // check on pause
                if (onPauseCalled.get()) {
                    // Returns only from the lambda, skipping the campaign for this run.
                    return@postDelayed
                }

                // there is a campaign
                if (scanResult.campaignUrl != null) {
                    // 4 sec timeout
                    fragmentHandlingDelegate.avOpenCampaignFragment(AvCampaignFragment.newInstance(branding, scanResult))
                }
            }, 4000)
        }
    }

    /**
     * On start.
     */
    override fun onStart() {
        super.onStart()

        // background
        if(null != requireView().findViewById<RelativeLayout>(R.id.rlResultBackground)) {
            // The branding colour is set first; if resultBackgroundGeneric supplies a resource,
            // the block below replaces it, so the resource wins over the colour. rlResultCircle,
            // the view animated in onResume, gets a rounded drawable built from the circle-center
            // and warning-stroke branding colours.
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground).setBackgroundColor(branding.background(requireContext()))
            requireView().findViewById<RelativeLayout>(R.id.rlResultCircle)
                .background =
                BackgroundFactory.getRoundedFragmentDrawable(
                    context, branding, 0, branding.fragmentBackgroundCircleCenter(), branding.fragmentStrokeWarning(requireContext())
                )
        }

        // generic result background resource
        branding.resultBackgroundGeneric()?.also {resId ->
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground).setBackgroundResource(resId)
        }

        // result image?
        requireView().findViewById<AppCompatImageView>(R.id.ivResult)?.also { result ->
            // height
            result.layoutParams.height = (DisplayUtil.getDisplayWidth(context) / 2.5F).toInt()
            // Width and height both use the display width divided by 2.5, keeping the image
            // square; on a 1080 px wide display each side becomes 432 px, and requestLayout
            // applies the new params.
            result.layoutParams.width = (DisplayUtil.getDisplayWidth(context) / 2.5F).toInt()
            result.requestLayout()
            // CONTRADICTING_EVIDENCE and TIME_OUT share the timeout image, AUTHENTIC uses the
            // authentic image and COUNTERFEIT the bad image; any other value sets GONE, so the
            // image takes no space.
            when(scanFlowResult.authenticationResult) {
                AuthenticationResult.CONTRADICTING_EVIDENCE, AuthenticationResult.TIME_OUT -> {
                    result.visibility = View.VISIBLE
                    result.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources, branding.scanResultTimeout(requireContext()), null
                        )
                    )
                }
                AuthenticationResult.AUTHENTIC -> {
                    result.visibility = View.VISIBLE
                    result.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources, branding.scanResultAuthentic(requireContext()),
                            null
                        )
                    )
                }
                AuthenticationResult.COUNTERFEIT -> {
                    result.visibility = View.VISIBLE
                    result.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources, branding.scanResultBad(requireContext()),
                            null
                        )
                    )
                }
                else -> {
                    result.visibility = View.GONE
                }
            }
        }

        // subtitle of result text
        requireView().findViewById<AppCompatTextView>(R.id.tvResultTitle)?.also {
            // color
            it.setTextColor(branding.resultTextTitle(requireContext()))

            // visibility
            it.visibility = if (scanFlowResult.subtitle == null) {
                // Visibility follows whether subtitle is null, and the text is set only when it is
                // not, so a hidden view keeps whatever text the layout gave it.
                View.GONE
            } else {
                View.VISIBLE
            }

            // message?
            scanFlowResult.subtitle?.also { text ->
                it.text = resources.getText(text)
            }
        }

        // primary result text
        requireView().findViewById<AppCompatTextView>(R.id.primaryTxt)?.also {
            // color
            it.setTextColor(branding.textViewPrimary(requireContext()))

            // visibility
            it.visibility = if (scanFlowResult.titleRes == null) {
                // Same pattern as the subtitle, driven by titleRes for primaryTxt.
                View.GONE
            } else {
                View.VISIBLE
            }

            // title?
            scanFlowResult.titleRes?.also { text ->
                it.text = resources.getText(text)
            }
        }

        // secondary result text
        requireView().findViewById<AppCompatTextView>(R.id.secondaryTxt)?.also {
            // color
            it.setTextColor(branding.textViewSecondary(requireContext()))

            // visibility
            it.visibility = if (scanFlowResult.messageRes == null) {
                // Driven by messageRes; resources.getText returns a CharSequence, so styling in
                // the string resource is kept on all three text views.
                View.GONE
            } else {
                View.VISIBLE
            }

            // message?
            scanFlowResult.messageRes?.also { text ->
                it.text = resources.getText(text)
            }
        }

        // center button
        requireView().findViewById<AppCompatButton>(R.id.centerBtn)?.also {
            // visibility
            it.visibility = if (scanFlowResult.isShowPrimaryAction) {
                // Shown only when isShowPrimaryAction is true, yet colours and the helpTextRes
                // text are applied either way; a click listener is attached only when helpType is
                // HELP, otherwise this method sets none.
                View.VISIBLE
            } else {
                View.GONE
            }

            // normal color
            BackgroundFactory.setButtonPrimaryColor(it, branding.resultButtonCenterBackground(requireContext()), branding.resultButtonCenterText(requireContext()))

            // text
            it.text = resources.getText(scanFlowResult.helpTextRes)

            // help?
            if (scanFlowResult.helpType == ResultPresentation.ResultAction.HELP) {
                // activate listener
                requireView().findViewById<AppCompatButton>(R.id.centerBtn).setOnClickListener {
                    // guide delegate
                    campaignDelegate.avGuideRequest()
                }
            }
        }

        // report button
        requireView().findViewById<AppCompatButton>(R.id.reportBtn)?.also {
            // color
            BackgroundFactory.setButtonPrimaryColor(it, branding.resultButtonBottomBackground(requireContext()), branding.resultButtonBottomText(requireContext()))

            // visibility
            it.visibility = if (scanFlowResult.isShowWarningIcon) {
                // Visibility follows isShowWarningIcon rather than an action flag; a tap passes
                // the whole scanResult to avIncidentRequest.
                View.VISIBLE
            } else {
                View.GONE
            }

            // listener
            it.setOnClickListener {
                // incident delegate
                campaignDelegate.avIncidentRequest(scanResult)
            }
        }

        // re-scan button
        requireView().findViewById<AppCompatButton>(R.id.rescanBtn)?.also {
            // normal color
            BackgroundFactory.setButtonPrimaryColor(it, branding.resultButtonBottomBackground(requireContext()), branding.resultButtonBottomText(requireContext()))

            // visibility
            it.visibility = if (scanFlowResult.isShowSecondaryAction) {
                // Shown when isShowSecondaryAction is true; it shares the bottom-button colours
                // with the report button, and a tap asks fragmentHandlingDelegate to open the scan
                // screen.
                View.VISIBLE
            } else {
                View.GONE
            }

            // tap listener
            it.setOnClickListener {
                // scan delegate
                fragmentHandlingDelegate.avOpenScanFragment()
            }
        }
    }

    /**
     * The keys are the only link between newInstance, which writes them, and onCreate, which reads
     * them; both sides use these constants, so their values can change together.
     */
    companion object ArgsBuilder {
        const val BRANDING = "branding"
        const val SCAN_RESULT = "scanResult"

        /**
         * Creates a result fragment with the given arguments.
         */
        fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvResultFragment {
            // build bundle
            val args = Bundle().also {
                it.putSerializable(BRANDING, branding)
                it.putSerializable(SCAN_RESULT, scanResult)
            }

            // instance
            return AvResultFragment().also {
                // Arguments are set on the new instance before it is handed out, so onCreate finds
                // both keys, and the framework keeps them when the fragment is recreated.
                it.arguments = args
            }
        }
    }
}
