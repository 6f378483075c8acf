/*
 * Per-frame capture metadata for the camera2 package: adjustment flags, exposure, white-balance,
 * mode values, ISO, torch state and the scaler crop region, each nullable and handed to delegates
 * as a CaptureInfo. The data class gives value equality over all twelve fields. The explicit
 * toString replaces the generated one, so the label reads Camera2ApiCaptureInfo and the fields
 * print in declaration order.
 */
package com.torroren.android.sdk.scan.camera2

import android.graphics.Rect
import com.torroren.android.sdk.scan.session.CaptureInfo

// exposure_time in nanoseconds
// iso unitless
internal data class Camera2CaptureInfo(
        val adjusting_exposure: Boolean?,
        val adjusting_focus: Boolean?,
        val adjusting_white_balance: Boolean?,
        val exposure_compensation: Int?,
        val exposure_time: Long?,
        val control_mode: Int?,
        val awb_mode: Int?,
        val exposure_mode: String?,
        val focus_mode: String?,
        val iso: Float?,
        val torch_on: Boolean?,
        val scaler_crop_region: Rect?
) : CaptureInfo() {

    /**
     * Null fields print as the word null, and the crop region appears in Rect's own string form.
     */
    override fun toString(): String = "Camera2ApiCaptureInfo(" +
            "adjusting_exposure=$adjusting_exposure, " +
            "adjusting_focus=$adjusting_focus, " +
            "adjusting_white_balance=$adjusting_white_balance, " +
            "exposure_compensation=$exposure_compensation, " +
            "exposure_time=$exposure_time, " +
            "control_mode=$control_mode, " +
            "awb_mode=$awb_mode, " +
            "exposure_mode=$exposure_mode, " +
            "focus_mode=$focus_mode, " +
            "iso=$iso, " +
            "torch_on=$torch_on, " +
            "scaler_crop_region=$scaler_crop_region" +
            ")"
}
