/*
 * Puts one camera handler behind a single controller. initialize stores the delegate and builds
 * the handler only when the device reports a camera. The other methods forward to that handler
 * until release drops it.
 */
package com.torroren.android.sdk.scan.camera3

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import app.log.AppLogger
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.camera3.handler.CameraHandler
import com.torroren.avcore.legacy.ICoreCameraDelegateLegacy

/**
 * The [CameraController] is the central class concerning everything that has in some way to do with the camera.
 * It forwards all calls to the current camera handler.
 */
open class CameraController: ICoreCameraDelegateLegacy {
    /**
     * Null before a successful initialize and after release. The safe calls below then do nothing.
     */
    private var cameraHandler: CameraControl? = null

    protected lateinit var cameraDelegate: CameraDelegate

    open fun initialize(
        activity: Activity,
        cameraConfig: AvCameraConfig,
        cameraDelegate: CameraDelegate
    ): Boolean {
        AppLogger.log(CameraController::class.java, "init")
        // Stored before the feature check, so the delegate is set even when initialize returns
        // false.
        this.cameraDelegate = cameraDelegate

        if (
            !activity.packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        ) return false

        cameraHandler = CameraHandler(
                activity,
                cameraConfig,
                cameraDelegate)
        return true
    }

    open fun getPreviewView(): View {
        // Throws if initialize has not succeeded or release has already run.
        return cameraHandler!!.view;
    }
    open fun resume() {
        cameraHandler?.triggerAutoFocus()
    }

    open fun stop() {
        cameraHandler?.tapToFocus()
    }

    open fun release() {
        cameraHandler?.release()
        // Clearing the reference makes later calls no-ops and lets a new initialize build a fresh
        // handler.
        cameraHandler = null
    }

    open fun setFocusPoint(newX: Float, newY: Float) {
        cameraHandler?.focusAt(newX, newY)
    }

    override fun setExposure(previewExposure: Double) {
        cameraHandler?.setExposure(previewExposure)
    }

    open fun setTorchEnabled(newEnabled: Boolean) {
        cameraHandler?.setTorch(newEnabled)
    }
}
