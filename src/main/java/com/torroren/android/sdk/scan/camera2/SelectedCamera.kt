/*
 * Pairs a camera id with its selection characteristics; either may be null.
 */
package com.torroren.android.sdk.scan.camera2

data class SelectedCamera(
    val id: String?,
    val cameraSelectionCharacteristics: CameraSelector.CameraSelectionCharacteristics?
)
