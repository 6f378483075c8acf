/*
 * Callback contract through which a camera implementation reports errors, hands over each captured
 * frame with its encoding, size and capture metadata, and announces camera changes.
 */
package com.torroren.android.sdk.scan.camera

import com.torroren.android.sdk.scan.session.CaptureInfo
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.avcore.dtos.FrameEncoding

/**
 * Receives frames and camera events from whichever backend ScanCamera created.
 */
interface CameraDelegate {
    fun cameraProblemCallback(errorMessage: String)
    fun onFrameCaptured(encoding: FrameEncoding, data: ByteArray, width: Int, height: Int, captureInfo: CaptureInfo)
    /**
     * Carries the newly targeted camera alongside the full list of cameras, plus a width and
     * height.
     */
    fun onCameraInfoChanged(targetCameraInfo: AvasCameraInfo, allCameraInfos: List<AvasCameraInfo>, width: Int, height: Int)
}
