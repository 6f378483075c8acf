/*
 * Callbacks that report camera start with the frame size, problems with an optional message, and
 * each captured frame.
 */
package com.torroren.android.sdk.scan.camera3

import com.torroren.avcore.legacy.CoreLegacy

interface CameraDelegate {

    fun cameraStartedCallback(
        frameWidth: Int,
        frameHeight: Int
    )

    fun cameraProblemCallback(errorMessage: String?)

    fun cameraFrameCallback(
        data: ByteArray,
        encoding: CoreLegacy.FrameEncoding,
        width: Int,
        height: Int
    )
}
