/*
 * Runs the camera preview through the Camera2 API. Once the preview TextureView's surface exists
 * it selects a camera, picks a YUV output size and fits the view to it, then opens the device
 * after a 100 ms delay on a dedicated handler thread. The opened callback builds a capture session
 * that feeds both the preview surface and an ImageReader, whose frames go to a Camera2ApiDelegate;
 * that delegate also receives exposure and metering-area calls. The steps run in order: surface
 * available, initCameraOutputs, openCamera, onOpened, createCameraPreviewSession, onConfigured.
 * onConfigured applies auto modes, focus mode and zoom crop, then reports camera info to the
 * CameraDelegate. stop switches the torch off, ends the focus loop, waits for a pending open, and
 * releases session, device, reader and surface before joining the thread.
 */
package com.torroren.android.sdk.scan.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera.focus.FocusArea;
import com.torroren.android.sdk.scan.camera.CameraBackend;
import com.torroren.android.sdk.scan.camera.CameraDelegate;
import com.torroren.android.sdk.scan.device.Camera2ApiConfig;
import com.torroren.android.sdk.scan.device.DeviceCameraResolver;
import com.torroren.android.sdk.scan.device.FocusMode;

import app.device.DisplayUtil;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Camera backend that handles the camera access through the Camera2 API
 */

public class Camera2Controller implements CameraBackend {

    protected Context context;
    /**
     * Selection result whose selected id is the camera that gets opened. activeCameraId comes from
     * a separate lookup; when the two differ, the torch is switched through
     * CameraManager.setTorchMode and a torch listener instead of the capture request.
     */
    public CameraSelector.MultiCamera cameraSelection;
    public String activeCameraId;
    /**
     * Chosen in initCameraOutputs; sizes the ImageReader, the texture buffer and the view. It
     * stays null if that step fails.
     */
    private Size previewSize;

    public CameraManager cameraManager;
    private PreviewTextureView previewView;
    CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    /**
     * Capability constants of the selected camera, filled by initCameraOutputs.
     */
    private Set supportedCapabilities = new HashSet();

    /**
     * Created in openCamera and ended in stop. backgroundHandler is passed to openCamera, to the
     * ImageReader listener and to the repeating requests, so their callbacks run on this thread.
     */
    private HandlerThread backgroundThread;
    Handler backgroundHandler;

    private CameraDelegate callback;
    private AvCameraConfig config;

    /**
     * Rebuilt for each session in createCameraPreviewSession; changed by setFlash and onConfigured
     * while holding cameraLock.
     */
    CaptureRequest.Builder previewRequestBuilder;
    CameraCaptureSession captureSession;

    private ImageReader imageReader;

    /**
     * cameraLock serialises changes to previewRequestBuilder and the repeating request between
     * setFlash and session setup. cameraOpenCloseLock holds a single permit: openCamera takes it
     * and the device state callbacks (or a refused open) return it, so stop waits for a pending
     * open to resolve.
     */
    ReentrantLock cameraLock = new ReentrantLock();
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    /** Set by stop(); a controller is not started again afterwards. */
    private volatile boolean stopped = false;
    /**
     * Wraps the view's SurfaceTexture as a session output; released in stop.
     */
    private Surface previewSurface;

    /**
     * Receives the ImageReader frames and handles exposure, metering areas, the flash capture
     * callback, the torch listener and the focus loop.
     */
    private Camera2ApiDelegate focusController;

    /**
     * Constructor
     *
     * @param context  activity to display preview
     * @param callback callback getting information about camera
     * @param config   configuration of camera includes e.g. resolution
     */
    public Camera2Controller(Context context, CameraDelegate callback, AvCameraConfig config) {

        this.context = context;
        this.callback = callback;
        this.config = config;

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        previewView = new PreviewTextureView(context, config);
        focusController = new Camera2ApiDelegate(this, config, callback);

        // Nothing is opened until the texture's surface exists, so the camera lifecycle follows
        // the view's.
        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                AppLogger.Companion.logTrace("Camera2API: onSurfaceTextureAvailable");

                // Outputs are chosen first because updatePreviewTransform reads previewSize.
                initCameraOutputs();
                updatePreviewTransform();

                // new Handler() binds to the looper of the thread delivering the texture callback,
                // the UI thread.
                new Handler()
                        .postDelayed(new Runnable() {
                            public void run() {
                                // A stop within these 100 ms leaves the camera closed.
                                if (!stopped) {
                                    openCamera();
                                }
                            }
                        }, 100);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                AppLogger.Companion.logTrace("Camera2API: onSurfaceTextureDestroyed");
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                AppLogger.Companion.logTrace("Camera2API: onSurfaceTextureSizeChanged");
                updatePreviewTransform();
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }

        });

    }

    /**
     * Keeps sizes whose width:height lies within 0.2 of width/height and, among them, the one with
     * the height closest to the requested height. If none passes the ratio test, the closest
     * height wins. Ties keep the earlier entry. Example: a 1920x1080 request (1.78) rejects
     * 1440x1080 (1.33) and picks 1280x720 (1.78).
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {

        double aspectRatio = (double) width / height;
        if (choices == null) {
            return null;
        }

        Size optimalSize = null;
        // Store the smallest difference between heights (image's and desired optimal size)
        double minHeightDiff = Double.MAX_VALUE;
        for (Size size : choices) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - aspectRatio) > 0.2)
                continue;
            if (Math.abs(size.getHeight() - height) < minHeightDiff) {
                optimalSize = size;
                minHeightDiff = Math.abs(size.getHeight() - height);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minHeightDiff = Double.MAX_VALUE;
            for (Size size : choices) {
                if (Math.abs(size.getHeight() - height) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.getHeight() - height);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Only rotation 90 or 270 gets the rect mapping and scale. The texture rect is mapped onto a
     * preview rect with swapped sides centred in the view, then scaled evenly by the smaller of
     * the view-to-preview width and height ratios. Every rotation then gets a turn of -rotation
     * around the centre, so 0 leaves the identity.
     */
    private void updatePreviewTransform() {

        int rotation = DisplayUtil.getRotation(context);

        Matrix matrix = new Matrix();

        float scale;

        float centerX = previewView.getWidth() / 2f;
        float centerY = previewView.getHeight() / 2f;

        if (rotation == 90 || rotation == 270) {

            RectF textureRectF = new RectF(0f, 0f, previewView.getWidth(), previewView.getHeight());
            RectF previewRectF = new RectF(0f, 0f, previewSize.getHeight(), previewSize.getWidth());

            previewRectF.offset(centerX - previewRectF.centerX(), centerY - previewRectF.centerY());

            matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);

            float scaleWidth = (float) previewView.getWidth() / previewSize.getWidth();
            float scaleHeight = (float) previewView.getHeight() / previewSize.getHeight();

            scale = Math.min(scaleWidth, scaleHeight);

            matrix.postScale(scale, scale, centerX, centerY);

        }

        matrix.postRotate(-1 * rotation, centerX, centerY);

        previewView.setTransform(matrix);
        previewView.requestLayout();

    }

    @Override
    public View getPreviewView() {
        AppLogger.Companion.logTrace("Camera2API: getPreviewView");

        return previewView;
    }

    @Override
    public void setExposureCompensation(double value) {
        AppLogger.Companion.logTrace(Camera2Controller.class, "exposureAdjustmentEV");
        focusController.setExposureCompensation(value);
    }

    @Override
    public void setFocusMeteringAreas(List<? extends FocusArea> areas) {
        AppLogger.Companion.logTrace(Camera2Controller.class, "setFocusMeteringAreas");
        focusController.setMeteringAreas(areas);
    }

    @Override
    public void setFlash(boolean value) {

        AppLogger.Companion.logTrace("Camera2API: setTorch");

        boolean locked = false;
        try {

            if (cameraSelection.getSelectedId().equals(activeCameraId)) {

                boolean hasFlash = CameraSelector.INSTANCE.hasFlash(cameraManager.getCameraCharacteristics(cameraSelection.getSelectedId()));

                if (hasFlash) {
                    cameraLock.lock();
                    // Records that the lock was taken, so finally unlocks only in that case.
                    locked = true;
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE, value ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                    if (previewRequestBuilder != null && captureSession != null) {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusController.flashCallback, backgroundHandler);
                    }
                }

            } else {
                cameraManager.setTorchMode(activeCameraId, value);
            }

        } catch (CameraAccessException | NullPointerException e) {
            AppLogger.Companion.logError("Camera configuration for torch failed: " + e.getMessage());
        } finally {
            if (locked) {
                cameraLock.unlock();
            }
        }

    }

    /**
     * Empty; opening is driven by the surface texture listener set up in the constructor.
     */
    @Override
    public void start() {

    }

    @Override
    public void setExposure(double value) {
        AppLogger.Companion.logTrace(Camera2Controller.class, "exposureAdjustment");
        // Exposure is routed through setExposureCompensation, scaled by -4. For example, 0.5
        // becomes -2.0.
        setExposureCompensation(-1 * (4d * value));

    }

    /**
     * Creates a {@link CameraDevice.StateCallback}
     * that is called when {@link CameraDevice} changes its state
     */
    protected final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        // The open permit is returned first so stop can proceed; the session is then built on the
        // background thread this callback runs on.
        @Override
        public void onOpened(CameraDevice camera) {
            AppLogger.Companion.logTrace("Camera2API: onOpened");
            cameraOpenCloseLock.release();
            cameraDevice = camera;

            createCameraPreviewSession();

        }

        // The permit is returned and the device closed; no session is built and the CameraDelegate
        // is not told.
        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

    };

    /**
     * Closes any earlier session, then creates a YUV ImageReader and a Surface over the view's
     * texture, both at previewSize. Both become targets of a preview request and outputs of a new
     * session. Any failure, including a null previewSize or texture, is only logged.
     */
    protected void createCameraPreviewSession() {

        AppLogger.Companion.logTrace(Camera2Controller.class, "Camera2API: createCameraPreviewSession");

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        try {

            // With maxImages 2, at most two frames can be held by the listener before it closes
            // them.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(focusController, backgroundHandler);

            SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            previewSurface = new Surface(surfaceTexture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(imageReader.getSurface());
            previewRequestBuilder.addTarget(previewSurface);

            List<Surface> outputSurfaces = new ArrayList<>();
            outputSurfaces.add(imageReader.getSurface());
            outputSurfaces.add(previewSurface);

            // A null handler delivers session callbacks on the current thread's looper, which here
            // is the background thread that ran onOpened.
            cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {

                    AppLogger.Companion.logTrace(getClass(), "Camera2API: createCaptureSession");

                    // The camera is already closed
                    if (cameraDevice == null) {
                        return;
                    }

                    captureSession = cameraCaptureSession;
                    try {
                        cameraLock.lock();
                        // Per-device Camera2 settings; a null config falls back to
                        // continuous-picture focus and no zoom crop.
                        Camera2ApiConfig config = DeviceCameraResolver.INSTANCE.getDeviceCameraConfig().getCameraConfig().getCamera2API();
                        // When the session is ready, we start displaying the preview.
                        cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);

                        // The first repeating request above uses the template defaults; the
                        // settings from here take effect only when the request is issued again at
                        // the end.
                        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF);
                        FocusMode focusMode = config != null ? config.getFocusMode() : null;
                        if (focusMode != null) {
                            // A FocusMode with no case here leaves the template's AF mode.
                            switch (focusMode) {
                                case AUTO:
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                                    break;
                                case MACRO:
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_MACRO);
                                    break;
                                case CONTINUOUS:
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    break;
                            }
                        } else {
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }
                        previewRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                        // newZoom = maxZoom * (1 - zoomFactor) + 1, capped at maxZoom, so
                        // zoomFactor 0 yields maxZoom. The crop is W/newZoom wide and centred.
                        // For example, maxZoom 4, zoomFactor 0.5 and W 4000 give newZoom 3, width
                        // 1333, left 1333, right 2666.
                        Float zoomFactor = config != null ? config.getZoomFactor() : null;
                        if (zoomFactor != null) {
                            // characteristics belongs to the selected camera and was read in
                            // initCameraOutputs.
                            float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                            Rect size = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                            float reduction = maxZoom * zoomFactor;
                            float newZoom = maxZoom - reduction + 1;
                            if (newZoom > maxZoom) {
                                newZoom = maxZoom;
                            }

                            int newWidth = Math.round((size.width() / newZoom));
                            int newHeight = Math.round((size.height() / newZoom));
                            // Integer division centres the crop; an odd remainder shifts it left
                            // or up by at most one pixel.
                            int left = (size.width() - newWidth) / 2;
                            int top = (size.height() - newHeight) / 2;
                            int right = left + newWidth;
                            int bottom = top + newHeight;
                            Rect select = new Rect(left, top, right, bottom);
                            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, select);
                        }

                        cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);

                    } catch (CameraAccessException e) {
                        AppLogger.Companion.logError("Camera configuration failed: " + e.getMessage());
                    } finally {
                        cameraLock.unlock();
                    }

                    // Runs even if configuring the request failed, reporting the builder as it
                    // stands.
                    CameraSelector cam = CameraSelector.INSTANCE;
                    callback.onCameraInfoChanged(cam.createCameraInfo(cameraSelection.getSelectedId(), characteristics, previewRequestBuilder), cam.getAvailableCameras(cameraManager), previewSize.getWidth(), previewSize.getHeight());

                }

                // A failed configuration leaves no preview and sends nothing to the delegate.
                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                }
            }, null);
        } catch (Exception e) {
            AppLogger.Companion.logError(e.getMessage());
        }
    }

    /**
     * Selects the camera and records its capabilities. It maps config.frameResolution to a target
     * size, with 1920x1080 as the default, then picks the nearest YUV output and sizes the view.
     * Camera access and null failures are logged, leaving previewSize as it was.
     */
    protected void initCameraOutputs() {
        AppLogger.Companion.logTrace(Camera2Controller.class, "Camera2API: initCameraOutputs");

        try {

            CameraSelector cam = CameraSelector.INSTANCE;
            cameraSelection = cam.selectMultiCamera(cameraManager, config);
            activeCameraId = cam.findSelectedCameraId(cameraManager, config);

            // stop unregisters the torch listener under the same id mismatch.
            if (!cameraSelection.getSelectedId().equals(activeCameraId)) {
                focusController.registerTorchListener();
            }

            AppLogger.Companion.logTrace(getClass(), "Camera2API: used Camera " + cameraSelection);

            characteristics = cameraManager.getCameraCharacteristics(cameraSelection.getSelectedId());

            for (int cap : characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) {
                supportedCapabilities.add(cap);
            }

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            int width;
            int height;

            switch (config.frameResolution()) {
                case WQ_HD:
                    width = 2560;
                    height = 1440;
                    break;
                case _4K:
                    width = 4096;
                    height = 2160;
                    break;
                default:
                    width = 1920;
                    height = 1080;
                    break;
            }

            int rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Sensor orientation 0 or 180 passes the target with sides swapped, e.g. 1080x1920 for
            // the default; 90 or 270 passes 1920x1080 as is.
            boolean swappedDimensions = (rotation == 0 || rotation == 180);

            if (swappedDimensions) {
                previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), height, width);
            } else {
                previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), width, height);
            }

            AppLogger.Companion.logTrace(getClass(), "Camera2API: getOutputSizes," + Arrays.toString(map.getOutputSizes(ImageFormat.YUV_420_888)));

            previewView.setSurfaceViewSize(previewSize.getWidth(), previewSize.getHeight());

            AppLogger.Companion.logTrace(getClass(), "Camera2API: previewSize," + previewSize.getWidth() + "," + previewSize.getHeight());

        } catch (CameraAccessException | NullPointerException e) {
            AppLogger.Companion.logError(e.getMessage());
        }
    }

    /**
     * Starts the background thread and opens the selected camera.
     */
    protected void openCamera() {

        backgroundThread = new HandlerThread("Camera2API");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        try {
            // A timeout is reported to the delegate; the open call below runs in either case.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                callback.cameraProblemCallback("Score out waiting to lock camera opening.");
            }
            cameraManager.openCamera(cameraSelection.getSelectedId(), stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            // No state callback follows a refused open, so the permit is returned here.
            cameraOpenCloseLock.release();
            AppLogger.Companion.logError(e.getMessage());
        } catch (InterruptedException e) {
            callback.cameraProblemCallback("Interrupted while trying to lock camera opening.");
        }
    }

    @Override
    public void stop() {

        AppLogger.Companion.logTrace(Camera2Controller.class, "Camera2API: stop");
        stopped = true;

        try {
            // setFlash catches its own errors, so this is harmless when no camera was ever opened.
            setFlash(false);
            focusController.stopFocusLoop();

            // cameraSelection is null until the preview surface has come up.
            if (cameraSelection != null && !cameraSelection.getSelectedId().equals(activeCameraId)) {
                focusController.unregisterTorchListener();
            }

            cameraOpenCloseLock.acquire();

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
        } catch (InterruptedException e) {
            AppLogger.Companion.logError(e.getMessage());
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }

        if (backgroundThread != null) {
            // quitSafely lets messages already due finish before the looper ends; join waits for
            // that.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                AppLogger.Companion.logError(e.getMessage());
            }
        }
    }
}
