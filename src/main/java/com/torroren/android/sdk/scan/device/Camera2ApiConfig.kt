package com.torroren.android.sdk.scan.device

/**
 * [Camera2ApiConfig] is the individual support for the camera2 API.
 *
 * @property focusMode Manipulate the method in which the Camera focus is set.
 * @property zoomFactor Defines the level of the Zoom.
 * @property useNewCameraSelectionLogic Whether to use the new logic for Camera selection
 */
data class Camera2ApiConfig(
    val focusMode: FocusMode?,
    val zoomFactor: Float?,
    val useNewCameraSelectionLogic : Boolean?
)
