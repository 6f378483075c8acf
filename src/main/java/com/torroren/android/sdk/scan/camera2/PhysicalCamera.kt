package com.torroren.android.sdk.scan.camera2

/**
 * One selection candidate; in the fallback path logicalCameraId is the plain camera id.
 */
data class PhysicalCamera(
    /** null if this is actually just a logical camera */
    val physicalCameraId: String?,
    val logicalCameraId: String,
    val cameraSelectionCharacteristics: CameraSelector.CameraSelectionCharacteristics,
)
