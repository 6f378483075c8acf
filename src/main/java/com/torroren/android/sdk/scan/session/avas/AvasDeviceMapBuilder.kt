/*
 * Gathers app, locale, camera and OS details into a list of named DeviceMap entries, one of which
 * holds an older-format JSON object from legacyJsonObj as a string. Camera descriptions are
 * written with Jackson, which skips null fields, and get a third DeviceMap argument set to true
 * that the other entries leave out. Each call to build reads current system and package state
 * again, and fetches the package info three separate times.
 */
package com.torroren.android.sdk.scan.session.avas

import android.content.Context
import android.content.res.Resources
import android.os.Build
import app.device.DeviceInfo
import app.device.DisplayUtil
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.avas.dtos.DeviceMap
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.json.JSONObject

internal class AvasDeviceMapBuilder(
	private val context: Context,
	private val scanConfig: AvScanConfig,
	private val cameraSelected: AvasCameraInfo,
	private val camerasAvailable: List<AvasCameraInfo>
) {
	fun build(): List<DeviceMap> {
		return listOf(
			DeviceMap("legacy_json", legacyJsonObj().toString().trimIndent()),
			DeviceMap("app_build", context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()),
			DeviceMap("app_id", context.packageManager.getPackageInfo(context.packageName, 0).packageName),
			DeviceMap("app_preferred_locale", Resources.getSystem().configuration.locale.toLanguageTag()),
			DeviceMap("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName),
			DeviceMap("camera_selected", jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(
				cameraSelected
			), true),
			DeviceMap("cameras_available", jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(
				camerasAvailable
			), true),
			DeviceMap("manufacturer", DeviceInfo.getManufacturer()),
			DeviceMap("model", DeviceInfo.getModelName()),
			DeviceMap("os_name", "Android"),
			DeviceMap("os_version", Build.VERSION.RELEASE),
			DeviceMap("os_api_level", Build.VERSION.SDK_INT),
		)
	}

	/**
	 * Display height and width are cut to Int. device_locale takes only the country of the app's
	 * resource locale, while build's app_preferred_locale takes the full tag of the system locale.
	 */
	fun legacyJsonObj(): JSONObject {
		return JSONObject().apply {
			put("user_agent", "")
			put("os_type", 1)
			put("display_height", DisplayUtil.getDisplayHeight(context).toInt())
			put("display_width", DisplayUtil.getDisplayWidth(context).toInt())
			put("model", DeviceInfo.getModelName())
			put("manufacturer", DeviceInfo.getManufacturer())
			put("os_version", Build.VERSION.RELEASE)
			put("device_locale", context.resources.configuration.locale.country)
			// app_type is the ordinal of the configured label type, so reordering that enum's
			// constants changes the value sent.
			put("app_type", scanConfig.labelType().ordinal)
		}
	}

}
