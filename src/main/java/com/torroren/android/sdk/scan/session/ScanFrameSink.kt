/*
 * Declares a receiver for encoded camera frames with their size, viewport and capture details,
 * plus location updates, and start and stop controls.
 */
package com.torroren.android.sdk.scan.session

import android.location.Location
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.Viewport

interface ScanFrameSink {
	/**
	 * Height comes before width here, so positional callers must pass them in that order.
	 */
	fun receiveFrame(
		encoding: FrameEncoding,
		imageData: ByteArray,
		height: Int,
		width: Int,
		viewport: Viewport,
		captureInfo: CaptureInfo
	)

	fun receiveLocation(location: Location)
	fun start()
	fun stop()
}
