/*
 * Shows the error screen after a scan fails. A factory packs the branding, the scan error and an
 * optional store link into fragment arguments, and onCreate unpacks them. onStart then styles the
 * generic result layout and sets its image, texts and buttons to match the error. onResume starts
 * a bounce animation on the result circle and onPause cancels it, so an animator exists only while
 * the fragment is resumed. The rescan button passes control back through the fragment-handling
 * delegate, which the owner must assign before the button is tapped.
 */
package app.result.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import app.device.DisplayUtil
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.commons.ui.animation.CircleAnimation
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment

open class ResultErrorFragmentBase : Fragment() {
    /**
     * Read from the arguments in onCreate, so it is set before onStart reads it for every color,
     * drawable and button style.
     */
    internal lateinit var branding: AvBranding

    /**
     * Chooses the image, both texts and the center button's role in onStart, and is read from the
     * arguments in onCreate.
     */
    internal lateinit var scanError: IAvFlowDelegate.AvScanError
    internal lateinit var campaignDelegate: IAvCampaignDelegate
    /**
     * This class never assigns it, so the code that creates the fragment must set it before the
     * rescan button is tapped, or the click fails with an uninitialized lateinit error.
     */
    internal lateinit var fragmentHandlingDelegate: IAvFragmentHandlingDelegate

    /**
     * Non-null only between onResume and onPause, and replaced on every resume.
     */
    protected var circleAnimation: ValueAnimator? = null

    companion object {
        /**
         * These keys are shared by newInstance, onCreate and the OUTDATED button case, so renaming
         * one means changing both the writer and the readers.
         */
        const val BRANDING = "branding"
        const val SCAN_ERROR = "scanError"
        const val APP_STORE_URL = "appStoreUrl"

        /**
         * Returns the AvResultErrorFragment subclass, not this base, with the arguments already
         * attached, so the values are restored when the system recreates the fragment.
         */
        fun newInstance(
                branding: AvBranding,
                scanError: IAvFlowDelegate.AvScanError,
                appStoreUrl: String? = null
        ): AvResultErrorFragment {
            val bundle = Bundle()
            bundle.putSerializable(BRANDING, branding)
            bundle.putSerializable(SCAN_ERROR, scanError)
            // A null URL is stored as is, and onStart later reads that null as the signal to hide
            // the store button.
            bundle.putString(APP_STORE_URL, appStoreUrl)
            val resultFragment = AvResultErrorFragment()
            resultFragment.arguments = bundle
            return resultFragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the options-menu flag before the superclass runs its own creation.
        super.setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        // A fragment created without these arguments fails here at once, with a
        // NullPointerException, instead of failing later in onStart.
        val brand = arguments?.getSerializable(BRANDING) ?: throw NullPointerException(
                "null cannot be cast to non-null type com.torroren.android.sdk.integration.configs.AvBranding"
        )

        this.branding = brand as AvBranding

        val scanError = arguments?.getSerializable(SCAN_ERROR)
                ?: throw NullPointerException("null cannot be cast to non-null type com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError")

        this.scanError = scanError as IAvFlowDelegate.AvScanError

        // With no attached activity, both flags are skipped quietly.
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here, and the fragment manager adds it later.
        return inflater.inflate(R.layout.av_fragment_result_generic, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Stop the circle animation if it is still running
        if (this.circleAnimation != null && this.circleAnimation!!.isRunning) {
            this.circleAnimation!!.cancel()
        }

        // Cleared even when the animation had already ended, so onResume always starts from no
        // animator.
        this.circleAnimation = null
    }

    override fun onResume() {
        super.onResume()

        // Called on every resume, so returning from the settings page or the store replays the
        // bounce.
        this.circleAnimation =
                CircleAnimation.startFragmentBounceAnimationToScreenWidth(
                        context, requireView().findViewById<RelativeLayout>(R.id.rlResultCircle)
                )
    }

    override fun onStart() {
        super.onStart()

        // Styling is applied only when the layout contains the background view, using the
        // background color plus a rounded circle drawable with the warning stroke.
        if (requireView().findViewById<RelativeLayout>(R.id.rlResultBackground) != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground).setBackgroundColor(
                    branding.background(requireContext())
            )
            requireView().findViewById<RelativeLayout>(R.id.rlResultCircle).background =
                    BackgroundFactory.getRoundedFragmentDrawable(
                            context,
                            branding,
                            0,
                            branding.fragmentBackgroundCircleCenter(),
                            branding.fragmentStrokeWarning(requireContext())
                    )
        }

        // Runs after the color was set, so a branded background resource replaces that plain
        // color.
        this.branding.resultBackgroundGeneric()?.let {
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground)
                    .setBackgroundResource(
                            it
                    )
        }

        // Only the three camera errors show the camera image; OUTDATED, UNKNOWN and
        // POLICY_VIOLATION hide it, which also lets the layout close up the space.
        when (this.scanError) {
            IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE,
            IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_ONCE,
            IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY -> {
                requireView().findViewById<AppCompatImageView?>(R.id.ivResult)?.apply {
                    setImageResource(R.drawable.av_camera_not_available)
                    visibility = View.VISIBLE
                }
            }
            else -> {
                requireView().findViewById<AppCompatImageView?>(R.id.ivResult)?.apply {
                    visibility = View.GONE
                }
            }
        }

        requireView().findViewById<AppCompatImageView?>(
                R.id.ivResult
        )?.apply {
            // The image is a square two fifths of the screen width wide, truncated.
            // For example, a screen width of 1080 gives 1080 / 2.5 = 432.
            layoutParams.height = (DisplayUtil.getDisplayWidth(this@ResultErrorFragmentBase.context) / 2.5f).toInt()
            layoutParams.width = (DisplayUtil.getDisplayWidth(this@ResultErrorFragmentBase.context) / 2.5f).toInt()
            requestLayout()
        }

        // The title gets its branded color but stays hidden for every error.
        requireView().findViewById<AppCompatTextView?>(R.id.tvResultTitle)?.apply {
            this.setTextColor(branding.resultTextTitle(requireContext()))
            visibility = View.GONE
        }

        requireView().findViewById<AppCompatTextView?>(R.id.primaryTxt)?.apply {
            setTextColor(branding.textViewPrimary(requireContext()))
            visibility = View.VISIBLE
            text = this.let {
                // Because this when is an expression with no else, it names every AvScanError
                // constant, so adding a constant stops compilation here until it is mapped. For
                // example, OUTDATED shows ResultAppOutOfDate.
                this@ResultErrorFragmentBase.resources.getText(
                        when (scanError) {
                            IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_ONCE,
                            IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY -> R.string.AlertCameraPermissionTitle
                            IAvFlowDelegate.AvScanError.OUTDATED -> R.string.ResultAppOutOfDate
                            IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE,
                            IAvFlowDelegate.AvScanError.UNKNOWN,
                            IAvFlowDelegate.AvScanError.POLICY_VIOLATION -> R.string.ResultCrashedUnexpectedError1
                        }
                )
            }
        }
        requireView().findViewById<AppCompatTextView?>(R.id.secondaryTxt)?.apply {
            setTextColor(branding.textViewSecondary(requireContext()))
            visibility = View.VISIBLE
            text = this.let {
                // Unlike the primary text, each camera error has its own message here, while
                // UNKNOWN and POLICY_VIOLATION share the second half of the unexpected-error text.
                this@ResultErrorFragmentBase.resources.getText(
                        when (scanError) {
                            IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE -> R.string.ResultNoCameraAvailable
                            IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_ONCE -> R.string.AlertCameraPermissionMessage
                            IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY -> R.string.AlertPermissionDenyCameraMessage
                            IAvFlowDelegate.AvScanError.OUTDATED -> R.string.ResultNewAppVersion
                            IAvFlowDelegate.AvScanError.UNKNOWN,
                            IAvFlowDelegate.AvScanError.POLICY_VIOLATION -> R.string.ResultCrashedUnexpectedError2
                        }
                )
            }
        }

        // The button gets its branded colors before its role is chosen, so any error that shows it
        // uses the same style.
        requireView().findViewById<AppCompatButton?>(R.id.centerBtn)?.let { btn ->
            BackgroundFactory.setButtonPrimaryColor(
                    btn,
                    branding.resultButtonCenterBackground(requireContext()),
                    branding.resultButtonCenterText(requireContext())
            )

            when (scanError) {
                // A permanent denial means the app cannot ask for the permission again, so the
                // button leads to the app's details screen in the system settings instead.
                IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY -> {
                    btn.apply {
                        visibility = View.VISIBLE
                        text = this@ResultErrorFragmentBase.resources.getText(R.string.AlertPermissionDeny2PosBtn)
                        setOnClickListener {
                            // Open the app's system settings page
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            // The URI has the form package:<name>, built from the running
                            // activity's package, which tells the settings screen which app to
                            // open.
                            intent.data = Uri.fromParts("package", requireActivity().packageName, null)

                            requireActivity().startActivity(intent)
                        }
                    }
                }
                IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE,
                IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_ONCE,
                IAvFlowDelegate.AvScanError.UNKNOWN,
                IAvFlowDelegate.AvScanError.POLICY_VIOLATION -> {
                    requireView().findViewById<AppCompatImageView?>(R.id.ivResult)?.apply {
                        btn.apply {
                            visibility = View.GONE
                        }
                    }
                }
                IAvFlowDelegate.AvScanError.OUTDATED -> {
                    // The store link is the scan config's appStoreURL(); without one there is no
                    // button.
                    val appStoreUrl = arguments?.getString(APP_STORE_URL)
                    btn.apply {
                        // The text and listener are set even when hidden, and because the button
                        // is hidden when the URL is null, the listener never parses a null link.
                        visibility = if (appStoreUrl != null) View.VISIBLE else View.GONE
                        text = this@ResultErrorFragmentBase.resources.getText(R.string.ResultOpenAppStore)
                        setOnClickListener {
                            requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)))
                        }
                    }
                }
            }
        }
        // Not shown/used in case of result fragment error
        requireView().findViewById<AppCompatButton?>(R.id.reportBtn)?.apply {
            visibility = View.GONE
        }

        // Shown for every error type, styled with the bottom-button colors.
        requireView().findViewById<AppCompatButton?>(R.id.rescanBtn)?.let { btnRescan ->
            // Rescan button opens the scan fragment
            BackgroundFactory.setButtonPrimaryColor(
                    btnRescan,
                    branding.resultButtonBottomBackground(requireContext()),
                    branding.resultButtonBottomText(requireContext())
            )

            btnRescan.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // Leaving this screen is left to the delegate; nothing here removes the
                    // fragment or clears its state.
                    fragmentHandlingDelegate.avOpenScanFragment()
                }
            }
        }
    }
}
