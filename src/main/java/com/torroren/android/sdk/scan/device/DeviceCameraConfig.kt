package com.torroren.android.sdk.scan.device

/**
 * [DeviceCameraConfig] is the override for universal camera settings.
 *
 * @property forcedCameraApi As of now, we support Camera1 API (legacy) and Camera2 API.
 * [forcedCameraApi] valid Arguments are available in Enum Class CameraApi
 * @property camera1API The Camera1API Config that deals with legacy system
 * @property camera2API The Camera2API Config that deals with camera2 android API.
 */
data class DeviceCameraConfig(
    val forcedCameraApi: CameraApi?,
    val camera1API: Camera1ApiConfig?,
    val camera2API: Camera2ApiConfig?,
)
