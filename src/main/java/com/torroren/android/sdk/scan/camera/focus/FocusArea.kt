package com.torroren.android.sdk.scan.camera.focus

/**
 * A focus and metering area as fractions of the frame: its centre and its size.
 */
open class FocusArea(
    @JvmField val centerX: Double,
    @JvmField val centerY: Double,
    @JvmField val width: Double,
    @JvmField val height: Double
)
