/*
 * Chooses a Camera2 camera id for the requested facing, grades its compatibility, and builds
 * camera info records from camera characteristics. selectMultiCamera gathers candidates and
 * reduces each one to a CameraSelectionCharacteristics holding AF support, AE compensation span
 * and minimum focus distance. On API 28 and newer the candidates are the physical cameras behind
 * logical multi-cameras; otherwise, or when none are found, they are every camera with the
 * matching facing. selectCamera then picks one candidate by either the first-AF rule or the sorted
 * best-AF rule, depending on a device config flag, and determineCompatibility grades the result.
 * isCameraSupported runs that selection and then checks the chosen camera's hardware level. The
 * object keeps no fields, so each selection reads the CameraManager afresh.
 */
package com.torroren.android.sdk.scan.camera2

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import com.torroren.android.sdk.integration.AvCompatibility
import com.torroren.android.sdk.integration.AvCompatibility.CompatibilityLevel
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.device.CameraApi
import com.torroren.android.sdk.scan.device.DeviceCameraConfig
import com.torroren.android.sdk.scan.device.DeviceCameraResolver
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.android.sdk.scan.session.avas.Camera2ApiAvasCameraInfo
import kotlin.math.abs

/**
 * Selects the appropriate Camera2 camera based on the given [AvCameraConfig] and AVAS camera config.
 */
object CameraSelector {

    /**
     * Wraps another comparator and consults the AE compensation span only when the wrapped one
     * reports equality. A smaller span sorts earlier, so with equal focus distances a camera with
     * span 6 comes before one with span 24.
     */
    private class TieBreakComparator(private val comparator: Comparator<PhysicalCamera>) : Comparator<PhysicalCamera> {
        override fun compare(o1: PhysicalCamera, o2: PhysicalCamera): Int {
            val result = comparator.compare(o1, o2)
            return if (result == 0) {
                // on a tie, order by AE compensation span, smallest first:
                compareValues(o1.cameraSelectionCharacteristics.aecModeRange, o2.cameraSelectionCharacteristics.aecModeRange)
            } else {
                result
            }
        }
    }

    /**
     * Orders by descending minimum focus distance. compareValues treats null as smaller than any
     * value, so with the arguments swapped a camera reporting no minimum focus distance sorts
     * after every camera that reports one.
     */
    private class FocusDistanceComparator : Comparator<PhysicalCamera> {
        override fun compare(o1: PhysicalCamera, o2: PhysicalCamera): Int {
            // reverse order, so the greatest minimum focus distance comes first:
            return compareValues(o2.cameraSelectionCharacteristics.minFocusDistance, o1.cameraSelectionCharacteristics.minFocusDistance)
        }
    }

    /**
     * Ascending order of logical camera id, used only as a pre-sort in selectBestAutoFocusCamera.
     */
    private class LogicalCameraIdComparator : Comparator<PhysicalCamera> {
        override fun compare(o1: PhysicalCamera, o2: PhysicalCamera): Int {
            // logical camera ids (output from CameraCharacteristics) should never be null
            return compareValues(o1.logicalCameraId, o2.logicalCameraId)
        }
    }

    /**
     * Holds the information necessary for the PhysicalCamera objects.
     */
    data class CameraSelectionCharacteristics(
        val afModeSupported: Boolean,
        val aecModeRange: Int,
        val minFocusDistance: Float?,
    )

    /**
     * Result of the camera selection: the selected camera ID and its compatibility level.
     */
    data class MultiCamera(
        val selectedId: String?,
        val compatibilityLevel: AvCompatibility.CompatibilityLevel,
    )

    /**
     * Calculates the exposure compensation span for the given camera characteristics.
     */
    private fun exposureCompensationSpan(characteristics: CameraCharacteristics): Int {
        /**
         * Null when the camera does not report the range, and the span then counts as 0.
         */
        val exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)

        return exposureRange?.let {
            // The span is the sum of the absolute bounds, so a range of -12..12 gives 24 and -2..4
            // gives 6; a range of 0..0 also gives 0.
            abs(it.lower) + abs(it.upper)
        } ?: 0
    }

    /**
     * Only AF-capable cameras are considered, so an empty list, or one without any AF camera,
     * yields null.
     */
    private fun selectBestAutoFocusCamera(physicalCameras: List<PhysicalCamera>): PhysicalCamera? {
        // Both sorts are stable, so sorting first by logical id and then by focus distance and AE
        // span leaves logical id as the last tie-break. The focus distance key is in diopters, so
        // of two cameras reporting 10.0 and 5.0, the 10.0 one, which focuses closer, comes first.
        return physicalCameras
            .filter { it.cameraSelectionCharacteristics.afModeSupported }
            .sortedWith(LogicalCameraIdComparator())
            .sortedWith(TieBreakComparator(FocusDistanceComparator()))
            .firstOrNull()
    }

    private fun supportsAutoFocus(characteristics: CameraCharacteristics): Boolean {
        // Only the AUTO mode counts. A camera listing only continuous modes, or reporting no modes
        // at all, is treated as lacking AF.
        val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        return afModes?.contains(CaptureRequest.CONTROL_AF_MODE_AUTO) ?: false
    }

    /**
     * The minimum focus distance is taken as reported and may be null.
     */
    private fun createSelectionCharacteristics(characteristics: CameraCharacteristics) =
        CameraSelectionCharacteristics(
            afModeSupported = supportsAutoFocus(characteristics),
            aecModeRange = exposureCompensationSpan(characteristics),
            minFocusDistance = characteristics[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE],
        )

    /**
     * Selects the best camera and additionally determines the compatibility level for the given [CameraManager] and [AvCameraConfig].
     * This might return a null camera ID if no camera is suitable.
     */
    fun selectMultiCamera(manager: CameraManager, cameraConfig: AvCameraConfig): MultiCamera {
        // Any facing other than FRONT maps to the back lens.
        val cameraDirection = if (cameraConfig.facing() == AvCameraConfig.CameraFacing.FRONT) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }

        // filter for logical cameras:
        var candidateCameras: MutableList<PhysicalCamera> = mutableListOf()

        // Physical camera ids of logical multi-cameras need API 28, so older devices go straight
        // to the fallback below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each logical multi-camera of the requested facing expands into one entry per
            // physical camera. Each entry carries that physical camera's own characteristics but
            // keeps the logical id for the fallback in selectCamera. The facing of the physical
            // sensors is not checked again.
            candidateCameras = manager.cameraIdList
                .map { manager.getCameraCharacteristics(it) to it }
                // filter via facing:
                .filter { it.first[CameraCharacteristics.LENS_FACING] == cameraDirection }
                .filter {
                    it.first[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]!!
                        .contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                }
                .flatMap { (characteristics, logicalCameraId) ->
                    return@flatMap characteristics.physicalCameraIds.map { physicalCameraId ->
                        PhysicalCamera(
                            physicalCameraId,
                            logicalCameraId,
                            createSelectionCharacteristics(
                                manager.getCameraCharacteristics(physicalCameraId),
                            ),
                        )
                    }
                }
                .toMutableList()
        }

        // If no logical multi-cameras were found, fall back to all cameras with the requested facing
        if (candidateCameras.isEmpty()) {
            // Here each entry is the camera itself with a null physical id, so selectCamera
            // returns its own id. A device with no matching camera leaves the list empty, and the
            // selection then yields a null id.
            candidateCameras = manager.cameraIdList.mapNotNull {
                val cameraCharacteristics = manager.getCameraCharacteristics(it)
                if (cameraCharacteristics[CameraCharacteristics.LENS_FACING] == cameraDirection) {
                    PhysicalCamera(
                        null,
                        it,
                        createSelectionCharacteristics(
                            manager.getCameraCharacteristics(it),
                        ),
                    )
                } else {
                    null
                }
            }.toMutableList()
        }

        // The device-specific config decides which selection rule runs.
        val selectedCamera = selectCamera(candidateCameras, manager.cameraIdList, DeviceCameraResolver.getDeviceCameraConfig().cameraConfig)

        val selectedId = selectedCamera.id
        // The grade uses the selected camera's characteristics, which are null when nothing was
        // selected.
        val compatibilityLevel = determineCompatibility(manager, cameraConfig, selectedCamera.cameraSelectionCharacteristics)

        return MultiCamera(selectedId, compatibilityLevel)
    }

    /**
     * Function builds a [SelectedCamera] from the given candidate list of cameras and the [DeviceCameraConfig]
     */
    fun selectCamera(
        physicalCameras: List<PhysicalCamera>,
        cameraIdList: Array<String>,
        deviceCameraConfig: DeviceCameraConfig,
    ): SelectedCamera {
        // The flag must be exactly true. A missing Camera2 config or a null flag falls back to the
        // first-AF rule.
        val selectedPhysicalCamera = if (deviceCameraConfig.camera2API?.useNewCameraSelectionLogic == true) {
            // Always select the best auto focus camera
            selectBestAutoFocusCamera(physicalCameras)
        } else {
            // With no AF candidate the function returns early with a null id and null
            // characteristics.
            pickFirstAutoFocusCamera(physicalCameras)
        } ?: return SelectedCamera(null, null)

        // use the physical camera id if it is among the available camera ids,
        // else use the logical camera id
        return SelectedCamera(
            selectedPhysicalCamera.physicalCameraId?.takeIf { it in cameraIdList }
                ?: selectedPhysicalCamera.logicalCameraId,
            selectedPhysicalCamera.cameraSelectionCharacteristics,
        )
    }

    /**
     * Creates an AVAS Camera2API camera info object from the given camera ID and characteristics. It queries the given capture request builder, if any, for relevant information.
     */
    fun createCameraInfo(
        selectedCameraId: String,
        cameraCharacteristics: CameraCharacteristics,
        captureRequestBuilder: CaptureRequest.Builder?,
    ): Camera2ApiAvasCameraInfo {
        // Most values are a snapshot of static characteristics. Only torch, AE mode and AF mode
        // come from the request builder, so with a null builder torchEnabled is false and both
        // modes are null.
        val lensFacing = cameraCharacteristics[CameraCharacteristics.LENS_FACING]
        val flashAvailable = hasFlash(cameraCharacteristics)
        val torchEnabled = captureRequestBuilder?.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
        // The stream configuration map is read twice. When it is missing, both formats and sizes
        // are null, and sizes are listed only for YUV_420_888.
        val formats = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]?.outputFormats
        val supportedSizes = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]?.getOutputSizes(ImageFormat.YUV_420_888)
        val availableAeModes = cameraCharacteristics[CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES]
        val aeMode = captureRequestBuilder?.get(CaptureRequest.CONTROL_AE_MODE)
        val availableAfModes = cameraCharacteristics[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES]
        val afMode = captureRequestBuilder?.get(CaptureRequest.CONTROL_AF_MODE)
        val aeCompensationRange = cameraCharacteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE]
        // toString runs even when the step is absent, so the value is then the text "null" rather
        // than a null.
        val aeCompensationStep = cameraCharacteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP].toString()
        val sensorExposureTime = cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE]
        val minFocusDistance = cameraCharacteristics[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE]
        val hyperFocusDistance = cameraCharacteristics[CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE]
        // True whenever the minimum focus distance key is present, including a value of 0.
        val supportsFixedFocusDistance = cameraCharacteristics[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE] != null
        val availableApertures = cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES]
        val availableFilterDensities = cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES]
        val availableFocalLength = cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS]
        val availableOpticalStabilization = cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION]
        // Below API 28 both the multi-camera flag and the version stay null, since neither key
        // exists there.
        val supportsMultiCam = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val availableCapabilities = cameraCharacteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]
            availableCapabilities?.contains(CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
        } else {
            null
        }
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cameraCharacteristics[CameraCharacteristics.INFO_VERSION]
        } else {
            null
        }
        val maxDigitalZoom = cameraCharacteristics[CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM]
        val activeArraySize = cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE]
        val supportedHardwareLevel = cameraCharacteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]

        return Camera2ApiAvasCameraInfo(
            selectedCameraId,
            lensFacing,
            flashAvailable,
            torchEnabled,
            formats,
            supportedSizes,
            availableAeModes,
            aeMode,
            availableAfModes,
            afMode,
            aeCompensationRange,
            aeCompensationStep,
            sensorExposureTime,
            minFocusDistance,
            hyperFocusDistance,
            supportsFixedFocusDistance,
            availableApertures,
            availableFilterDensities,
            availableFocalLength,
            availableOpticalStabilization,
            supportsMultiCam,
            version,
            maxDigitalZoom,
            activeArraySize,
            supportedHardwareLevel,
        )
    }

    /**
     * Builds one info per camera id, in the manager's order and without a request builder, so
     * torch reads false and the AE and AF modes stay null.
     */
    fun getAvailableCameras(camera2Manager: CameraManager): MutableList<AvasCameraInfo> {
        val cameraInfo = ArrayList<AvasCameraInfo>()
        for (id in camera2Manager.cameraIdList) {
            camera2Manager.getCameraCharacteristics(id).let { chars ->
                cameraInfo.add(createCameraInfo(id, chars, null))
            }
        }

        return cameraInfo
    }

    /**
     * Determines the compatibility level for the given camera manager and AVAS camera configuration.
     */
    private fun determineCompatibility(
        manager: CameraManager,
        cameraConfig: AvCameraConfig,
        selectionCharacteristics: CameraSelectionCharacteristics?,
    ): CompatibilityLevel {
        // The id comes from the flash-preferring lookup, not from the selected camera. If no
        // camera has the requested facing, the result is INCOMPATIBLE regardless of the
        // characteristics.
        val cameraId = findSelectedCameraId(manager, cameraConfig)
        if (cameraId.isNullOrBlank()) return CompatibilityLevel.INCOMPATIBLE
        return selectionCharacteristics?.let {
            when {
                // FULL needs AF, a reported minimum focus distance and a nonzero AE span. For
                // example, AF with distance 10.0 and span 0 drops to LIMITED, and every other
                // case, including null characteristics, is LIMITED.
                it.afModeSupported && it.minFocusDistance != null && it.aecModeRange != 0 -> CompatibilityLevel.FULL
                it.afModeSupported -> CompatibilityLevel.LIMITED
                else -> CompatibilityLevel.LIMITED
            }
        } ?: CompatibilityLevel.LIMITED
    }

    fun isCameraSupported(context: Context, cameraConfig: AvCameraConfig): Boolean {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val selection = selectMultiCamera(manager, cameraConfig)

        // Without a selected id the camera counts as unsupported.
        selection.selectedId?.let {
            manager.getCameraCharacteristics(it).let { characteristics ->
                return isHardwareLevelSupported(
                    DeviceCameraResolver.getDeviceCameraConfig().cameraConfig,
                    characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]!!,
                )
            }
        }

        return false
    }

    /**
     * @return true if the Camera2 API is forced, or if [hardwareLevel] is not LIMITED, LEGACY
     * (or EXTERNAL from API 28 on), no Camera1 API config is given and the device runs API 26 or newer
     */
    fun isHardwareLevelSupported(deviceCameraConfig: DeviceCameraConfig?, hardwareLevel: Int): Boolean {
        // EXTERNAL is added only from API 28, since the constant does not exist before that.
        val unsupportedHardwareLevels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intArrayOf(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL,
            )
        } else {
            intArrayOf(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
            )
        }

        // && binds tighter than ||, so a forced Camera2 API returns true on its own. Otherwise
        // LEVEL_FULL on API 29 with a null config passes, because a null config also has a null
        // Camera1 config, while LEGACY fails.
        return deviceCameraConfig?.forcedCameraApi == CameraApi.API_2 || hardwareLevel !in unsupportedHardwareLevels && deviceCameraConfig?.camera1API == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Function selects the first camera that claims AF capability.
     */
    @Deprecated(
        message = "use findBestCamera(); findBestCamera() will be used when finally evaluated with real scan data.",
        replaceWith = ReplaceWith("findBestCamera"),
    )
    /**
     * Keeps the candidate list order, which follows the manager's camera id order as built in
     * selectMultiCamera.
     */
    fun pickFirstAutoFocusCamera(physicalCameras: List<PhysicalCamera>): PhysicalCamera? {
        return physicalCameras
            .firstOrNull { it.cameraSelectionCharacteristics.afModeSupported }
    }

    /**
     * Finds the camera with flash if available. Otherwise, the first camera matching
     * the type is returned.
     */
    fun findSelectedCameraId(manager: CameraManager, cameraConfig: AvCameraConfig): String? {
        val cameraDirection = if (cameraConfig.facing() == AvCameraConfig.CameraFacing.FRONT) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }

        var firstMatchingCameraId: String? = null

        // With two back cameras where only the second has a flash, the second id is returned. When
        // neither has a flash, the first is returned.
        for (cameraId in manager.cameraIdList) {
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            // A camera without a reported facing never matches.
            val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)

            // Check if the camera direction matches the requested one
            if (lensFacing != null && lensFacing == cameraDirection) {
                // Remember the first camera found matching the direction
                if (firstMatchingCameraId == null) {
                    firstMatchingCameraId = cameraId
                }

                if (hasFlash(cameraCharacteristics)) {
                    return cameraId
                }
            }
        }

        // If no flash is found, return the first camera that matches the direction, or null
        return firstMatchingCameraId
    }

    /**
     * A missing flash key counts as no flash.
     */
    fun hasFlash(cameraCharacteristics: CameraCharacteristics): Boolean {
        return cameraCharacteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE] ?: false
    }
}
