/*
 * Builds a table that maps device-name patterns to the camera overrides each matching device gets.
 */
package com.torroren.android.sdk.scan.device

object DeviceConfigs {
    // Device name patterns mapped to camera overrides; the first matching entry wins,
    // so specific entries come before generic ones.
    fun buildDeviceConfigs(): LinkedHashMap<String, DeviceConfig> {
        // LinkedHashMap keeps insertion order, whereas a plain HashMap would make the first-match
        // choice depend on hashing.
        val deviceCameraMap: LinkedHashMap<String, DeviceConfig> =
            LinkedHashMap<String, DeviceConfig>()

        // Placed before the catch-all Huawei entry, so this device-specific setting takes
        // precedence under first-match lookup.
        deviceCameraMap["ANA-.*().*HUAWEI."] = DeviceConfig(
            DeviceCameraConfig(
                CameraApi.API_2,
                null,
                Camera2ApiConfig(null, null, true)
            )
        )

        // Same API and selection flag as the ANA entry, plus a zoom factor of 0.9.
        deviceCameraMap["ELS-.*().*HUAWEI."] = DeviceConfig(
            DeviceCameraConfig(
                CameraApi.API_2,
                null,
                Camera2ApiConfig(null, 0.9f, true)
            )
        )

        // All remaining Huawei devices
        deviceCameraMap[".*().*HUAWEI."] = DeviceConfig(
            DeviceCameraConfig(
                null,
                null,
                Camera2ApiConfig(null, null, true)
            )
        )
        // Forces Camera2 with continuous focus and zoom 0.3, with the new camera selection logic
        // turned off.
        deviceCameraMap["D5503.Sony."] = DeviceConfig(
            DeviceCameraConfig(
                CameraApi.API_2,
                null,
                Camera2ApiConfig(FocusMode.CONTINUOUS, 0.3f, false)
            )
        )

        // Redmi 6A - switch to Camera1API.
        deviceCameraMap["Redmi.6A.XIAOMI."] = DeviceConfig(
            DeviceCameraConfig(
                CameraApi.API_1,
                Camera1ApiConfig(FocusMode.MACRO),
                null
            )
        )

        // Each call builds and returns a new map, so one caller's changes never reach another
        // caller.
        return deviceCameraMap
    }
}
