package com.torroren.android.sdk.scan.device

/**
 * [Camera1ApiConfig] is the individual support for the legacy camera API.
 *
 * @property focusMode Manipulate the method in which the Camera focus is set.
 */
data class Camera1ApiConfig(
    val focusMode: FocusMode?
)
