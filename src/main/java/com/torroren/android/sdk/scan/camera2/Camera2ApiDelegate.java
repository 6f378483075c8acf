package com.torroren.android.sdk.scan.camera2;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;

import androidx.annotation.NonNull;

import app.image.ImageUtils;
import app.log.AppLogger;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera.CameraDelegate;
import com.torroren.android.sdk.scan.camera.focus.FocusArea;
import com.torroren.android.sdk.scan.device.Camera2ApiConfig;
import com.torroren.android.sdk.scan.device.DeviceCameraResolver;
import com.torroren.android.sdk.scan.device.FocusMode;
import com.torroren.android.sdk.scan.session.CaptureInfo;
import com.torroren.avcore.dtos.FrameEncoding;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 helper handling exposure, metering areas, auto focus, torch state and frame delivery.
 */
class Camera2ApiDelegate implements ImageReader.OnImageAvailableListener {

    private Camera2Controller controller;
    private CameraDelegate frameProcessor;
    private CaptureInfo captureInfo;
    // captureInfo is replaced on every result, so it cannot serve as its own lock.
    private final Object captureInfoLock = new Object();

    public Camera2ApiDelegate(Camera2Controller controller, AvCameraConfig config, CameraDelegate frameProcessor) {
        this.controller = controller;
        this.frameProcessor = frameProcessor;
        // All fields start as null so that frames arriving before the first capture result still
        // carry an info object.
        captureInfo = new Camera2CaptureInfo(null, null, null, null,null, null, null, null, null, null, null, null);
    }

    private void updateCaptureState(@NonNull CaptureResult result) {
        // Each result replaces the whole object, so a frame is always paired with one consistent
        // set of values.
        synchronized (captureInfoLock) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // null stays distinct from false when the result lacks the state key.
            Boolean isAdjustingExposure = aeState != null ? aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING : null;

            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Boolean isAdjustingFocus = afState != null ? afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN : null;

            Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
            Boolean isAdjustingWhiteBalance = awbState != null ? awbState == CaptureResult.CONTROL_AWB_STATE_SEARCHING : null;

            Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
            // Modes are stored as their numeric value in text, or as an empty string when absent.
            String exposureMode = aeMode != null ? aeMode.toString() : "";

            Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
            String focusMode = afMode != null ? afMode.toString() : "";

            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            // ISO is 0 when the result carries no sensitivity.
            float fIso = iso != null ? (float)iso : 0f;

            captureInfo = new Camera2CaptureInfo(
                    isAdjustingExposure,
                    isAdjustingFocus,
                    isAdjustingWhiteBalance,
                    result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION),
                    result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                    result.get(CaptureResult.CONTROL_MODE),
                    result.get(CaptureResult.CONTROL_AWB_MODE),
                    exposureMode,
                    focusMode,
                    fIso,
                    torchOn,
                    result.get(CaptureResult.SCALER_CROP_REGION)
            );
        }
    }

    /**
     * Register a callback to listen on torch state change (flash on/ off).
     * Values are read in CaptureCallbacks and returned via process images.
     */
    public void registerTorchListener() {
        this.torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                // torchOn is null until the first torch event or flash result. This callback and
                // flashCallback both write it.
                torchOn = enabled;
            }

            @Override
            public void onTorchModeUnavailable(@NonNull String cameraId) {
                super.onTorchModeUnavailable(cameraId);
            }
        };
        // Torch events arrive on the background handler, the same one that receives the capture
        // callbacks.
        controller.cameraManager.registerTorchCallback(this.torchCallback, controller.backgroundHandler);
    }

    // --- FOCUS & EXPOSURE ---

    /**
     * Capture callback for {@link #setExposureCompensation(double)} and
     * {@link #triggerAutoFocus()} commands.
     */
    public CameraCaptureSession.CaptureCallback exposureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession captureSession, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(captureSession, request, result);

            updateCaptureState(result);

            // actively update focus state
            afState = result.get(CaptureResult.CONTROL_AF_STATE);

            // update AE status
            Integer aeState;
            try {
                aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // An absent AE state throws here when it is unboxed, and the catch also sets
                // aeSearching to true.
                aeSearching = (aeState != CaptureResult.CONTROL_AE_STATE_SEARCHING);
            } catch (NullPointerException e) {
                AppLogger.Companion.logError("Read camera AE state failed: " + e.getMessage());
                aeSearching = true;
            }

            // check if we need to reset exposure
            if (lastExposureTime != 0 && System.currentTimeMillis() - lastExposureTime > 1000) {
                try {
                    // The same lock guards the builder in setExposureCompensation and
                    // triggerAutoFocus, so their edits and this reset do not interleave.
                    controller.cameraLock.lock();

                    if (controller.previewRequestBuilder != null && controller.captureSession != null && controller.characteristics != null) {
                        controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                        controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        // Passing exposureCallback again keeps later results arriving here after
                        // the repeating request is replaced.
                        controller.captureSession.setRepeatingRequest(controller.previewRequestBuilder.build(), exposureCallback, controller.backgroundHandler);

                        AppLogger.Companion.logTrace(getClass(), "CaptureCallback: onCaptureCompleted reset to system AE");
                    } else {
                        AppLogger.Companion.logTrace(getClass(), "no camera to adjust exposure for, bailing out");
                    }
                } catch (CameraAccessException | IllegalStateException e) {
                    AppLogger.Companion.logError("Camera configuration for exposure reset failed: " + e.getMessage());
                } finally {
                    controller.cameraLock.unlock();
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult result) {
            updateCaptureState(result);
        }
    };

    private int exposureAttempts = 0;
    // whether setExposureCompensation triggered the system AE precapture
    private boolean systemAeTriggered = false;
    private boolean aeSearching = false;
    // marks the timestamp of the last exposure command and is used for restoring AE to 0-point after 1s
    private long lastExposureTime = 0;
    // exposure compensation requested by the previous call
    private double lastExposureValue;
    /**
     * Will set the camera exposure via exposure values.
     * Corresponds to {@code CONTROL_AE_COMPENSATION_RANGE} in steps between lower and upper bound.
     * Camera auto-exposure values can be restored by setting target to 0-steps.
     *
     * @param exposureCompensation exposure compensation in EV, converted to camera steps and clamped
     *                             to {@code CONTROL_AE_COMPENSATION_RANGE}.
     */
    public void setExposureCompensation(double exposureCompensation) {
        // Without an open session and its characteristics there is no builder to change, so the
        // request is ignored.
        if (controller.previewRequestBuilder == null || controller.captureSession == null || controller.characteristics == null) {
            AppLogger.Companion.logTrace(Camera2ApiDelegate.class,"no camera to adjust exposure for, bailing out");
            return;
        }

        Range<Integer> range = controller.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = controller.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

        if (range == null || step == null) {
            AppLogger.Companion.logTrace(Camera2ApiDelegate.class,"exposure keys unsupported, bailing out");
            return;
        }

        int lowerBound = range.getLower();
        int upperBound = range.getUpper();

        // A range of [0, 0] means the device offers no exposure compensation.
        if (lowerBound == 0 && upperBound == 0) {
            AppLogger.Companion.logTrace(Camera2ApiDelegate.class,"exposure range zero, bailing out");
            return;
        }

        // convert between efficacy (EV units) and camera steps (integer values)
        int steps = (int)Math.round(exposureCompensation / step.doubleValue());
        if (steps < lowerBound) {
            steps = lowerBound;
        }
        if (steps > upperBound) {
            steps = upperBound;
        }
        AppLogger.Companion.logTrace(Camera2ApiDelegate.class,"setExposure, input: " + exposureCompensation + ",  range: " + lowerBound + "(dark) , " + upperBound + "(bright), step: " + step.floatValue() + " => target: " + steps + " steps = " + (steps * step.doubleValue()) + " EV");

        // set actual values in the session
        try {
            controller.cameraLock.lock();
            boolean forceSystemAeStabilisation = false;

            // keep track of when the last exposure change is attempted
            lastExposureTime = System.currentTimeMillis();

            // for system AE stabilisation we will focus on getting the extreme exposure values
            boolean isExtreme = steps == lowerBound || steps == upperBound;
            // Forcing the system AE precapture needs the same extreme value to be requested
            // repeatedly. The first call with a new value only records it. Each later identical
            // call that clamps to a bound raises exposureAttempts, and the fourth such repeat
            // falls through to the branches below. Example: step 1/6 EV and range [-12, 12] with
            // input -3 EV gives -18 steps, which clamps to -12 and so counts. The counter is only
            // reset in the aeSearching branch, so repeats counted earlier still add up.
            if (!systemAeTriggered && (exposureCompensation != lastExposureValue || !isExtreme || ++exposureAttempts < 4)) {
                forceSystemAeStabilisation = false;
            } else if (aeSearching) {
                AppLogger.Companion.logTrace(getClass(),"Camera2APIDelegate: previously triggered system AE is done");
                exposureAttempts = 0;
                systemAeTriggered = false;
                forceSystemAeStabilisation = false;
                steps = 0;
            } else {
                // The precapture starts only once. While it is running, later calls keep
                // compensation at 0 without starting it again.
                forceSystemAeStabilisation = !systemAeTriggered;
                steps = 0;
            }
            lastExposureValue = exposureCompensation;

            controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);

            if (forceSystemAeStabilisation) {
                // START stays in the builder until a later call or the timed reset sets IDLE
                // again.
                controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                systemAeTriggered = true;
                AppLogger.Companion.logTrace(getClass(),"Camera2APIDelegate: setExposure triggered system AE");
            } else {
                controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            }

            controller.captureSession.setRepeatingRequest(controller.previewRequestBuilder.build(), exposureCallback, controller.backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            AppLogger.Companion.logError("Camera exposure configuration failed: " + e.getMessage());
        } finally {
            controller.cameraLock.unlock();
        }
    }

    /**
     * Set camera metering areas using floats
     *
     * @param meteringAreas relative Centroids
     */
    public void setMeteringAreas(@NonNull List<? extends FocusArea> meteringAreas) {
        Rect sensorSize = controller.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorSize == null) {
            return;
        }
        AppLogger.Companion.logTrace(Camera2ApiDelegate.class, "setMeteringAreas sensor info: " + sensorSize.width() + "(x), " + sensorSize.height() + "(y)");

        // create metering areas
        List<MeteringRectangle> focusAreas = new ArrayList<MeteringRectangle>();
        for (FocusArea meteringArea : meteringAreas) {
            // FocusArea values are fractions of the active array. The rectangle's corner is the
            // centre minus half the size, and y is flipped so centerY counts from the bottom.
            // Example: centre (0.5, 0.5) and size 0.2 x 0.2 give (0.4, 0.4). On a 4000x3000 array
            // that becomes the rectangle (1600, 1200, 800, 600).
            float x = (float)((meteringArea.centerX - meteringArea.width / 2.0));
            float y = (float)((1.0 - meteringArea.centerY - meteringArea.height / 2.0));
            float choppedW = (float) (meteringArea.width);
            float choppedH = (float) (meteringArea.height);

            AppLogger.Companion.logTrace(Camera2ApiDelegate.class, "setMeteringAreas; x:" + x + " y:" + y + " width:" + choppedW + " height:" + choppedH);

            // Areas whose corner lies on or past the left or top edge are dropped rather than
            // clipped.
            if (x > 0 && y > 0) {
                // adjust to sensor/ picture size
                x *= sensorSize.width();
                y *= sensorSize.height();
                choppedW *= sensorSize.width();
                choppedH *= sensorSize.height();

                MeteringRectangle area = new MeteringRectangle((int)x, (int)y, (int)choppedW, (int)choppedH, MeteringRectangle.METERING_WEIGHT_MAX - 1);
                focusAreas.add(area);
                AppLogger.Companion.logTrace(Camera2ApiDelegate.class, "setMeteringAreas; x:" + x + "y:" + y + " width:" + choppedW + " height:" + choppedH);
            }
        }
        // AF gets its own array, while AE and AWB share the other one. Both hold the same
        // rectangles.
        MeteringRectangle[] afRegions = new MeteringRectangle[focusAreas.size()];
        int numAreas = focusAreas.size();
        MeteringRectangle[] aeAwbRegions = new MeteringRectangle[numAreas];
        focusAreas.toArray(afRegions);
        focusAreas.toArray(aeAwbRegions);

        // With no usable area, the builder keeps its previous regions and no focus loop is
        // started.
        if (numAreas == 0) {
            return;
        }

        // Apply to capture request builder if supported by device.
        if (this.controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        } else {
            AppLogger.Companion.logWarning(Camera2ApiDelegate.class,"no support for setting focus-area");
        }
        if (this.controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aeAwbRegions);
        } else {
            AppLogger.Companion.logWarning(Camera2ApiDelegate.class,"no support for setting exposure-area");
        }
        if (this.controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0) {
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, aeAwbRegions);
        } else {
            AppLogger.Companion.logWarning(Camera2ApiDelegate.class,"no support for setting white-balance-area");
        }

        // start the repeating auto focus trigger if the focus mode supports it
        Boolean supportsAutoFocus = false;
        FocusMode focusMode = null;
        Camera2ApiConfig camera2ApiConfig = DeviceCameraResolver.INSTANCE.getDeviceCameraConfig().getCameraConfig().getCamera2API();

        if (camera2ApiConfig != null) {
            focusMode = camera2ApiConfig.getFocusMode();

            if (focusMode != null) {
            switch (focusMode) {
                case AUTO:
                case MACRO:
                    supportsAutoFocus = true;
                    break;
                }
            }
        }

        // Only one focus loop runs at a time. stopFocusLoop clears focusHandler so that a later
        // call can start a new one.
        if (focusHandler != null || !supportsAutoFocus) {
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one.
        this.focusHandler = new Handler();

        this.focusRunnable = new Runnable() {
            @Override
            public void run() {
                // This runnable reposts itself every focusIntervalMs (3000 ms) until stopFocusLoop
                // removes it.
                triggerAutoFocus();
                // reschedule for repeated auto-focus
                focusHandler.postDelayed(this, focusIntervalMs);
            }
        };

        // schedule focusrunnable
        focusHandler.postDelayed(focusRunnable, focusIntervalMs);
    }

    private Handler focusHandler = null;
    private Runnable focusRunnable = null;
    private long focusIntervalMs = 3000;

    /**
     * Latest auto focus state from the capture results.
     * Is null until the first result.
     */
    private Integer afState;

    /**
     *  Cancels the delayed auto focusing and resets the internal states, if neccessary.
     *  Use this when finishing up and destroying the surface this class was using.
     * After calling this, a new call to {@link #setMeteringAreas} will resume
     * triggering the autofocus handler with new metering areas.
     */
    public void stopFocusLoop() {
        if (this.focusHandler != null) {
            this.focusHandler.removeCallbacks(this.focusRunnable);
        }
        this.focusHandler = null;
        this.focusRunnable = null;
    }

    /**
     * Triggers the system auto focus of the camera one time.
     * Does nothing without an open camera session or while focus is not idle or unfocused.
     */
    public void triggerAutoFocus() {
        // trigger auto-focus
        if (controller.previewRequestBuilder == null || controller.captureSession == null || controller.characteristics == null) {
            AppLogger.Companion.logTrace(Camera2ApiDelegate.class,"no camera to trigger focus, bailing out");
            return;
        }

        try {
            controller.cameraLock.lock();

            // Before the first capture result arrives, the state counts as inactive so that the
            // first trigger is sent.
            if (afState == null) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }

            // set AF trigger only if autoFocus // not satisfied currently
            if ((afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) || (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) || (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
                // set AF trigger from canceled or unfocused; the trigger goes out in one request
                // and the repeating request carries IDLE, so the scan can settle
                controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                controller.captureSession.capture(controller.previewRequestBuilder.build(), exposureCallback, controller.backgroundHandler);
                controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                controller.captureSession.setRepeatingRequest(controller.previewRequestBuilder.build(), exposureCallback, controller.backgroundHandler);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            AppLogger.Companion.logError("Camera focus trigger failed: " + e.getMessage());
        } finally {
            controller.cameraLock.unlock();
        }

    }

    public CameraManager.TorchCallback torchCallback = null;
    public Boolean torchOn = null;
    /**
     * Remove the torch callback again
     */
    public void unregisterTorchListener() {
        if (torchCallback != null) {
            controller.cameraManager.unregisterTorchCallback(torchCallback);
        }
    }

    /**
     * Capture callback tracking the torch state from the flash mode of capture results.
     */
    public CameraCaptureSession.CaptureCallback flashCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            if (result.get(CaptureResult.FLASH_MODE) != null) {
                // A result without a flash mode leaves the previous torch state unchanged.
                torchOn = result.get(CaptureResult.FLASH_MODE) == CaptureResult.FLASH_MODE_TORCH;
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult result) {

            if (result.get(CaptureResult.FLASH_MODE) != null) {
                torchOn = result.get(CaptureResult.FLASH_MODE) == CaptureResult.FLASH_MODE_TORCH;
            }
        }
    };

    /**
     * Converts the latest image to NV21 and passes it with the current capture info to
     * {@link CameraDelegate#onFrameCaptured(FrameEncoding, byte[], int, int, CaptureInfo)}.
     *
     * @param reader     ImageReader which provides images
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        CaptureInfo captureInfo_temp;
        synchronized (captureInfoLock) {
            // The reference is taken once, so later result updates do not change what this frame
            // reports.
            captureInfo_temp = captureInfo;
        }

        // acquireLatestImage skips older queued images. The try-with-resources block closes the
        // image and returns its buffer to the reader, even on failure.
        try (Image img = reader.acquireLatestImage()) {
            byte[] nv21 = ImageUtils.imageToNv21(img);
            // A null image, returned when none is queued, throws before onFrameCaptured is called,
            // so that frame is skipped and logged.
            this.frameProcessor.onFrameCaptured(FrameEncoding.NV21, nv21, img.getWidth(), img.getHeight(), captureInfo_temp);
        } catch (IllegalStateException e) {
            AppLogger.Companion.logError("Camera2FrameCallback: onImageAvailable", e);
        } catch (NullPointerException | IllegalArgumentException e) {
            AppLogger.Companion.logError("Camera2FrameCallback", e);
        }
    }

}
