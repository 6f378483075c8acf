package com.torroren.android.sdk.scan.session.avas

/**
 * The AVAS description of a camera opened through the Camera1 API; reports API version 1.
 */
class Camera1ApiAvasCameraInfo(
	val id: Int,
	facing: Int?,
	hasTorch: Boolean,
): AvasCameraInfo(1, facing, hasTorch)
