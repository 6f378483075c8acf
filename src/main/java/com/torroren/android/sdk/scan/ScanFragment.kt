/*
 * Runs the camera scan screen. On each resume it checks the camera permission and, when the
 * security policy asks for it, the location permission, then opens the camera, lays out the
 * viewfinder and passes frames to a scan session. onStart builds the hint and progress
 * controllers, the viewfinder and a new ScanCamera. onResume resolves permissions and calls
 * startScanService. The camera's onCameraInfoChanged creates the AvScanSession, which reports back
 * through the IScanSessionDelegate methods; these update the overlay, torch and controllers and
 * pass final results and errors to flowDelegate. The fields scanSession, viewport,
 * avasDeviceMapBuilder and isTorchOn are shared between camera, timer and UI threads, and onPause
 * tears all of this down.
 */
package com.torroren.android.sdk.scan

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.scan.AvScanFragment
import com.torroren.android.sdk.scan.camera.CameraDelegate
import com.torroren.android.sdk.scan.camera.ScanCamera
import com.torroren.android.sdk.scan.camera.focus.FocusArea
import com.torroren.android.sdk.scan.dialog.PermissionInfoDialogFactory
import com.torroren.android.sdk.scan.instruction.ScanHintController
import com.torroren.android.sdk.scan.instruction.ScanProgressController
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.android.sdk.scan.session.CaptureInfo
import com.torroren.android.sdk.scan.session.IScanSessionDelegate
import com.torroren.android.sdk.scan.session.ScanFrameSink
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.android.sdk.scan.session.avas.AvasDeviceMapBuilder
import com.torroren.android.sdk.scan.session.location.LocationTracker
import com.torroren.android.sdk.scan.viewfinder.ViewfinderOverlay
import com.torroren.avas.dtos.LabelData
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.Viewport
import app.device.DisplayUtil
import app.device.FeedbackHandler
import app.log.AppLogger
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The session created in onCameraInfoChanged gets this fragment as its delegate, so the
 * scanSession* methods below run on whatever thread the session calls from; most of their view
 * changes are therefore wrapped in runOnUiThread.
 */
open class ScanFragment : Fragment(), IScanSessionDelegate {

    // region Initialize Permission Launchers
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // The camera permission is mandatory
        if (!isGranted) {
            // A refusal in the system dialog ends the flow at once with the one-time denial error.
            // A grant does nothing here: the scan starts on a later onResume pass, which finds the
            // permission granted and calls startScanService.
            flowDelegate.avUnrecoverableError(AvScanError.CAMERA_PERMISSION_DENIED_ONCE)
        }
    }

    /**
     * The result is ignored whether the permission is granted or refused; a later onResume reads
     * the permission state again and decides whether to ask, record a refusal or start scanning.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // endregion

    private lateinit var branding: AvBranding
    private lateinit var scanConfig: AvScanConfig
    private lateinit var sdkSettings: AvSdkSettings
    private lateinit var camera: ScanCamera
    /**
     * Starts as true, but onPrepareOptionsMenu overwrites it with the configured initial torch
     * state before the menu can toggle it. scanSessionTorchSwitch also writes it from the
     * session's thread.
     */
    private var isTorchOn: Boolean = true
    /**
     * Holds the pending reconnect. At most one is pending, because scanSessionConnectionLostError
     * cancels the previous timer before creating a new one; onPause cancels and clears it.
     */
    private var schedulingTimer: Timer? = null
    private var scanTopInstructionsView: ScanHintController? = null
    private var scanBottomInstructionsView: ScanProgressController? = null
    private var menuTorchItem: MenuItem? = null
    /**
     * Kept so that showPermissionInfoDialog can tell whether a dialog is still on screen and skip
     * building another one on repeated resumes.
     */
    protected var permissionAlertDialog: AlertDialog? = null
    private lateinit var viewfinder: ViewfinderOverlay
    /**
     * This class never assigns it. The host must set it before onResume, because the permission
     * path and the session callbacks read it, and reading a lateinit property before assignment
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var flowDelegate: IAvFlowDelegate
    /**
     * Null while paused, between a lost connection and its scheduled restart, and before the
     * camera reports its info. Every use goes through ?., so calls made in those windows are
     * dropped.
     */
    protected var scanSession: ScanFrameSink? = null
    // Location service for requesting location updates
    private var locationService: LocationTracker? = null
    // Default CameraDelegate callback
    private var cameraCallback: CameraDelegate = setupCameraCallback()
    // Default viewport
    private var viewport: Viewport? = null
    /**
     * Copied from the latest onCameraInfoChanged. The frames passed to the session take their size
     * from each onFrameCaptured call instead.
     */
    private var frameHeight: Int = 0
    private var frameWidth: Int = 0
    /**
     * Zero means the focus metering area has not yet been applied during this resume. The
     * viewfinder callback sets it to one after applying the area, and onResume installs a fresh
     * zero counter, so the area is applied once per resume however often the viewfinder reports
     * its region.
     */
    private var delayFocusAreaCounter = AtomicInteger(0)
    // AVAS communication
    private var avasDeviceMapBuilder: AvasDeviceMapBuilder? = null
    // Show center loading bar
    private var showCenterLoadingBar: Boolean = true

    // region Utility Functions
    private fun showPermissionInfoDialog(
        context: Context,
        branding: AvBranding,
        title: String,
        msg: String,
        btnPositiveText: String,
        btnNegativeText: String,
        onClickListenerPositiveBtn: () -> Unit,
        onClickListenerNegativeBtn: () -> Unit
    ) {
        // Returns while a dialog is showing, so the repeated onResume passes around a permission
        // request do not stack dialogs. A dismissed dialog, or none at all, lets a new one be
        // built.
        if (permissionAlertDialog?.isShowing == true) return

        // The factory receives both click handlers. For the camera dialog the negative label is
        // the empty string and its handler does nothing.
        permissionAlertDialog = PermissionInfoDialogFactory.createDialog(
            context, branding, title, msg, btnPositiveText, btnNegativeText,
            onClickListenerPositiveBtn, onClickListenerNegativeBtn
        )
    }
    // endregion

    // region Fragment Life Cycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        AppLogger.logTrace(javaClass, "onCreate")
        // Enables this fragment's options menu. That menu holds the torch item wired up in
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        // Both arguments must be present. Casting a missing (null) value to these non-null types
        // throws, so the fragment needs a bundle with the BRANDING and SCAN_CONFIG keys, such as
        // the one newInstance builds.
        branding = arguments?.getSerializable(BRANDING) as AvBranding
        scanConfig = arguments?.getSerializable(SCAN_CONFIG) as AvScanConfig
        sdkSettings = AvSdkSettings(requireContext())
        // Keep the screen on and enable hardware acceleration
        activity?.window?.run {
            // The flags go on the host activity's window, so they stay on it for as long as that
            // window lives, not only while this fragment is shown.
            addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Check if location service is requested
        if (scanConfig.securityPolicy().isLocationDataSubmissionActive()) {
            // Instantiate the location service for the location callback
            locationService = activity?.let {
                // The tracker exists only when the policy wants location data. Each update goes to
                // the current session and is dropped when there is none, for example during a
                // reconnect.
                LocationTracker(it) { loc -> scanSession?.receiveLocation(loc) }
            }
        }
    }

    // Inflate top bar menu item
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The inflated menu supplies the menu_action_torch_on_off item that onPrepareOptionsMenu
        // looks up.
        inflater.inflate(R.menu.av_scan_screen, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.av_fragment_scan, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        AppLogger.logTrace(javaClass, "onPause")
        // Teardown order: camera, overlay, progress animation, session, pending reconnect timer
        // and location updates. onStart and onResume rebuild each of these, so every step here has
        // a matching setup step.
        camera.release()
        viewfinder.reset()
        scanBottomInstructionsView?.stopAnimation()
        scanSession?.stop()
        // Cleared so that late callbacks and onFrameCaptured find no session. The timer task also
        // checks isResumed before it creates a new one.
        scanSession = null
        schedulingTimer?.cancel()
        schedulingTimer = null
        // startScanService requests the updates again on the next resume.
        locationService?.stopLocationUpdates()
        super.onPause()
        // Removes the preview view that startScanService added. The next scan start clears the
        // container again before adding a fresh preview.
        requireView().findViewById<FrameLayout>(R.id.flCameraPreview).removeAllViews()
    }

    // Set top bar menu item
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Runs each time the menu is invalidated, and onResume invalidates it. isTorchOn is
        // therefore reset to the configured initial value on every resume instead of keeping the
        // last toggle.
        menuTorchItem = menu.findItem(R.id.menu_action_torch_on_off)
        isTorchOn = scanConfig.cameraConfig().isTorchInitiallyOn()
        menuTorchItem?.setOnMenuItemClickListener {
            // Each tap flips the state, applies it to the camera and swaps the icon. Returning
            // true marks the click as handled.
            isTorchOn = !isTorchOn
            camera.setFlash(isTorchOn)
            setTorchIcon()
            return@setOnMenuItemClickListener true
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        AppLogger.logTrace(javaClass, "onResume")
        super.onResume()

        // A new counter object replaces the old one, so the next region the viewfinder reports
        // applies the focus area again.
        delayFocusAreaCounter = AtomicInteger(0)
        // Invalidating the menu makes the system call onPrepareOptionsMenu again, which resets the
        // torch state and its click handler.
        activity?.invalidateOptionsMenu()

        // The controllers exist only after the first onStart. When present, they return to the
        // connecting state here before any permission or camera work begins.
        scanBottomInstructionsView?.showConnecting()
        scanTopInstructionsView?.resetHint()
        // The spinner is shown unless the CHEQUE_CARD_BACK design turned it off in onStart.
        if (showCenterLoadingBar) {
            requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.visibility =
                View.VISIBLE
        }
        // Check if we are authorized to access the camera
        if (requireContext().checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {

            // The system gives no rationale both on the very first request and after the user
            // chose never to be asked again; the stored first-time flag tells these apart.
            // Example: on first launch the flag is true, so it is cleared and the info dialog is
            // shown. On a later resume after a permanent refusal the flag is false, so the flow
            // ends with CAMERA_PERMISSION_DENIED_PERMANENTLY.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // case: User tapped never again on a non-first time permission request
                if (!sdkSettings.isFirstTimeAskingCameraPermission) {
                    flowDelegate.avUnrecoverableError(
                        AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY
                    )
                    return
                }
                // Cleared before the dialog appears, so any later resume without a rationale
                // counts as a permanent refusal.
                sdkSettings.isFirstTimeAskingCameraPermission = false
            }

            // show info dialog before requesting the camera permission
            showPermissionInfoDialog(
                context = requireContext(),
                branding = branding,
                title = resources.getString(R.string.AlertCameraPermissionTitle),
                msg = resources.getString(R.string.AlertCameraPermissionMessage),
                btnPositiveText = resources.getString(R.string.AlertPermissionContinue),
                btnNegativeText = "",
                onClickListenerPositiveBtn = {
                    requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                },
                onClickListenerNegativeBtn = {}
            )
        } else if (scanConfig.securityPolicy().isLocationDataSubmissionActive()
            && requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Once a refusal is recorded, whether from the dialog's second button or from a
            // request without rationale, every later resume goes straight to startScanService and
            // never asks for location again.
            if (!sdkSettings.isLocationPermissionDenied) {
                // use shouldShowRequestPermissionRationale to detect "never ask again"
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // With a rationale, the system request is launched directly and the scan is
                    // not started in this pass. Scanning begins on a later resume, once the
                    // permission state leads to one of the startScanService branches.
                    requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                } else if (sdkSettings.isFirstTimeAskingLocationPermission) {
                    // display an info dialog before requesting the location permission
                    sdkSettings.isFirstTimeAskingLocationPermission = false
                    // The dialog's continue button requests the permission. The other button
                    // records the refusal and starts scanning without location.
                    showPermissionInfoDialog(
                        context = requireContext(),
                        branding = branding,
                        title = resources.getString(R.string.AlertLocationPermissionTitle),
                        msg = resources.getString(R.string.AlertLocationPermissionMessage),
                        btnPositiveText = resources.getString(R.string.AlertPermissionContinue),
                        btnNegativeText = resources.getString(R.string.AlertLocationPermissionContinue),
                        onClickListenerPositiveBtn = {
                            requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        },
                        onClickListenerNegativeBtn = {
                            sdkSettings.isLocationPermissionDenied = true
                            startScanService()
                        }
                    )
                } else {
                    // Not the first request and no rationale: this is treated as a lasting
                    // refusal, recorded, and the scan starts without location.
                    sdkSettings.isLocationPermissionDenied = true
                    startScanService()
                }
            } else {
                startScanService()
            }
        } else {
            // Reached when the camera is granted and location is either not required or already
            // granted.
            startScanService()
        }
    }

    override fun onStart() {
        AppLogger.logTrace(javaClass, "onStart")
        super.onStart()

        // Hidden here; startInitTopLogoAnimation makes it visible once the camera reports its
        // info.
        requireView().findViewById<AppCompatImageView>(R.id.ivTopBarIcon)?.visibility =
            View.INVISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.ivTopBarIcon)?.setImageDrawable(
            resources.getDrawable(branding.scanLogo(context = requireContext()))
        )

        // The two instruction controllers are built once per fragment instance, because these null
        // checks keep them across stop and start. The viewfinder and camera below are rebuilt on
        // every start.
        if (scanTopInstructionsView == null) {
            val context = requireContext()
            scanTopInstructionsView = ScanHintController(
                context = context,
                scanConfig = scanConfig,
                branding = branding,
                rootLayout = requireView().findViewById(R.id.rlTopInstructions),
                hintText = requireView().findViewById(R.id.tvInstructionsTop)
            )

            // set width and height of center loading animation
            val doubleBounce = DoubleBounce()
            requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.indeterminateDrawable =
                doubleBounce
            requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.layoutParams?.let {
                // The spinner is sized to a quarter of the display's short side. For example, a
                // short side of 1080 gives a 270 by 270 box after toInt truncates.
                it.height = (DisplayUtil.getShortSide(this.context) / 4).toInt()
                it.width = (DisplayUtil.getShortSide(this.context) / 4).toInt()
            }
            // Forces a redraw so that the new drawable and size take effect.
            requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.invalidate()
        }

        if (scanBottomInstructionsView == null) {
            scanBottomInstructionsView = ScanProgressController(
                context = requireContext(),
                scanConfig = scanConfig,
                branding = branding,
                rootLayout = requireView().findViewById(R.id.rlBottomInstructions),
                connectingText = requireView().findViewById(R.id.tvInstructionsBottomInitialConnecting),
                progressBar = requireView().findViewById(R.id.pbInstructionsBottomProgress),
                networkProgressBar = requireView().findViewById(R.id.pbInstructionsBottomNetwork),
                primaryText = requireView().findViewById(R.id.tvInstructionsBottom)
            )

        }

        // Initialize viewfinder for scan
        viewfinder = ViewfinderOverlay.create(
            context = requireContext(),
            displayRotation = DisplayUtil.getRotation(activity),
            usability = scanConfig.scanDesign(),
            branding = branding,
            animateResult = scanConfig.isVisualFeedbackEnabled(context = requireContext()),
            ivBracketCheck = requireView().findViewById(R.id.ivBracketCheck),
            rlCameraSlit = requireView().findViewById(R.id.rlCameraSlit),
            rlBracketLoading = requireView().findViewById(R.id.rlBracketLoading),
            rlBracketPreview = requireView().findViewById(R.id.rlBracketPreview)
        )

        // customizations for the scan screen
        when (scanConfig.scanDesign()) {
            // This design shows only the bottom progress panel and turns the center spinner off.
            // showCenterLoadingBar is never set back to true, so resumes, reconnects and
            // authentication steps skip the spinner for the rest of this fragment's life.
            AvScanConfig.AvScanDesign.CHEQUE_CARD_BACK -> {
                requireView().findViewById<RelativeLayout>(R.id.rlTopInstructions)?.visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlBottomInstructions)?.visibility =
                    View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.visibility =
                    View.INVISIBLE
                showCenterLoadingBar = false
            }
            // Both generic designs show the top hint panel and hide the bottom one, and they leave
            // the center spinner enabled. Any other design keeps the layout's own visibility.
            AvScanConfig.AvScanDesign.GENERIC_WITH_SCAN_ASSISTANT -> {
                requireView().findViewById<RelativeLayout>(R.id.rlTopInstructions)?.visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlBottomInstructions)?.visibility =
                    View.GONE
            }
            AvScanConfig.AvScanDesign.GENERIC -> {
                requireView().findViewById<RelativeLayout>(R.id.rlTopInstructions)?.visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlBottomInstructions)?.visibility =
                    View.GONE
            }
            else -> {
            }
        }

        // A new camera on every start, bound to the same callback object. startScanService
        // initializes it during onResume, and onPause releases it.
        camera = ScanCamera(
            context = requireActivity(),
            cameraConfig = scanConfig.cameraConfig(),
            cameraCallback
        )
    }
    // endregion

    // region IScanSessionDelegate sets
    override fun scanSessionAdjustExposure(exposureTarget: Double, unit: String) {
        AppLogger.logTrace(javaClass, "scanSessionAdjustExposure")
        // The unit string picks the camera call. "EV" sets exposure compensation, while "UNITLESS"
        // or an empty string sets an absolute exposure; any other unit is ignored without
        // reporting an error.
        when (unit) {
            "EV" -> camera.setExposureCompensation(exposureTarget)
            "UNITLESS", "" -> camera.setExposure(exposureTarget)
            else -> {
            }
        }
    }

    override fun scanSessionAuthenticationStarted(labelData: LabelData) {
        AppLogger.logTrace(javaClass, "scanSessionAuthenticationStarted")
        // The two controllers are called directly on the session's thread; only the viewfinder
        // message is posted to the UI thread.
        scanBottomInstructionsView?.onLabelData(labelData)
        scanTopInstructionsView?.onLabelData(labelData)
        activity?.runOnUiThread {
            // The label id is shown in base 36 and upper-cased with the root locale, so the text
            // does not depend on the device language. For example, 1295 becomes "ZZ" and 36
            // becomes "10".
            val slidString = labelData.slid.toString(36).uppercase(Locale.ROOT)
            viewfinder.onMessage(slidString)
        }
    }

    override fun scanSessionConnectionLostError() {
        AppLogger.logTrace(javaClass, "scanSessionConnectionLostError")
        // User Interface is adjusted on the UiThread.
        thread {
            scanSession?.stop()
            scanSession = null
            // Schedule a restart of the scan session after 5000ms
            schedulingTimer?.cancel()
            // Cancelling first keeps at most one restart pending. The restart runs on the timer
            // thread 5000 ms later and only if a device map exists from onCameraInfoChanged.
            // onPause cancels the timer, and a timer scheduled after that does not restart the
            // paused fragment.
            schedulingTimer = Timer()
            schedulingTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // avasDeviceMapBuilder exists only after the camera has reported its info.
                    // isResumed is read here on the timer thread.
                    if (avasDeviceMapBuilder != null && isResumed) {
                        // The new session reuses the device map built in onCameraInfoChanged, so
                        // the restart needs no new camera info.
                        scanSession = AvScanSession(
                            context = requireContext(),
                            iScanSessionDelegate = this@ScanFragment,
                            scanConfig = scanConfig,
                            avasDeviceMapBuilder = avasDeviceMapBuilder!!
                        )
                        scanSession?.start()
                    }
                }
            }, 5000L)

            // UI feedback
            activity?.runOnUiThread {
                // Returns the screen to its connecting look while the restart is pending: the
                // brackets are cleared and both controllers show connecting.
                viewfinder.clearBrackets()

                scanBottomInstructionsView?.setConnecting(true)
                scanTopInstructionsView?.setConnecting(true)
                if (showCenterLoadingBar)
                    requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.visibility =
                        View.VISIBLE
            }
        }
    }

    override fun scanSessionDidCompleteWithResult(scanResult: AvScanResult) {
        AppLogger.logTrace(javaClass, "scanSessionWillAuthenticateWithResult")
        activity?.runOnUiThread {

            // ERROR is reported as an UNKNOWN unrecoverable error with a fixed message, and
            // CANCELED does nothing. Any other result plays the configured sound or vibration and
            // runs the result animation, and flowDelegate receives the result only when that
            // animation finishes.
            when (scanResult.authenticationResult) {
                AuthenticationResult.ERROR -> {
                    // Already on the UI thread, but scanSessionUnexpectedError posts again, so the
                    // delegate call happens on a later turn of the main loop.
                    scanSessionUnexpectedError(
                        AvScanError.UNKNOWN,
                        "Core reported an error."
                    )
                }
                AuthenticationResult.CANCELED -> {}
                else -> {
                    FeedbackHandler.playFeedback(
                        context = requireContext(),
                        sound = branding.scanDoneSound(context = requireContext()),
                        playSound = scanConfig.isAcousticFeedbackEnabled(context = requireContext()),
                        playVibration = scanConfig.isHapticFeedbackEnabled(context = requireContext())
                    )
                    viewfinder.showAuthenticationResult(scanResult.authenticationResult) {
                        // and when animation is done, we want to continue
                        flowDelegate.avScanDidCompleteWithResult(scanResult)
                    }
                }
            }

            // Runs for every result, including ERROR and CANCELED, so both controllers always
            // leave their scanning state and the spinner is hidden.
            scanBottomInstructionsView?.setScanState(ScanStep.AuthenticationCompleted)
            scanTopInstructionsView?.setScanState(ScanStep.AuthenticationCompleted)
            if (showCenterLoadingBar)
                requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.visibility =
                    View.INVISIBLE
        }
    }

    override fun scanSessionLabelDetected(distanceRating: AvScanSession.DistanceRating?) {
        AppLogger.logTrace(javaClass, "scanSessionLabelDetected")
        // Called on the session's thread before the UI update is posted.
        camera.start()
        activity?.runOnUiThread {
            scanBottomInstructionsView?.showDistanceFeedback(distanceRating)
            scanTopInstructionsView?.showDistanceFeedback(distanceRating)
            // The same rating, which may be null, goes to both controllers and to the overlay.
            viewfinder.onSessionEvent(distanceRating)
        }
    }

    override fun scanSessionReadyToScan() {
        AppLogger.logTrace(javaClass, "scanSessionReadyToScan")
        activity?.runOnUiThread {
            // The delegate is told first. The spinner is then hidden whether or not
            // showCenterLoadingBar is set; when it is not set, the spinner was already invisible.
            flowDelegate.avReadyToScan()
            viewfinder.clearBrackets()
            viewfinder.startScanning()
            scanBottomInstructionsView?.setScanState(ScanStep.FindingLabel)
            scanTopInstructionsView?.setScanState(ScanStep.FindingLabel)
            requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.visibility =
                View.INVISIBLE
        }
        // push last location entry
        locationService?.lastLocation?.let { location ->
            scanSession?.receiveLocation(location)
        }
    }

    override fun scanSessionTorchSwitch(targetState: Boolean) {
        AppLogger.logTrace(javaClass, "scanSessionTorchSwitch")
        // The state is stored at once on the calling thread, and the camera and icon are updated
        // on the UI thread. A menu tap and a session request therefore both end in the same field.
        isTorchOn = targetState
        activity?.runOnUiThread {
            camera.setFlash(isTorchOn)
            setTorchIcon()
        }
    }

    override fun scanSessionUnexpectedError(
        error: AvScanError,
        errorMessage: String,
        errorUrl: URL?
    ) {
        // The message is only logged; flowDelegate receives the error and the optional URL.
        AppLogger.logError(javaClass, "scanSessionUnexpectedError: $errorMessage")
        activity?.runOnUiThread {
            flowDelegate.avUnrecoverableError(error, errorUrl)
        }
    }

    override fun scanSessionWillCompleteWithResult(authenticationResult: AuthenticationResult) {
        AppLogger.logTrace(javaClass, "scanSessionBeginAuthenticateWithResult")
        activity?.runOnUiThread {
            // Applies the same connecting look as a lost connection, but schedules no restart. It
            // stays until scanSessionDidCompleteWithResult hides the spinner and sets the
            // completed step.
            viewfinder.clearBrackets()

            scanBottomInstructionsView?.setConnecting(true)
            scanTopInstructionsView?.setConnecting(true)
            if (showCenterLoadingBar)
                requireView().findViewById<ProgressBar>(R.id.pbLoadingScanCenter)?.visibility =
                    View.VISIBLE
        }
    }
    // endregion

    // region Utility Functions
    protected fun setTorchIcon() {
        // The icon follows isTorchOn, so it must be called after every change to that field to
        // stay in step with the camera.
        val torchIcon =
            if (isTorchOn) R.drawable.ic_torch_on_state else R.drawable.ic_torch_off
        menuTorchItem?.setIcon(torchIcon)
    }

    /**
     * Init CameraCallback listener
     */
    protected fun setupCameraCallback(): CameraDelegate {
        // One object serves every ScanCamera this fragment creates, and its methods read the
        // fragment's current fields at call time.
        return object : CameraDelegate {

            /**
             * Callback when camera info is available; creates the scan session
             */
            override fun onCameraInfoChanged(
                cameraSelected: AvasCameraInfo,
                camerasAvailable: List<AvasCameraInfo>,
                frameWidth: Int,
                frameHeight: Int
            ) {
                // Built from the selected and the available cameras and kept in a field, so a
                // restart after a lost connection can build a new session from the same map.
                avasDeviceMapBuilder = AvasDeviceMapBuilder(
                    context = requireContext(),
                    scanConfig = scanConfig,
                    cameraSelected = cameraSelected,
                    camerasAvailable = camerasAvailable
                )

                // The session is created here because it needs the camera info. It is started only
                // on the UI thread, together with the logo animation.
                scanSession = AvScanSession(
                    context = requireContext(),
                    iScanSessionDelegate = this@ScanFragment,
                    scanConfig = scanConfig,
                    avasDeviceMapBuilder = avasDeviceMapBuilder!!
                )

                // get frame width and height
                this@ScanFragment.frameWidth = frameWidth
                this@ScanFragment.frameHeight = frameHeight

                // init top ImageView animation
                activity?.runOnUiThread {
                    // When the logo animation ends, it applies the configured initial torch state.
                    startInitTopLogoAnimation()
                    scanSession?.start()
                }
            }


            /**
             * Callback for each captured frame
             */
            override fun onFrameCaptured(
                frameEncoding: FrameEncoding, imageData: ByteArray,
                frameWidth: Int, frameHeight: Int, captureInfo: CaptureInfo
            ) {
                // Frames that arrive before the viewfinder has reported its region (viewport still
                // null), or while no session exists, are dropped.
                viewport?.let {
                    scanSession?.receiveFrame(
                        frameEncoding, imageData, frameHeight, frameWidth,
                        it, captureInfo
                    )
                }
            }


            /**
             * Callback in case of camera problems
             */
            override fun cameraProblemCallback(errorMessage: String) {
                // Camera faults take the same path as session errors: they become
                // CAMERA_UNAVAILABLE and reach flowDelegate on the UI thread.
                this@ScanFragment.scanSessionUnexpectedError(
                    AvScanError.CAMERA_UNAVAILABLE, errorMessage
                )
            }
        }
    }


    /**
     * Method to start a logo animation at the beginning
     * of the ScanSession
     */
    protected fun startInitTopLogoAnimation() {
        // Both axes animate 0.1 to 1.3 to 1.0 over INIT_ANIMATION_TIME, so the icon grows past its
        // size and settles back.
        val scaleXAnim = ObjectAnimator.ofFloat(
            requireView().findViewById<AppCompatImageView>(R.id.ivTopBarIcon), "scaleX", 0.1f, 1.3f, 1.0f
        )
        scaleXAnim.duration = INIT_ANIMATION_TIME

        val scaleYAnim = ObjectAnimator.ofFloat(
            requireView().findViewById<AppCompatImageView>(R.id.ivTopBarIcon), "scaleY", 0.1f, 1.3f, 1.0f
        )
        scaleYAnim.duration = INIT_ANIMATION_TIME
        // Listener
        scaleYAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Only the Y animation has a listener. Both animations share one duration and start
            // together, so a single end event suffices, and the torch switches only after the logo
            // has settled.
            override fun onAnimationEnd(animation: Animator) {
                camera.setFlash(scanConfig.cameraConfig().isTorchInitiallyOn())
                setTorchIcon()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

        })

        // Show icon at top toolbar
        scaleXAnim.start()
        scaleYAnim.start()
        // Set after the animations start; onStart left the icon invisible.
        requireView().findViewById<AppCompatImageView>(R.id.ivTopBarIcon).visibility = View.VISIBLE
    }


    protected fun startScanService() {
        // Started on every scan start to match the stop in onPause; the call does nothing when
        // location is not required.
        locationService?.startLocationUpdates()
        // Cleared before adding, so the container never holds two previews.
        requireView().findViewById<FrameLayout>(R.id.flCameraPreview).removeAllViews()
        // If init fails, the error is reported and nothing else happens: no preview, no viewfinder
        // region and, since the camera never reports its info, no session.
        if (!camera.init()) {
            // report an error if camera initialization failed
            scanSessionUnexpectedError(
                AvScanError.CAMERA_UNAVAILABLE,
                "Camera initialization issue."
            )
            return
        }
        // Add it to the view
        requireView().findViewById<FrameLayout>(R.id.flCameraPreview).post {
            // The add is posted to a later turn of the main thread instead of running inline.
            requireView().findViewById<FrameLayout>(R.id.flCameraPreview)
                .addView(camera.previewView())
        }
        // Init viewfinder
        camera.previewView()?.let { previewView ->
            previewView.post {
                // The callback receives the region in normalized coordinates and turns it into the
                // viewport that onFrameCaptured requires before it passes any frame on.
                viewfinder.initialize(previewView) { normalizedRect ->
                    AppLogger.logTrace(
                        javaClass,
                        "RoI normalizedRect; x:" + normalizedRect!!.centerX() +
                                " y:" + normalizedRect.centerY() +
                                " widthCore:" + normalizedRect.width() +
                                " heightCore:" + normalizedRect.height()
                    )

                    // Set Focus area
                    if (delayFocusAreaCounter.get() == 0) {
                        // A separate get and set; the counter is replaced in onResume, so the area
                        // is applied once per resume.
                        delayFocusAreaCounter.set(1)
                        // A fixed focus area is applied rather than the reported region.
                        camera.setFocusMeteringAreas(listOf(FocusArea(0.5, 0.5, 0.3, 0.3)))
                    }

                    // Set viewport in order to send frames to Core
                    viewport = Viewport(
                        normalizedRect.centerY().toDouble(), normalizedRect.centerX()
                            .toDouble(), normalizedRect.height().toDouble(),
                        normalizedRect.width().toDouble()
                    )
                    AppLogger.logTrace(
                        javaClass,
                        "Viewfinder viewport;" + " x:" + viewport?.xCore +
                                " y:" + viewport?.yCore +
                                " widthCore:" + viewport?.widthCore +
                                " heightCore:" + viewport?.heightCore
                    )

                }
            }
        }
    }
    // endregion

    // region Companion Object
    companion object {
        const val LOCATION_PERMISSIONS_REQUEST_OPTIONAL = 101
        const val CAMERA_PERMISSIONS_REQUEST_MANDATORY = 100
        const val MOVING_CAMERA_PREVIEW_TIME = 20000L
        /**
         * Duration in milliseconds for both logo scale animations.
         */
        const val INIT_ANIMATION_TIME = 500L
        /**
         * These keys are written by newInstance and read back in onCreate; they must match.
         */
        private const val BRANDING = "branding"
        private const val SCAN_CONFIG = "scanConfig"

        fun newInstance(
            branding: AvBranding, scanConfig: AvScanConfig
        ): AvScanFragment {

            // newInstance stores both objects under the same keys that onCreate reads, so the
            // returned fragment's onCreate can read both arguments.
            val arguments = Bundle()
            arguments.putSerializable(BRANDING, branding)
            arguments.putSerializable(SCAN_CONFIG, scanConfig)
            val fragment = AvScanFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
    // endregion
}
