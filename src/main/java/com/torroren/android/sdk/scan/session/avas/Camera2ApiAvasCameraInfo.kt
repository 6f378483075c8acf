/*
 * Describes one camera as read through the Camera2 API and fixes the base api_version to 2. Almost
 * every characteristic is nullable, so the NON_NULL setting in the device map builder leaves out
 * any value that is null. The snake_case property names appear as the JSON keys unchanged.
 */
package com.torroren.android.sdk.scan.session.avas

import android.graphics.Rect
import android.util.Range
import android.util.Size

/**
 * facing and hasTorch are not properties of this class; they go to the base, which serializes them
 * as facing and has_torch.
 */
class Camera2ApiAvasCameraInfo(
	val id: String,
	facing: Int?,
	hasTorch: Boolean,
	val is_torch_on: Boolean?,
	val output_formats: IntArray?,
	val output_sizes_yuv420: Array<Size>?,
	val available_ae_modes: IntArray?,
	val selected_ae_mode: Int?,
	val available_af_modes: IntArray?,
	val selected_af_mode: Int?,
	val exposure_compensation_range: Range<Int>?,
	val exposure_compensation_step: String?,
	val exposure_time_range: Range<Long>?,
	val lens_info_minimum_focus_distance: Float?,
	val lens_info_hyperfocal_distance: Float?,
	val supports_fixed_focus_distance: Boolean?,
	val lens_info_available_apertures: FloatArray?,
	val lens_info_available_filter_densities: FloatArray?,
	val lens_info_available_focal_lengths: FloatArray?,
	val lens_info_available_optical_stabilization: IntArray?,
	val logical_multi_camera: Boolean?,
	val info_version: String?,
	val scaler_available_max_digital_zoom: Float?,
	val sensor_info_active_array_size: Rect?,
	val hardware_level: Int?,
): AvasCameraInfo(2, facing, hasTorch)
