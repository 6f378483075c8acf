/*
 * Runs a camera through the legacy android.hardware.Camera API behind the CameraBackend interface.
 * It owns a SurfaceView, and when that view's surface is created it opens the camera, sets its
 * orientation and parameters, sizes and places the preview, starts focusing and preview, and
 * reports camera info to the CameraDelegate. Preview frames then flow through a
 * PreviewFrameForwarder to the same delegate. Preview size, layout size, position and orientation
 * are also written to static ScreenMetrics fields. Exposure, flash and focus calls do nothing
 * while no camera is open. stop releases the camera and detaches the surface callback.
 */
package com.torroren.android.sdk.scan.camera.camera1;

import app.device.DisplayUtil;
import app.device.ScreenMetrics;
import app.log.AppLogger;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera.focus.FocusArea;
import com.torroren.android.sdk.scan.camera.CameraBackend;
import com.torroren.android.sdk.scan.camera.CameraDelegate;
import com.torroren.android.sdk.scan.camera2.CameraSelector;
import com.torroren.android.sdk.scan.device.Camera1ApiConfig;
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo;
import com.torroren.android.sdk.scan.session.avas.Camera1ApiAvasCameraInfo;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class Camera1Manager implements CameraBackend {

    /**
     * Listed once through the camera2 CameraManager at construction and passed unchanged with
     * every onCameraInfoChanged report.
     */
    List<AvasCameraInfo> cameraInfos;
    protected Context context;
    public SurfaceView previewView;
    private Camera1ApiConfig apiConfig;
    private Camera camera;
    private int cameraId;
    private SurfaceHolder previewHolder;
    /**
     * Replaced on each configureCamera; setExposureCompensation and setFlash write into it so
     * later frames carry the current values.
     */
    private PreviewFrameForwarder previewCallback;
    private AutoFocusController focusMetering;
    private AvCameraConfig config;
    private Camera.Size previewSize;

    private CameraDelegate callback;

    /**
     * The constructor only prepares the preview view; the camera opens later, when the view's
     * surface is created and surfaceCallback fires.
     */
    public Camera1Manager(Context context, CameraDelegate callback, Camera1ApiConfig apiConfig, AvCameraConfig config) {
        this.context = context;
        this.callback = callback;
        this.config = config;
        this.apiConfig = apiConfig;
        cameraInfos = CameraSelector.INSTANCE.getAvailableCameras((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        previewView = new SurfaceView(context);
        previewHolder = previewView.getHolder();
        // surfaceCallback is a field with an initializer, and Java runs field initializers before
        // the constructor body, so it is already set here.
        previewHolder.addCallback(surfaceCallback);
    }

    /**
     * Expects an open camera and returns null otherwise. It reads the parameters once, changes
     * them, applies them with a single setParameters call and then installs the frame forwarder
     * sized to the chosen preview. facing must describe cameraId.
     */
    private Camera1ApiAvasCameraInfo configureCamera(Camera.CameraInfo facing) {
        if (camera == null) {
            AppLogger.Companion.logWarning("No camera to configure");
            return null;
        }

        // STANDARD CAMERA SETTINGS
        Camera.Parameters parameters = camera.getParameters();

        // Preference order is off, then 60 Hz, then 50 Hz; if none is supported the device's
        // current setting is kept.
        String antibanding = pickSupportedValue(parameters.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_OFF, Camera.Parameters.ANTIBANDING_60HZ, Camera.Parameters.ANTIBANDING_50HZ);
        if (antibanding != null)
            parameters.setAntibanding(antibanding);

        // SUPPORTED PREVIEW SIZES
        AppLogger.Companion.logTrace("display size width:" + DisplayUtil.getDisplayWidth(context) + " height:" + DisplayUtil.getDisplayHeight(context));
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        AppLogger.Companion.logTrace("Supported preview sizes:");
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            AppLogger.Companion.logTrace("height: " + supportedPreviewSizes.get(i).height + " width: " + supportedPreviewSizes.get(i).width);
        }

        // Orientation is judged from the first listed size only, and the same axis is then
        // compared for every size.
        boolean isLandscape = supportedPreviewSizes.get(0).width > supportedPreviewSizes.get(0).height;
        // find preview size that is closest to 1900 in width or height (depending on orientation)
        int nearestSizeIndex = 0;
        // The seed delta uses the first size's larger side, which is the axis isLandscape picks
        // for it. For example, with sizes 1920x1080, 1280x720 and 2560x1440 the deltas are 20, 620
        // and 660, so index 0 wins. Ties keep the earlier size because the test is strictly less.
        int widthOrHeightExtractor = supportedPreviewSizes.get(0).width > supportedPreviewSizes.get(0).height ? supportedPreviewSizes.get(0).width : supportedPreviewSizes.get(0).height;
        int delta = Math.abs(widthOrHeightExtractor - 1900);
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {

            widthOrHeightExtractor = isLandscape ? supportedPreviewSizes.get(i).width : supportedPreviewSizes.get(i).height;
            int myDelta = Math.abs(widthOrHeightExtractor - 1900);
            if (myDelta < delta) {
                delta = myDelta;
                nearestSizeIndex = i;
            }
        }
        Camera.Size selectedSize = supportedPreviewSizes.get(nearestSizeIndex);

        ScreenMetrics.setPreviewWidth(selectedSize.width);
        ScreenMetrics.setPreviewHeight(selectedSize.height);

        AppLogger.Companion.logTrace("PREVIEW size width:" + selectedSize.width + " height:" + selectedSize.height);

        // Kept so openCamera can report the chosen width and height after this returns.
        previewSize = selectedSize;
        parameters.setPreviewSize(selectedSize.width, selectedSize.height);
        CoreLegacy.telemetryValue(TelemetryKey.A_PREVIEW_SIZE.toString(), selectedSize.width + ", " + selectedSize.height);

        // AUTO FOCUS
        String focusModeRequest = Camera.Parameters.FOCUS_MODE_AUTO;
        // CONTINUOUS maps to continuous-picture and MACRO to macro. Any other value, or no config,
        // keeps the auto request.
        if (apiConfig != null && apiConfig.getFocusMode() != null) {
            switch (apiConfig.getFocusMode()) {

                case CONTINUOUS:
                    focusModeRequest = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    break;
                case MACRO:
                    focusModeRequest = Camera.Parameters.FOCUS_MODE_MACRO;
                    break;
            }
        }
        // The requested mode is tried first and the rest are fallbacks in order. If none is
        // supported, focusMode is null, the mode is left unchanged and telemetry records null.
        String focusMode = pickSupportedValue(parameters.getSupportedFocusModes(),
                focusModeRequest,
                Camera.Parameters.FOCUS_MODE_MACRO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_EDOF,
                Camera.Parameters.FOCUS_MODE_EDOF
        );

        if (focusMode != null)
            parameters.setFocusMode(focusMode);
        CoreLegacy.telemetryValue(TelemetryKey.A_USED_CAMERA_FOCUS_MODE.toString(), focusMode);

        // FPS
        List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
        // Picks the range with the highest minimum, and a later entry wins a tie because of <=.
        // Values are fps × 1000. For example, [15000,30000], [30000,30000], [7500,30000] gives
        // 30000–30000.
        int minFps = supportedPreviewFpsRange.get(0)[0];
        int maxFps = supportedPreviewFpsRange.get(0)[1];

        for (int i = 0; i < supportedPreviewFpsRange.size(); i++) {
            if (minFps <= supportedPreviewFpsRange.get(i)[0]) {
                minFps = supportedPreviewFpsRange.get(i)[0];
                maxFps = supportedPreviewFpsRange.get(i)[1];
            }
        }

        parameters.setPreviewFpsRange(minFps, maxFps);
        AppLogger.Companion.logTrace("Camera1Manager, preview fps: " + minFps + ", " + maxFps);

        // AUTO-EXPOSURE LOCK
        if (parameters.isAutoExposureLockSupported())
            parameters.setAutoExposureLock(false);

        // ALL SETTINGS
        String allCamera1Configs = parameters.flatten();
        // Flattened before setParameters, so the log and telemetry show the requested values, not
        // what the driver accepted.
        AppLogger.Companion.logTrace("Camera1Manager, allCamera1Configs:" + allCamera1Configs);

        CoreLegacy.telemetryValue(TelemetryKey.A_ALL_CAMERA_CONFIGS.toString(), allCamera1Configs);

        // APPLY SETTINGS TO CAMERA
        camera.setParameters(parameters);

        // A fresh forwarder starts with null exposure and torch values; later setter calls fill
        // them in.
        previewCallback = new PreviewFrameForwarder(callback, selectedSize.width, selectedSize.height);
        camera.setPreviewCallback(previewCallback);

        // hasFlash reads the parameters just applied.
        return new Camera1ApiAvasCameraInfo(cameraId, facing.facing, hasFlash());
    }

    /**
     * Method that takes a list of preferred supported values and returns the preferred if supported,
     * or else the next best if supported, or else `null`.
     * <p>
     * Values in the list are to be supplied according to their string id. For example
     * `Camera.Parameters.ANTIBANDING_60HZ`.
     */
    private String pickSupportedValue(Collection<String> supportedRawValues, String... preferredRawValues) {

        AppLogger.Companion.logTrace("Supported values: " + supportedRawValues);

        // A null supported list, which the platform returns for a feature it does not report,
        // yields null just like no match.
        if (supportedRawValues != null) {

            for (String raw : preferredRawValues) {
                if (supportedRawValues.contains(raw)) {
                    return raw;
                }
                // TODO log warning if requested platform does not support certain value request
            }
        }

        return null;
    }

    /**
     * Synchronized with stop, so a release cannot interleave with opening and configuring.
     */
    private synchronized void openCamera() {

        try {

            int cameras = Camera.getNumberOfCameras();

            Camera.CameraInfo info = new Camera.CameraInfo();

            // Back is the default; the loop keeps the last camera whose facing matches. If none
            // matches, cameraId keeps its previous value, 0 on first use.
            int consideredCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            if (config.facing() == AvCameraConfig.CameraFacing.FRONT) {
                consideredCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            for (int i = 0; i < cameras; i++) {

                Camera.getCameraInfo(i, info);

                if (info.facing == consideredCameraFacing) {
                    cameraId = i;
                }
            }
            // The loop leaves the last enumerated camera's info behind; the report needs cameraId's.
            Camera.getCameraInfo(cameraId, info);

            // Only front-facing uses the chosen id. Back-facing uses the no-argument open, which
            // opens the first back-facing camera. A camera that is already open is reused and
            // reconfigured.
            if (camera == null && consideredCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(cameraId);
            } else if (camera == null) {
                camera = Camera.open();
            }

            // Can throw IOException, handled below. If the no-argument open found no back camera,
            // camera is null here and the RuntimeException branch handles it.
            camera.setPreviewDisplay(previewHolder);

            // calls `camera.setDisplayOrientation`:
            applyDisplayOrientation();

            Camera1ApiAvasCameraInfo static_facing_camera_info = configureCamera(info);

            // needs the preview size stored by configureCamera:
            positionPreview();

            // initialize auto-focus controller:
            focusMetering = new AutoFocusController(
                    camera, config, DisplayUtil.getRotation(context));

            // finalize
            camera.startPreview();
            // The listener gets the preview size chosen in configureCamera, not the view's layout
            // size.
            callback.onCameraInfoChanged(
                    static_facing_camera_info,
                    cameraInfos,
                    previewSize.width,
                    previewSize.height);

        } catch (RuntimeException exception) {
            // A failure part-way leaves whatever state was set, for example an opened camera,
            // which stop still releases.
            AppLogger.Companion.logError("Runtime problem when opening camera", exception);
            callback.cameraProblemCallback("Runtime error when opening camera.");
        } catch (IOException exception) {
            AppLogger.Companion.logError(exception.getMessage());
            callback.cameraProblemCallback("Runtime error when opening camera.");
        }
    }

    //==============================================================================================
    // ROTATION AND PREVIEW SIZE
    //==============================================================================================


    private FrameLayout.LayoutParams createPreviewLayoutParams() {

        // Both branches scale by softwareZoomFactor. The stored results are read back through
        // getPreviewLayoutWidth/getPreviewLayoutHeight in positionPreview.
        float ratio = ScreenMetrics.getHeightForRotation(DisplayUtil.getRotation(context))
                / ScreenMetrics.getWidthForRotation(DisplayUtil.getRotation(context));

        // Display aspect as width over height, compared below with the camera ratio as height over
        // width for the current rotation.
        float ratioSurface = DisplayUtil.getDisplayWidth(context) / DisplayUtil.getDisplayHeight(context);

        AppLogger.Companion.logTrace("Camera1Manager, setPreviewView size - PORTRAIT" + ratio + "; " + ratioSurface);

        // Example with zoom 1, display 1080×2340 and ratio 0.75: ratioSurface ≈ 0.46, so this
        // branch fills the height with 2340 and the width becomes 1755. That is wider than the
        // screen, and positionPreview shifts it.
        if (ratio >= ratioSurface) {

            int layoutHeight = (int) (DisplayUtil.getDisplayHeight(context) * config.softwareZoomFactor());

            float layoutWidth = ratio * layoutHeight;

            ScreenMetrics.setPreviewLayoutWidth(layoutWidth);
            ScreenMetrics.setPreviewLayoutHeight(layoutHeight);

            return new FrameLayout.LayoutParams((int) layoutWidth, layoutHeight);
        }
        // Otherwise the width fills the display, times the zoom factor, and the height follows
        // from the ratio.
        int layoutWidth = (int) (DisplayUtil.getDisplayWidth(context) * config.softwareZoomFactor());
        float layoutHeight = (float) layoutWidth / ratio;

        ScreenMetrics.setPreviewLayoutWidth(layoutWidth);
        ScreenMetrics.setPreviewLayoutHeight(layoutHeight);

        return new FrameLayout.LayoutParams(layoutWidth, (int) layoutHeight);
    }

    /**
     * Treats the display rotation as degrees. Example: a back camera at 90 with rotation 0 gives
     * 90, and with rotation 90 gives 0. A front camera at 270 with rotation 0 gives 270, and the
     * mirror step turns it into 90.
     */
    private void applyDisplayOrientation() {

        // default configuration
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = DisplayUtil.getRotation(context);

        // calculate rotation in degrees
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (info.orientation + degrees) % 360;
            degrees = (360 - degrees) % 360; // compensate the mirror
        } else { // back-facing
            degrees = (info.orientation - degrees + 360) % 360;
        }

        // set display orientation
        camera.setDisplayOrientation(degrees);
        // Published for other readers of ScreenMetrics.
        ScreenMetrics.orientation = degrees;
    }

    private void positionPreview() {

        FrameLayout.LayoutParams params = createPreviewLayoutParams();

        previewView.setLayoutParams(params);

        // TODO breaks if no screen space
        // horizontally centered:
        float offsetX = (DisplayUtil.getDisplayWidth(context) - ScreenMetrics.getPreviewLayoutWidth()) / 2;
        // Shifts only when the preview is wider than the display. In the 1755 vs 1080 example the
        // offset is −337.5, which centers it. Right-to-left layouts flip the sign.
        if (offsetX < 0) {
            if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
                previewView.setTranslationX(-offsetX);
            } else {
                previewView.setTranslationX(offsetX);
            }
        }

        // vertically not centered - slightly above:
        float offsetY = (DisplayUtil.getDisplayHeight(context) - ScreenMetrics.getPreviewLayoutHeight()) / 2;
        // Extra upward shift of 0.65 × height / 4, about 380 px for a 2340 px display. It is
        // applied only when the preview is taller than the display.
        float reduceYDocked = (float) ((DisplayUtil.getDisplayHeight(context) * 0.65) / 4);
        if (offsetY < 0) {
            previewView.setTranslationY(offsetY - reduceYDocked);
        }

        // getX and getY include the translations just set; the results are stored for other code.
        ScreenMetrics.setPreviewX(previewView.getX());
        ScreenMetrics.setPreviewY(previewView.getY());
    }

    //==============================================================================================
    // PUBLIC PORT
    //==============================================================================================

    @Override
    public View getPreviewView() {
        return previewView;
    }

    @Override
    public void setExposureCompensation(double exposure) {

        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();

            // Gets current exposure value, min and max value, and step
            int currentExposureValue = params.getExposureCompensation();
            int min = params.getMinExposureCompensation();
            int max = params.getMaxExposureCompensation();
            float step = params.getExposureCompensationStep();

            // Converts EV to a step index and clamps it to the device range. Example: −1.0 EV with
            // step 1/6 rounds to −6, inside −12..12.
            int steps = (int) Math.round(exposure / step);

            steps = (steps < min) ? min : steps;
            steps = (steps > max) ? max : steps;

            AppLogger.Companion.logTrace(getClass(), "setExposure, input: " + exposure + ",  range: " + min + "(dark)"
                    + " , " + max + "(bright), step: " + step + " => target: " + steps + " steps = "
                    + (steps * step) + " EV");

            params.setExposureCompensation(steps);
            camera.setParameters(params);

            // Read by the forwarder for every later frame.
            previewCallback.exposureCompensation = steps;

        } catch (Exception ex) {
            AppLogger.Companion.logError(ex.getMessage());
        }
    }

    @Override
    public void setFocusMeteringAreas(List<? extends FocusArea> list) {
        if (focusMetering != null && camera != null) {
            try {
                // ignoring given rect ATM, tapping screen to refocus on center
                focusMetering.setFocusArea(0.5f, 0.5f, DisplayUtil.getRotation(context));
            } catch (RuntimeException e) {
                AppLogger.Companion.logError("Problem with set Focus Metering area", e);
            }
        }
    }

    /**
     * hasFlash first returns false when no camera is open, so the parameter calls below only run
     * on an open camera.
     */
    @Override
    public void setFlash(boolean enable) {
        try {
            if (!hasFlash()) {
                return;
            }

            Camera.Parameters params = camera.getParameters();
            // Torch keeps the light on continuously rather than firing a flash.
            params.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);

            previewCallback.torchOn = enable;
        } catch (Exception ex) {
            AppLogger.Companion.logError(ex.getMessage());
        }
    }

    /**
     * Stopping before starting restarts the focus cycle instead of stacking a second one.
     */
    @Override
    public void start() {
        // No focus controller exists until the camera has opened.
        if (focusMetering != null) {
            focusMetering.stopFocus();
            focusMetering.startFocus();
        }
    }

    @Override
    public void setExposure(double input) {
        // The sign is inverted, so a positive input darkens. For example, 0.5 becomes −2.0 EV,
        // which is −12 steps at step 1/6.
        input = input * 4 * -1;
        setExposureCompensation(input);
    }

    public boolean hasFlash() {

        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        // The platform returns null here when flash is not supported.
        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // A list holding only off counts as having no flash.
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
            return false;
        }

        return true;
    }

    @Override
    public synchronized void stop() {

        if (focusMetering != null) {
            focusMetering.stopFocus();
        }

        // Removing the surface callback stops a later surfaceCreated from opening the camera, also
        // when it has not been opened yet.
        if (previewHolder != null && surfaceCallback != null) {
            previewHolder.removeCallback(surfaceCallback);
        }

        if (camera != null) {
            // The frame callback is cleared before release so no frames reach a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            // Once this is null, hasFlash returns false, setExposureCompensation returns early and
            // openCamera opens a fresh camera.
            camera = null;
        }
    }

    /**
     * Only creation is handled, so size changes and surface destruction leave the camera open
     * until stop.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Runs on every surface creation; if the camera is still open, openCamera reuses and
            // reconfigures it.
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };
}
