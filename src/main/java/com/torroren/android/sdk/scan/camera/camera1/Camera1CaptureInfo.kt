/*
 * Nullable per-frame exposure compensation and torch state; toString replaces the generated one so
 * its label reads Camera1ApiCaptureInfo.
 */
package com.torroren.android.sdk.scan.camera.camera1

import com.torroren.android.sdk.scan.session.CaptureInfo

internal data class Camera1CaptureInfo(
        val exposure_compensation: Int?,
        val torch_on: Boolean?
) : CaptureInfo() {

    override fun toString(): String = "Camera1ApiCaptureInfo(" +
            "exposure_compensation=$exposure_compensation, " +
            "torch_on=$torch_on" +
            ")"
}
