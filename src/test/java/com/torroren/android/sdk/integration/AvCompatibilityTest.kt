/*
 * Checks how AvCompatibility rates a device from its camera and core. A helper adds a back camera
 * to Robolectric's shadow CameraManager with a given hardware level and an optional minimum focus
 * distance; every camera is back facing, backward compatible, has auto focus and an exposure
 * compensation range of -12 to 12. A full camera with a focus distance rates FULL, while a missing
 * focus distance or a legacy level rates LIMITED. Attestation support is checked against core
 * versions set through a system property, which is cleared after each test.
 */
package com.torroren.android.sdk.integration

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import org.robolectric.RuntimeEnvironment
import com.torroren.android.sdk.integration.AvCompatibility.CompatibilityLevel
import com.torroren.android.sdk.integration.configs.AvScanConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class AvCompatibilityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager holds the cameras added by each test.
     */
    private val cameraManager = context.getSystemService(CameraManager::class.java)

    /** Adds a back camera with auto focus to the device, with the given hardware level and lens. */
    private fun addBackCamera(id: String, hardwareLevel: Int, minFocusDistance: Float?) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Sets every characteristic the rating may read, so only hardware level and focus distance
        // differ between tests.
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_AUTO))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            // With null the key stays unset, as on a camera that reports no focus distance.
            if (minFocusDistance != null) set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocusDistance)
        }
        shadowOf(cameraManager).addCamera(id, characteristics)
    }

    /**
     * Every rating uses a default scan config.
     */
    private fun level() = AvCompatibility.isDeviceCompatible(context, AvScanConfig())

    @Test
    fun aFullCameraWithAutoFocusAndAFocusDistanceIsFullyCompatible() {
        addBackCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 10f)
        assertEquals(CompatibilityLevel.FULL, level())
    }

    @Test
    fun aCameraWithoutAFocusDistanceIsLimited() {
        // Only the missing focus distance differs from the FULL case, yet the rating drops to
        // LIMITED.
        addBackCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, null)
        assertEquals(CompatibilityLevel.LIMITED, level())
    }

    @Test
    fun aLegacyCameraIsLimited() {
        // A legacy hardware level alone makes the rating LIMITED, despite the focus distance.
        addBackCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 10f)
        assertEquals(CompatibilityLevel.LIMITED, level())
    }

    @After
    fun clearCoreVersion() {
        // Cleared so a version set in one test does not reach another.
        System.clearProperty("stub.core.version")
    }

    @Test
    fun attestationIsSupportedExceptWithA6Core() {
        // The core stand-in behind the native library "avcore-wrapper" reports the version it is told.
        System.setProperty("stub.core.version", "6.3.0")
        assertFalse(AvCompatibility.isAttestationSupported(context, AvScanConfig()))

        System.setProperty("stub.core.version", "16.0")
        // 16.0 is accepted although its text contains a 6 and sorts before "6.3.0", so the refusal
        // does not rest on that text alone.
        assertTrue(AvCompatibility.isAttestationSupported(context, AvScanConfig()))
    }
}
