/*
 * Common contract that ScanCamera holds one implementation of and forwards its lifecycle,
 * exposure, focus, flash and preview calls to.
 */
package com.torroren.android.sdk.scan.camera

import android.view.View
import com.torroren.android.sdk.scan.camera.focus.FocusArea

interface CameraBackend {

    fun setExposure(exposure: Double)

    fun start()

    fun stop()

    fun setFocusMeteringAreas(areas: List<FocusArea>)

    fun setExposureCompensation(exposureEv: Double)

    fun setFlash(flashOn: Boolean)

    fun getPreviewView(): View
}
