package com.torroren.android.sdk.integration

import android.content.Context
import android.hardware.camera2.CameraAccessException
import com.torroren.android.sdk.commons.compatibility.CompatibilityHelper
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.avcore.CoreInfo

/**
 * Entrypoint for information about the AV SDK widget.
 */
object AvCompatibility {
    /**
     * Indicates which level of compatibility the device has to fulfill.
     *
     * @property INCOMPATIBLE Device does not support the required combination of camera and processor features to run the
     * scan's advanced image analysis algorithms.
     * @property LIMITED Device does not support the optimal combination of camera and processor features to achieve the best
     * performance, but the features are at least close so an acceptable experience is still possible.
     * @property FULL Device is fully compatible to the AV Scan's advanced image analysis algorithms.
     */
    enum class CompatibilityLevel {
        /**
         * Declared from least to most compatible; keep this order wherever levels are compared by
         * ordinal.
         */
        INCOMPATIBLE,
        LIMITED,
        FULL
    }

    /**
     * Check whether attestation is supported for the AV scan with the current AV Core version.
     *
     * @param context
     * @param scanConfig
     * @return Whether attestation is supported or not.
     */
    fun isAttestationSupported(context: Context, scanConfig: AvScanConfig): Boolean {
        // Attestation is not supported with 6.x core versions
        val coreVersion = CoreInfo.version()
        // Only the core version decides; context and scanConfig are not read. The check is a plain
        // prefix match: "6.3.0" gives false, while "7.0.0" and "16.0" give true.
        return !coreVersion.startsWith("6.")
    }

    /**
     * Check the device for the minimum required level of hardware specs for the AV scan.
     * This includes camera and SOC parameters related to the CV algorithms.
     *
     * @param context
     * @param scanConfig
     * @return Compatibility corresponding to: [CompatibilityLevel].
     * @throws CameraAccessException if camera cannot be opened / accessed.
     */
    @Throws(CameraAccessException::class)
    fun isDeviceCompatible(context: Context, scanConfig: AvScanConfig): CompatibilityLevel {
        // Delegates without catching, so a CameraAccessException from the helper reaches the
        // caller.
        return CompatibilityHelper.isDeviceCompatible(context, scanConfig)
    }
}
