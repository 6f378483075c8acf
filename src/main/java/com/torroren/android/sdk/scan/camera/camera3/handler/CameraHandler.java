/*
 * Drives a camera through the android.hardware.Camera API behind the CameraControl interface.
 * Nothing opens until the SurfaceView's surfaceCreated callback runs openCamera. openCamera picks
 * the camera for the configured facing, sets its display orientation, chooses the preview size,
 * focus mode and fps range, then sizes and shifts the preview view. It then builds the
 * LegacyFocusMeteringManager and starts the preview. The chosen preview size, layout size and
 * orientation go into static ScreenMetrics fields, which the layout step, the focus manager and
 * PreviewFrameForwarder read back later. Focus, torch and exposure calls act on the open camera,
 * and release stops focusing and frees it.
 */
package com.torroren.android.sdk.scan.camera.camera3.handler;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera3.CameraControl;
import com.torroren.android.sdk.scan.camera3.CameraDelegate;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;

import app.device.DisplayUtil;
import app.device.ScreenMetrics;
import app.log.AppLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class CameraHandler implements CameraControl
{
    protected Activity activity;
    /**
     * Holds the forwarder registered in configureParameters, which passes each preview frame to
     * listener.
     */
    private PreviewFrameForwarder previewCallback;
    /**
     * Preview size chosen in configureParameters; openCamera reports its width and height to the
     * listener after the preview starts.
     */
    private Camera.Size previewSize;
    private AvCameraConfig config;
    private SurfaceHolder holder;
    private CameraDelegate listener;
    /**
     * Created in openCamera after layout and null before then, which focusAt and tapToFocus check.
     */
    private LegacyFocusMeteringManager focusManager;
    private Camera camera;
    /**
     * Index of the last camera whose facing matched the config, set in openCamera and read by
     * updateDisplayOrientation.
     */
    private int cameraId;
    public SurfaceView surfaceView;
    /**
     * Opening waits for surfaceCreated so the holder passed to setPreviewDisplay already has a
     * surface.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
        }
    };

    /**
     * Only creates the SurfaceView and registers the surface callback; the camera opens later,
     * when the view's surface is created.
     */
    public CameraHandler(Activity activity, AvCameraConfig config, CameraDelegate listener)
    {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        surfaceView = new SurfaceView(activity);

        holder = surfaceView.getHolder();
        holder.addCallback(surfaceCallback);
    }

    /**
     * Returns the first of options, in the order given, that supportedValues contains, so earlier
     * options take priority. Returns null when supportedValues is null or nothing matches. For
     * example, supported [50hz, auto] with options off, 60hz, 50hz gives 50hz.
     */
    private String pickSupportedValue(Collection<String> supportedValues, String... options)
    {
        AppLogger.Companion.logTrace("Supported values: " + supportedValues);
        if (supportedValues != null)
        {
            for (String opt : options)
            {
                if (supportedValues.contains(opt))
                {
                    return opt;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized on this, like release, so opening and releasing do not interleave. A
     * RuntimeException or IOException from any step, Camera.open included, is logged and reported
     * through cameraProblemCallback instead of being thrown.
     */
    @SuppressWarnings("deprecation")
    private synchronized void openCamera()
    {
        try
        {
            int countCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Any facing other than FRONT maps to the back camera.
            int correctCameraId = config.facing() == AvCameraConfig.CameraFacing.FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            // The loop keeps the last matching index, so with back cameras at 0 and 2, cameraId
            // becomes 2. When nothing matches, cameraId keeps its earlier value, 0 on the first
            // open.
            for (int i = 0; i < countCameras; i++)
            {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == correctCameraId)
                {
                    cameraId = i;
                }
            }
            // A camera is opened only when the field is null. The front case opens cameraId, and
            // the back case uses Camera.open(), which opens the first back-facing camera.
            if (camera == null && correctCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                camera = Camera.open(cameraId);
            }
            else if (camera == null)
            {
                camera = Camera.open();
            }

            // Order matters. layoutPreview reads the preview size stored by configureParameters.
            // The focus manager constructor reads the preview layout size set during layout.
            camera.setPreviewDisplay(holder);
            updateDisplayOrientation();
            configureParameters();
            layoutPreview();

            // The current display rotation decides whether the focus area's side lengths scale by
            // width over height or height over width.
            focusManager = new LegacyFocusMeteringManager(camera, config, DisplayUtil.getRotation(activity));

            camera.startPreview();
            // previewSize is non-null here because configureParameters ran with an open camera.
            listener.cameraStartedCallback(previewSize.width, previewSize.height);
        }
        catch (RuntimeException e)
        {
            AppLogger.Companion.logError("Runtime problem when opening camera", e);
            listener.cameraProblemCallback("Runtime error when opening camera.");
        }
        catch (IOException e)
        {
            AppLogger.Companion.logError(e.getMessage());
            listener.cameraProblemCallback("Runtime error when opening camera.");
        }
    }

    /**
     * Reads the camera's parameters, changes them, writes them back with one setParameters call,
     * and then registers the frame forwarder. With no open camera it only logs.
     */
    private void configureParameters()
    {
        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();

            // Prefers antibanding off, then 60hz, then 50hz, and keeps the camera default when
            // none is supported.
            String antibanding = pickSupportedValue(parameters.getSupportedAntibanding(), "off", "60hz", "50hz");
            if (antibanding != null)
            {
                parameters.setAntibanding(antibanding);
            }

            AppLogger.Companion.logTrace("display size width:" + DisplayUtil.getDisplayWidth(activity)
                    + " height:" + DisplayUtil.getDisplayHeight(activity));

            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes(); // check all available preview sizes.
            AppLogger.Companion.logTrace("Supported preview sizes:");
            for (int i = 0; i < sizes.size(); i++)
            {
                AppLogger.Companion.logTrace("height: " + sizes.get(i).height + " width: " + sizes.get(i).width);
            }

            // Orientation is judged from the first listed size only. When its width exceeds its
            // height, widths are compared; otherwise heights are.
            boolean landscape = false;
            if (sizes.get(0).width > sizes.get(0).height)
            {
                landscape = true;
            }

            // Picks the size whose compared side is closest to 1900. For example, 1280, 1920 and
            // 2560 give deltas 620, 20 and 660, so 1920 wins. On a tie the earlier size stays,
            // because only a strictly smaller delta replaces it.
            int widthToFind = 1900;
            int indexBestFound = 0;
            int bestDelta = Math.abs((landscape ? sizes.get(0).width : (sizes.get(0).height)) - widthToFind);
            for (int i = 0; i < sizes.size(); i++)
            {
                int delta = Math.abs((landscape ? sizes.get(i).width : (sizes.get(i).height)) - widthToFind);
                if (delta < bestDelta)
                {
                    indexBestFound = i;
                    bestDelta = delta;
                }
            }

            // lock the PREVIEW SIZE to best possible size.
            previewSize = sizes.get(indexBestFound);
            // These static values feed setPreviewSize below, createPreviewLayoutParams, and
            // PreviewFrameForwarder, which reports them as the frame dimensions.
            ScreenMetrics.setPreviewWidth(sizes.get(indexBestFound).width);
            ScreenMetrics.setPreviewHeight(sizes.get(indexBestFound).height);
            AppLogger.Companion.logTrace("PREVIEW size"
                    + " width:" + sizes.get(indexBestFound).width + " height:"
                    + sizes.get(indexBestFound).height);

            parameters.setPreviewSize((int) ScreenMetrics.getPreviewWidth(), (int) ScreenMetrics.getPreviewHeight());
            CoreLegacy.telemetryValue(TelemetryKey.A_PREVIEW_SIZE.toString(), sizes.get(indexBestFound).width + ", " + sizes.get(indexBestFound).height);

            // The first supported mode in this order wins, so auto is preferred over the
            // continuous modes. The telemetry value is recorded whether or not a mode was found.
            String focusMode = pickSupportedValue(parameters.getSupportedFocusModes(), "auto", "macro",
                                                  "continuous-picture", "continuous-video", "edof", "edof");
            if (focusMode != null)
            {
                parameters.setFocusMode(focusMode);
            }
            CoreLegacy.telemetryValue(TelemetryKey.A_USED_CAMERA_FOCUS_MODE.toString(), focusMode);
            // Chooses the range with the highest minimum fps. Because the test is <=, a later
            // range with an equal minimum replaces an earlier one; for example, [15000,30000] then
            // [30000,30000] picks the second.
            List<int[]> rangeList = parameters.getSupportedPreviewFpsRange();
            int maxindex = 0;
            int max = rangeList.get(0)[0];
            for (int i = 0; i < rangeList.size(); i++)
            {
                if (max <= rangeList.get(i)[0])
                {
                    max = rangeList.get(i)[0];
                    maxindex = i;
                }
            }
            int minimumFps = rangeList.get(maxindex)[0];
            int maximumFps = rangeList.get(maxindex)[1];

            parameters.setPreviewFpsRange(minimumFps, maximumFps);
            AppLogger.Companion.logTrace("Camera1Manager, preview fps: " + minimumFps + ", " + maximumFps);

            // Clearing the lock keeps auto exposure adjusting; setExposure only shifts its
            // compensation.
            if (parameters.isAutoExposureLockSupported())
            {
                parameters.setAutoExposureLock(false);
            }

            // Captured before setParameters, so it records the values about to be applied.
            String allConfigs = parameters.flatten();
            AppLogger.Companion.logTrace("Camera1Manager, allCamera1Configs:" + allConfigs);
            CoreLegacy.telemetryValue(TelemetryKey.A_ALL_CAMERA_CONFIGS.toString(), allConfigs);
            camera.setParameters(parameters);

            // A new forwarder is created on each configuration, and it sends frames to the same
            // listener.
            previewCallback = new PreviewFrameForwarder(listener);
            camera.setPreviewCallback(previewCallback);
        }
        else
        {
            AppLogger.Companion.logWarning("No camera to configure");
        }
    }

    private FrameLayout.LayoutParams createPreviewLayoutParams()
    {
        FrameLayout.LayoutParams layoutParams;

        // The view fills the display along one axis, times the zoom factor. The other axis follows
        // the preview aspect ratio, so it may overflow the display. The size is stored as
        // previewLayoutWidth and previewLayoutHeight for focus normalization.
        float previewRatio = ScreenMetrics.getHeightForRotation(DisplayUtil.getRotation(activity))
                / ScreenMetrics.getWidthForRotation(DisplayUtil.getRotation(activity));
        float screenRatio = DisplayUtil.getDisplayWidth(activity) / DisplayUtil.getDisplayHeight(activity);

        AppLogger.Companion.logTrace("Camera1Manager, setPreviewView size - PORTRAIT" + previewRatio + "; " + screenRatio);

        // When previewRatio is at least screenRatio, the height is fixed to the display height
        // times the zoom and the width follows from the ratio; otherwise the width is fixed. For
        // example, previewRatio 0.75, screenRatio 0.5625, display height 1920 and zoom 1.0 give
        // 1440 by 1920. previewRatio 0.5 with a smaller screenRatio and display width 1080 gives
        // 1080 by 2160.
        if (previewRatio >= screenRatio)
        {
            int targetHeight = (int) ((DisplayUtil.getDisplayHeight(activity)) * config.softwareZoomFactor());
            float targetWidth = targetHeight * previewRatio;
            layoutParams = new FrameLayout.LayoutParams((int) targetWidth, targetHeight);
            ScreenMetrics.setPreviewLayoutWidth(targetWidth);
            ScreenMetrics.setPreviewLayoutHeight(targetHeight);
        }
        else
        {
            int targetWidth = (int) ((DisplayUtil.getDisplayWidth(activity)) * config.softwareZoomFactor());
            float targetHeight = targetWidth / previewRatio;
            layoutParams = new FrameLayout.LayoutParams(targetWidth, (int) targetHeight);
            ScreenMetrics.setPreviewLayoutWidth(targetWidth);
            ScreenMetrics.setPreviewLayoutHeight(targetHeight);
        }

        return layoutParams;
    }

    /**
     * Combines the sensor mount angle with the display rotation into the angle the preview must
     * turn.
     */
    private void updateDisplayOrientation()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // display rotation in degrees
        int degrees = DisplayUtil.getRotation(activity);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // The front image is mirrored, so the sum is negated. For example, a front sensor at
            // 270 with rotation 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            // For example, a back sensor at 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90;
            // the added 360 keeps the result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        ScreenMetrics.orientation = result;
    }

    /**
     * Applies the computed size to the SurfaceView and, only where the view is larger than the
     * display, shifts it by half the overflow. For example, a display 1080 wide and a layout 1440
     * wide give offsetH -180.
     */
    private void layoutPreview()
    {
        FrameLayout.LayoutParams layoutParams = createPreviewLayoutParams();
        surfaceView.setLayoutParams(layoutParams);

        float offsetH = (DisplayUtil.getDisplayWidth(activity) - ScreenMetrics.getPreviewLayoutWidth()) / 2.0f;
        if (offsetH < 0.0f)
        {
            // For right-to-left layouts the sign of the horizontal shift is flipped.
            if (activity.getResources().getBoolean(R.bool.is_right_to_left))
            {
                surfaceView.setTranslationX(-offsetH);
            }
            else
            {
                surfaceView.setTranslationX(offsetH);
            }
        }

        // The vertical shift is always applied with its negative sign, moving the view up by half
        // the overflow.
        float offsetV = (DisplayUtil.getDisplayHeight(activity) - ScreenMetrics.getPreviewLayoutHeight()) / 2.0f;
        if (offsetV < 0.0f)
        {
            surfaceView.setTranslationY(offsetV);
        }

        // getX and getY include the translation just set.
        ScreenMetrics.setPreviewX(surfaceView.getX());
        ScreenMetrics.setPreviewY(surfaceView.getY());
    }

    @Override
    public View getView()
    {
        return surfaceView;
    }

    /**
     * Ignored until openCamera has created the focus manager. Rotation is read at call time so the
     * touch axes match the current orientation, and failures are only logged.
     */
    @Override
    public void focusAt(float x, float y)
    {
        if (focusManager != null && camera != null)
        {
            try
            {
                focusManager.setFocusArea(x, y, DisplayUtil.getRotation(activity));
            }
            catch (RuntimeException e)
            {
                AppLogger.Companion.logError("Problem with set Focus Metering area", e);
            }
        }
    }

    /**
     * Does nothing when isFlashAvailable is false, which includes having no open camera; any
     * exception is logged and not thrown.
     */
    @Override
    public void setTorch(boolean onOff)
    {
        try
        {
            if (isFlashAvailable())
            {
                Camera.Parameters parameters = camera.getParameters();
                if (onOff)
                {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                else
                {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(parameters);
            }
        }
        catch (Exception e)
        {
            AppLogger.Companion.logError(e.getMessage());
        }
    }

    /**
     * Locking and then unlocking cancels a pending delayed cycle and schedules a new one that
     * starts about 500 ms later.
     */
    @Override
    public void triggerAutoFocus()
    {
        focusManager.setFocusStartStop(true);
        focusManager.setFocusStartStop(false);
    }

    /**
     * Focus is locked first so no delayed task calls autoFocus on a released camera. The surface
     * callback is removed, even before the camera has opened, so a later surfaceCreated does not
     * open it. Afterwards camera is null and the other calls do nothing.
     */
    @Override
    public synchronized void release()
    {
        // don't do any more focussing.
        if (focusManager != null)
        {
            focusManager.lockFocus();
        }
        if (holder != null && surfaceCallback != null)
        {
            holder.removeCallback(surfaceCallback);
        }
        if (camera != null)
        {
            // The preview callback is detached before release so no more frames reach the
            // forwarder.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Unlike triggerAutoFocus, restartFocus calls autoFocus at once instead of after the delay,
     * and keeps the areas already set.
     */
    @Override
    public void tapToFocus()
    {
        if (focusManager != null && camera != null)
        {
            try
            {
                focusManager.restartFocus();
            }
            catch (RuntimeException e)
            {
                AppLogger.Companion.logError("Problem with tapToFocus", e);
            }
        }
    }

    /**
     * @return whether the camera supports a flash mode other than off
     */
    @SuppressWarnings("deprecation")
    public boolean isFlashAvailable()
    {
        if (camera == null)
        {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        // Camera.Parameters returns a null flash mode when the camera has no flash.
        if (parameters.getFlashMode() == null)
        {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // A list holding only off also counts as no flash.
        return supportedFlashModes != null && !supportedFlashModes.isEmpty()
                && !(supportedFlashModes.size() == 1
                && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
    }

    /**
     * Maps value onto the compensation range and clamps it; a range of 0 to 0 means unsupported
     * and returns. With min -12 and max 12, value 0.5 gives -6, value -0.5 gives 6, and value 2
     * gives -24, which is clamped to -12.
     */
    @Override
    public void setExposure(double value)
    {
        if (camera == null)
        {
            return;
        }

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            final int exposureCompensation = parameters.getExposureCompensation();
            final int minExposureCompensation = parameters.getMinExposureCompensation();
            final int maxExposureCompensation = parameters.getMaxExposureCompensation();
            if (minExposureCompensation == 0 && maxExposureCompensation == 0)
            {
                return;
            }

            float exposureValue;
            if (value >= 0)
            {
                exposureValue = (float) (minExposureCompensation * value);
            }
            else
            {
                // For negative values invert max value
                exposureValue = (float) (maxExposureCompensation * -1 * value);
            }

            if (exposureValue >= maxExposureCompensation)
            {
                exposureValue = maxExposureCompensation;
            }
            else if (exposureValue <= minExposureCompensation)
            {
                exposureValue = minExposureCompensation;
            }

            // The cast truncates toward zero, so -6.5 becomes -6.
            int exposureValueInt = (int) exposureValue;
            // Telemetry and setParameters run only when the value differs from the current
            // compensation.
            if (exposureCompensation != exposureValueInt)
            {
                CoreLegacy.telemetryValue(TelemetryKey.A_EXPOSURE_MANUAL_SET.toString(), String.valueOf(exposureValueInt));
                parameters.setExposureCompensation(exposureValueInt);
                camera.setParameters(parameters);
            }
        }
        catch (Exception e)
        {
            AppLogger.Companion.logError(e.getMessage());
        }
    }
}
