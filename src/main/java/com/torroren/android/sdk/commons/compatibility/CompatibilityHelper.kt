package com.torroren.android.sdk.commons.compatibility

import android.content.Context
import android.hardware.camera2.CameraAccessException
import com.torroren.android.sdk.integration.AvCompatibility
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.camera.ScanCamera

/**
 * Object that executes the checks for device compatibility.
 *
 * Checks implemented in this software development kit are implemented in:
 *
 * [ScanCamera.checkCompatibility]
 */
internal object CompatibilityHelper {

    /**
     * Executes the compatibility check for the camera defined by the scan configuration
     * and returns its result.
     *
     * The check is implemented in:
     * - [ScanCamera.checkCompatibility]
     *
     * @param context The context to use for the checks. Preferably the application context.
     * @param scanConfig The scan configuration to check. (The camera part)
     * @return A value determining if the device is compatible for the SDK defined by the integration.
     */
    @Throws(CameraAccessException::class)
    fun isDeviceCompatible(
        context: Context,
        scanConfig: AvScanConfig
    ): AvCompatibility.CompatibilityLevel {
        // check the camera defined by the scanConfig
        return ScanCamera.checkCompatibility(context, scanConfig.cameraConfig())
    }
}
