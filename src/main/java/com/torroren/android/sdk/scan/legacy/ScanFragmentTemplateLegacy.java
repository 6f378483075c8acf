package com.torroren.android.sdk.scan.legacy;

import app.device.ScreenMetrics;
import app.log.AppLogger;
import app.sdk.marker.Marker;
import app.device.FeedbackHandler;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.commons.callbacks.FinishCallback;
import com.torroren.android.sdk.commons.settings.AvSdkSettings;
import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.configs.AvBranding;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.camera3.CameraController;
import com.torroren.android.sdk.scan.camera3.CameraDelegate;
import com.torroren.android.sdk.scan.dialog.PermissionInfoDialogFactory;
import com.torroren.android.sdk.scan.result.listener.ScanListener;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.services.ServiceController;
import com.torroren.android.sdk.scan.viewfinder.bracket.BracketController;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 *
 * Legacy helper fragment, containing all functionality except actual layout necessary for scanning a label.
 *
 */
@SuppressWarnings("deprecation")
public class ScanFragmentTemplateLegacy extends Fragment implements ScanListener {

    /** Control of the scanner core */
    public CoreLegacy coreControlLegacy;

    /** callback delegate for core from flow side */
    public CoreDelegateLegacy coreDelegate;

    /** branding of our scanner, e.g when finding a label */
    public AvBranding branding = new AvBranding();

    /** configuration of the scanner, e.g. camera settings */
    public AvScanConfig scanConfig = new AvScanConfig();

    /** callback delegate to the flow controller */
    public IAvFlowDelegate flowDelegate = null;

    /** Camera stuffs */
    protected CameraDelegate cameraCallbackLegacy;
    public CameraController cameraControlLegacy = new CameraController();

    /** state of torch */
    private Boolean isTorchOn = true;

    /** timer that retries setting up the core after a connection failure */
    protected Timer networkReconnectionTimer;

    /** Service controller instance */
    protected ServiceController serviceControl;

    /** Simple alert dialog stuffs */
    protected Marker simpleAlertDialog = new Marker();

    /** Viewfinder packet */
    protected BracketController viewfinderLegacy = new BracketController();

    /** Our views **/
    protected RelativeLayout rlTopBar;
    protected FrameLayout flScanView;
    protected ImageView ivBracketCheck;
    protected ImageView ivTopBarIcon;
    public RelativeLayout rlCameraSlit;
    public RelativeLayout rlIntro;
    public RelativeLayout rlBracketLoading;
    public FrameLayout flCameraPreview;
    public RelativeLayout rlBracketPreview;

    /** Options menu item for torch, so we can change icon  **/
    private MenuItem menuTorchItem;

    /** Housekeeping variable, so the bracket is not shown before both camera start and label finding have been reported */
    private AtomicBoolean bracketInit = new AtomicBoolean(false);

    /** Permission info dialog, so it is not shown twice at the same time */
    protected AlertDialog permissionAlertDialog = null;

    /** durations for all animations */
    protected static long DURATION = 1200L;

    /**
     * Handling permissions
     */
    private final ActivityResultLauncher<String> requestCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (!isGranted) {
                    // A refusal ends the scan through the flow delegate. A grant does nothing
                    // here, and scanning starts from onResume once the camera permission is found
                    // granted.
                    avError(IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_ONCE, getResources().getString(R.string.ResultNoCameraAvailable));
                }
            });

    private void avError(IAvFlowDelegate.AvScanError errorType, String detailMessage) {
        // The error is posted to the UI thread, so this method needs an attached activity. Only
        // the error type reaches the flow delegate, and the detail is always null.
        getActivity().runOnUiThread(() -> flowDelegate.avUnrecoverableError(errorType, null));
    }

    /**
     * The grant result is not used here. The permission state is checked again in onResume.
     */
    private final ActivityResultLauncher<String> requestLocationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> isGranted.booleanValue());

    private void showPermissionInfoDialog(Context context, AvBranding branding, String title, String message, String positiveButtonText, String negativeButtonText, final Function0<Unit> onPositiveAction, final Function0<Unit> onNegativeAction) {
        // A new dialog is only created when no earlier one is still showing, so repeated resumes
        // do not stack permission dialogs.
        if (permissionAlertDialog == null || !permissionAlertDialog.isShowing()){
            permissionAlertDialog = PermissionInfoDialogFactory.INSTANCE.createDialog(
                    context,
                    branding,
                    title,
                    message,
                    positiveButtonText,
                    negativeButtonText,
                    onPositiveAction,
                    onNegativeAction
            );
        }
    }

    /**
     * Lets the result be animated on the flow's UI
     * @param scanDoneDrawable proper drawable for the result so it makes the right animation
     * @param finished will call the callback when finished
     * @param authenticated plays the scan done feedback when set
     */
    protected void animateForResult(int scanDoneDrawable, FinishCallback finished, boolean authenticated) {
        if (authenticated) {
            FeedbackHandler.INSTANCE.playFeedback(getContext(), branding.scanDoneSound(getContext()),
                    scanConfig.isAcousticFeedbackEnabled(getContext()), scanConfig.isHapticFeedbackEnabled(getContext()));
        }

        // Without a bracket view nothing is animated, and finished is called at once.
        if (viewfinderLegacy.getBracketView() != null) {
            ivBracketCheck.setBackgroundResource(scanDoneDrawable);
            // The check takes the bracket's size and position, so it replaces the bracket, which
            // is hidden just below.
            ivBracketCheck.getLayoutParams().width = (int)viewfinderLegacy.getBracketView().size;
            ivBracketCheck.getLayoutParams().height = (int)viewfinderLegacy.getBracketView().size;
            ivBracketCheck.setX(viewfinderLegacy.getBracketView().left);
            ivBracketCheck.setY(viewfinderLegacy.getBracketView().top);
            ivBracketCheck.requestLayout();
            viewfinderLegacy.getBracketView().setVisibility(View.INVISIBLE);
            ivBracketCheck.setVisibility(View.VISIBLE);
            ivBracketCheck.setAlpha(1.0f);

            //animate the alpha of the check down
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(ivBracketCheck, "alpha", 1f, 0.8f, 0.7f, 0.0f);
            // Four alpha values over 1200 ms give three 400 ms segments: 1 to 0.8, 0.8 to 0.7, and
            // 0.7 to 0.
            alphaAnim.setDuration(DURATION);
            alphaAnim.start();

            //animate a little pop
            ObjectAnimator animX = ObjectAnimator.ofFloat(ivBracketCheck, "scaleX", 0.0f, 1.2f, 1.2f, 0.7f, 2.0f, 4.0f );
            // Six scale values give five 240 ms segments. The check grows to 1.2, holds, dips to
            // 0.7, and then blows up to 4x while it fades out.
            animX.setDuration(DURATION);
            animX.start();

            ObjectAnimator animY = ObjectAnimator.ofFloat(ivBracketCheck, "scaleY", 0.0f, 1.2f, 1.2f, 0.7f, 2.0f, 4.0f);
            animY.setDuration(DURATION);
            // All three animators share DURATION, so the end of scaleY marks the end of the whole
            // effect, and only this animator reports completion.
            animY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (finished != null)
                        finished.onFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });
            animY.start();
        } else if (finished != null) {
            finished.onFinished();
        }
    }

    @Override
    public void authenticating(String slid) {
        flowDelegate.avScanningLabel(slid);
    }

    @Override
    public void authenticationCompleted(AvScanResult result) {
        onAuthenticationShowResult(result);
    }

    @Override
    public void connectionFailure() {
        CoreLegacy.telemetryValue(TelemetryKey.A_CORE_FINISH.toString(), "onConnectionFailure");
        // The failed core is finalized before the reconnection timer starts, and the timer's
        // initCore sets it up again.
        coreControlLegacy.finalize();
        //let's stop and then start the timer
        if (viewfinderLegacy != null)
        {
            viewfinderLegacy.showNoServerConnection(this);
            // The timer is only started when there is a viewfinder to show the no-connection
            // state.
            startTimer();
        }
    }

    /**
     * Sizes the top bar like an action bar and sets the branded logo
     */
    protected void customizeActionBar() {
        // Matches the top bar height to the system action bar size.
        rlTopBar.getLayoutParams().height = (int)ScreenMetrics.getActionBarSize(getContext());
        ivTopBarIcon.setImageDrawable(getResources().getDrawable(branding.scanLogo(getContext())));
    }

    @Override
    public void findingLabel() {
        flowDelegate.avReadyToScan();
        // getAndSet returns the previous value, so whichever of findingLabel and
        // cameraStartedCallback runs first only sets the flag, and the second one shows the
        // bracket. This keeps the bracket hidden until both the core and the camera have reported
        // in.
        if (bracketInit.getAndSet(true)) {
            showBracket();
        }
    }

    /**
     * initial stuff
     */
    protected void init() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Keeps the display on while scanning, because no touch input is expected while a label is
        // being held up.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void initBracketAnimationFinished() {
        CoreLegacy.telemetryEvent(TelemetryKey.A_BRACKET_INIT_ANIMATION.toString());
    }

    public void initCamera()
    {
        // The old preview is removed first, so a repeated init leaves only one preview view.
        flCameraPreview.removeAllViews();
        cameraCallbackLegacy = setupCameraCallback();
        // A null delegate skips camera setup without reporting an error.
        if (cameraCallbackLegacy == null) {
            return;
        }
        if (!cameraControlLegacy.initialize(getActivity(), scanConfig.cameraConfig(), cameraCallbackLegacy)) {
            avError(IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE, getResources().getString(R.string.ResultNoCameraAvailable));
            return;
        }
        // Tapping the camera slit focuses again: the controller's stop() runs tap-to-focus.
        rlCameraSlit.setOnClickListener(v -> cameraControlLegacy.stop());
        flCameraPreview.addView(cameraControlLegacy.getPreviewView());
    }

    public void initCore() {
        // The fragment is attached as flow controller before core setup, so events raised during
        // setup reach it.
        coreDelegate.setFlowController(this);
        coreControlLegacy.setup(getActivity(), getActivity().getClass(), cameraControlLegacy, scanConfig);
    }

    @Override
    public void labelDetected() {
        updateCameraFocusTimer();
    }

    @Override
    public void networkBusyStateChanged(boolean busy, StateLegacy state) {

    }

    /**
     * This shows the results that authenticate or mention counterfeit /not found
     * @param result the result which is shown here
     */
    public void onAuthenticationShowResult(AvScanResult result)
    {
        var finished = new FinishCallback() {
            @Override
            public void onFinished() {
                flowDelegate.avScanDidCompleteWithResult(result);
            }
        };

        int symbol = 0;
        boolean authentic = false;
        // Authentic results show the check with feedback, and counterfeit results show the red
        // cross without feedback. Any other result skips the animation and completes at once.
        switch (result.getAuthenticationResult()) {
            case AUTHENTIC:
                symbol = branding.bracketCheck(getContext());
                authentic = true;
                break;
            case COUNTERFEIT:
                symbol = branding.bracketCrossRed(getContext());
                authentic =false;
                break;
            default:
                finished.onFinished();
                return;
        }
        animateForResult(symbol, finished, authentic);
    }

    @Override
    public void onPause() {
        // Scanning is torn down before the fragment pauses and is rebuilt by onResume.
        shutDownScanService();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menuTorchItem = menu.findItem(R.id.menu_action_torch_on_off);
        // Each time the menu is prepared, the torch state is reset to the configured initial
        // value, and the icon follows it.
        isTorchOn = scanConfig.cameraConfig().isTorchInitiallyOn();
        int id = isTorchOn ? R.drawable.ic_torch_on_state : R.drawable.ic_torch_off;
        menuTorchItem.setIcon(ResourcesCompat.getDrawable(getResources(), id, null));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh flag on every resume, so a resumed session needs both the camera start and the
        // label search again before the bracket is shown.
        bracketInit = new AtomicBoolean(false);
        customizeActionBar();
        ivBracketCheck.setVisibility(View.INVISIBLE);

        var preferences = new AvSdkSettings(getContext());

        // Check permissions for Camera and Location
        if (getContext().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is false both before the first request and after a permanent
            // denial. The stored first-time flag tells those two cases apart in the branch below.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                // User denied the permission for the first time, show rationale and ask again
                showPermissionInfoDialog(
                        requireContext(),
                        branding,
                        requireContext().getResources().getString(R.string.AlertCameraPermissionTitle),
                        requireContext().getResources().getString(R.string.AlertCameraPermissionMessage),
                        requireContext().getResources().getString(R.string.AlertPermissionContinue),
                        "",
                        () -> {
                            // This is the precise moment when the system permission dialog will be shown
                            requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
                            return Unit.INSTANCE;
                        },
                        () -> {
                            // Do nothing
                            return null;
                        });
            } else {
                // The flag is cleared before the dialog is shown. On a later resume without a
                // grant and without a rationale, the camera denial is therefore treated as
                // permanent.
                if (preferences.isFirstTimeAskingCameraPermission()) {
                    // User is asked for the permission the first time
                    preferences.setFirstTimeAskingCameraPermission(false);
                    showPermissionInfoDialog(
                            requireContext(),
                            branding,
                            requireContext().getResources().getString(R.string.AlertCameraPermissionTitle),
                            requireContext().getResources().getString(R.string.AlertCameraPermissionMessage),
                            requireContext().getResources().getString(R.string.AlertPermissionContinue),
                            "",
                            () -> {
                                // This is the precise moment when the system permission dialog will be shown
                                requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
                                return Unit.INSTANCE;
                            },
                            () -> {
                                // Do nothing
                                return null;
                            });
                } else {
                    // Scanner closes, show permission denied info
                    avError(IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY, getResources().getString(R.string.ResultNoCameraAvailable));
                }
            }
        } else {
            // Location is optional. Once it has been declined, it is never requested again, and
            // scanning starts without it.
            if (getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !preferences.isLocationPermissionDenied()) {
                // After an earlier refusal, the system dialog is launched directly with no info
                // dialog. Scanning is not started here, because the launcher's result is ignored.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // User denied the permission for the first time, ask again
                    requestLocationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    // This branch covers both the first request and a permanent denial, told apart
                    // by the stored flag.
                    if (preferences.isFirstTimeAskingLocationPermission()) {
                        // User is asked for the permission the first time
                        preferences.setFirstTimeAskingLocationPermission(false);
                        showPermissionInfoDialog(
                                requireContext(),
                                branding,
                                requireContext().getResources().getString(R.string.AlertLocationPermissionTitle),
                                requireContext().getResources().getString(R.string.AlertLocationPermissionMessage),
                                requireContext().getResources().getString(R.string.AlertPermissionContinue),
                                requireContext().getResources().getString(R.string.AlertLocationPermissionContinue),
                                () -> {
                                    // This is the precise moment when the system permission dialog will be shown
                                    requestLocationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                                    return Unit.INSTANCE;
                                },
                                () -> {
                                    // User declined the location permission
                                    preferences.setLocationPermissionDenied(true);
                                    // Declining the info dialog records the denial, so later
                                    // resumes go straight to scanning.
                                    startScanService();
                                    return Unit.INSTANCE;
                                });
                    } else {
                        // User denied location permission permanently
                        preferences.setLocationPermissionDenied(true);
                        // A permanent denial is recorded too, and scanning starts without
                        // location.
                        startScanService();
                    }
                }
            } else {
                // Camera permission granted, location permission granted or already declined
                startScanService();
            }
        }
    }

    /**
     * Shows the animation that we use upon scanning
     * @param result to be shown
     */
    public void onShowAnimateResultEvent(AvScanResult result, boolean authenticated)
    {
        AppLogger.Companion.log("ScanFragment, onShowAnimateResultEvent");

        var finished = new FinishCallback() {
        @Override
            public void onFinished() {
                flowDelegate.avScanDidCompleteWithResult(result);
            }
        };
        animateForResult(branding.bracketCrossBlue(getContext()), finished, authenticated);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected boolean onTorchOnOffClicked()
    {
        // The flag is flipped first, and the new value is applied to the camera. Returning true
        // marks the click as handled.
        setTorch(isTorchOn = !isTorchOn);
        return true;
    }

    public void setTorch(boolean on) {
        cameraControlLegacy.setTorchEnabled(on);
        isTorchOn = on;
        CoreLegacy.telemetryValue(TelemetryKey.A_FLASH_ON_OFF.toString(), on ? "ON" : "OFF");
        // The menu item is null until onPrepareOptionsMenu has run. Before that, only the camera
        // and telemetry are updated.
        if (menuTorchItem != null)
        {
            int id = on ? R.drawable.ic_torch_on_state : R.drawable.ic_torch_off;
            menuTorchItem.setIcon(id);
        }
    }

    /** Sets up the camera callback
     *  from our point of view, two things are important. The callback we start a thread where we push the frames into the core.
     *  The second one is the start callback, which is fired when the camera between its initialization and its actual take-off  */
    protected CameraDelegate setupCameraCallback()
    {
        return new CameraDelegate() {
            @Override
            public void cameraFrameCallback(byte[] data, com.torroren.avcore.legacy.CoreLegacy.FrameEncoding encoding, int width, int height) {
                // Each frame is posted to the core on its own new thread. Frames that arrive
                // before the viewfinder has a viewport are dropped, and the torch state is read
                // when the frame is posted.
                new Thread(() -> {
                    var viewport = viewfinderLegacy.getViewport();
                    if ( viewport != null) {
                        coreControlLegacy.postFrame(encoding, data,
                                                    width, height, viewport, isTorchOn);
                    }
                }).start();
            }

            @Override
            public void cameraProblemCallback(String message) {
                flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.UNKNOWN,null);
            }

            @Override
            public void cameraStartedCallback(int frameWidth, int frameHeight) {
                // This is the camera half of the bracketInit handshake. The bracket only appears
                // if findingLabel has already run, or when it runs later.
                if (bracketInit.getAndSet(true)) {
                    showBracket();
                }
            }
        };
    }

    public void showAnimatedErrorResult(AvScanResult result, boolean authenticated)
    {
        onShowAnimateResultEvent(result, authenticated);
    }

    protected void showBracket()
    {
        AppLogger.Companion.log("ScanFragment showBracket");

        try {

            if (rlBracketLoading != null) {
                rlBracketLoading.removeAllViews();
            }
            // The configured torch state is applied when the bracket appears, which overrides any
            // earlier toggle.
            setTorch(scanConfig.cameraConfig().isTorchInitiallyOn());

            viewfinderLegacy.initBracket(getActivity(), rlIntro, scanConfig.cameraConfig());
            // The bracket view is made non-clickable so it does not take taps meant for the views
            // beneath it.
            viewfinderLegacy.getBracketView().setClickable(false);
            rlBracketPreview.addView(viewfinderLegacy.getBracketView());
            viewfinderLegacy.getBracketView().setVisibility(View.VISIBLE);
            viewfinderLegacy.animateBracketIn(this);
            CoreLegacy.telemetryEvent(TelemetryKey.A_PREVIEW_SCREEN_LOADED.toString());

        } catch (Exception e) {

            // A failure while building the bracket is only logged, and scanning continues without
            // a bracket.
            AppLogger.Companion.log("ScanFragment - showBracket", e);
        }
    }

    /**
     * Shows a long toast, e.g. for testing
     * @param text text of the toast
     */
    public void showToast(String text)
    {
        Toast.makeText(getActivity(),text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showUnexpectedError(String extraInfo, boolean isFinal) {
        // Every unexpected error ends the scan as UNKNOWN, whatever isFinal says.
        flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.UNKNOWN,null);
    }

    @Override
    public void showUpdateRequired() {
        flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.OUTDATED,null);
    }

    @Override
    public void showUsabilityId() {

    }

    protected void shutDownScanService() {

        /* disconnect the core so it doesnt fire while in background */
        coreDelegate.setFlowController(null);
        // Camera, reconnection timer and core are shut down after the flow controller is detached,
        // so no late callback reaches a paused fragment.
        cameraControlLegacy.release();

        // The timer is cancelled and cleared, so it cannot call initCore after the pause.
        if (networkReconnectionTimer != null) {
            networkReconnectionTimer.cancel();
            networkReconnectionTimer = null;
        }

        coreControlLegacy.stopServices(getActivity());
        CoreLegacy.telemetryValue(TelemetryKey.A_CORE_FINISH.toString(),"onPause");
        coreControlLegacy.finalize();
        viewfinderLegacy.cancelAnimations();
        // The views are cleared so the next startScanService and showBracket can add the preview
        // and bracket again without duplicates.
        rlBracketLoading.removeAllViews();
        rlBracketPreview.removeAllViews();
        flCameraPreview.removeAllViews();
    }

    protected void startScanService()
    {
        initCore();
        initCamera();
    }

    protected void startTimer() {
        networkReconnectionTimer = new Timer();
        // The first check runs after 1000 ms and then every 1000 ms on the timer's background
        // thread, until a check finds the service online or shutDownScanService cancels the timer.
        networkReconnectionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (serviceControl.isOnline())
                {
                    if (networkReconnectionTimer != null)
                    {
                        networkReconnectionTimer.cancel();
                    }
                    // The timer is cancelled before the core is set up again, so one successful
                    // check leads to exactly one initCore call. This call runs on the timer
                    // thread.
                    initCore();
                }
            }
        }, 1000, 1000);
    }

    /**
     * resets the camera focus handling once a label has been detected
     */
    protected void updateCameraFocusTimer()
    {
        try {
            cameraControlLegacy.resume();
        }
        catch (NullPointerException ne)
        {
            // An uninitialized camera here is only logged as a warning, so label detection keeps
            // running.
            AppLogger.Companion.warn(ne.getMessage());
        }
    }
}
