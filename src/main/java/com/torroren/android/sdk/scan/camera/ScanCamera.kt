/*
 * Wraps one camera backend picked at init time and forwards exposure, focus, flash, start and
 * preview requests to it. Until init returns true, the backend reference is null, so every
 * forwarding call does nothing and previewView returns null. After release, the reference is null
 * again, and calls stay no-ops until init runs once more. The companion object reports a
 * compatibility level, starting from the same support check that init uses.
 */
package com.torroren.android.sdk.scan.camera

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.view.View
import app.log.AppLogger
import com.torroren.android.sdk.integration.AvCompatibility
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.camera1.Camera1Manager
import com.torroren.android.sdk.scan.camera2.Camera2Controller
import com.torroren.android.sdk.scan.camera2.CameraSelector
import com.torroren.android.sdk.scan.camera.focus.FocusArea
import com.torroren.android.sdk.scan.device.DeviceCameraResolver

class ScanCamera(
        private val context: Context,
        private val cameraConfig: AvCameraConfig,
        private val cameraDelegate: CameraDelegate
) {
    /**
     * Null before init, after release, and when the device has no camera; every forwarding method
     * uses a safe call, so it silently does nothing then.
     */
    private var cameraImpl: CameraBackend? = null

    fun setExposure(exposure: Double) {
        cameraImpl?.setExposure(exposure)
    }

    fun setFocusMeteringAreas(focusMeteringAreas: List<FocusArea>) {
        cameraImpl?.setFocusMeteringAreas(focusMeteringAreas)
    }

    fun setFlash(enabled: Boolean) {
        AppLogger.log(ScanCamera::class.java, "setFlash")
        cameraImpl?.setFlash(enabled)
    }

    fun init(): Boolean {
        AppLogger.log(ScanCamera::class.java, "init")
        // Returns false only when the device reports no camera of any kind; in that case no
        // backend is created.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false
        }
        // Use the Camera2 backend where supported, otherwise fall back to the Camera1 backend
        cameraImpl = if (CameraSelector.isCameraSupported(context, cameraConfig)) {
            Camera2Controller(context, cameraDelegate,  cameraConfig)
        } else {
            // The Camera1 backend receives the device-specific Camera1 camera selection from the
            // resolver, whereas Camera2 gets only the config.
            val targetCameraInfo = DeviceCameraResolver.getDeviceCameraConfig().cameraConfig.camera1API
            Camera1Manager(context, cameraDelegate, targetCameraInfo, cameraConfig)
        }
        return true
    }

    fun start() {
        cameraImpl?.start()
    }

    fun setExposureCompensation(exposureEv: Double) {
        cameraImpl?.setExposureCompensation(exposureEv)
    }

    fun previewView(): View? {
        AppLogger.log(ScanCamera::class.java, "previewView")
        return cameraImpl?.getPreviewView()
    }

    /**
     * Stops the backend before dropping the reference so its camera is shut down; afterwards start
     * and the setters are no-ops until init succeeds again.
     */
    fun release() {
        cameraImpl?.stop()
        cameraImpl = null
    }

    companion object CompatibilityChecker {

        /**
         * Returns LIMITED whenever init would fall back to Camera1; otherwise the level comes from
         * the multi-camera selection, which may throw CameraAccessException.
         */
        @Throws(CameraAccessException::class)
        fun checkCompatibility(context: Context, cameraConfig: AvCameraConfig): AvCompatibility.CompatibilityLevel {
            if (!CameraSelector.isCameraSupported(context, cameraConfig)) {
                return AvCompatibility.CompatibilityLevel.LIMITED
            }
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return CameraSelector.selectMultiCamera(manager, cameraConfig).compatibilityLevel
        }

    }

}
