/*
 * Sealed base for camera descriptions that holds API version, facing and torch presence; Jackson
 * reads the subtype name from an existing "type" property.
 */
package com.torroren.android.sdk.scan.session.avas

import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(include = JsonTypeInfo.As.EXISTING_PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
sealed class AvasCameraInfo(
	val api_version: Int,
	val facing: Int?,
	val has_torch: Boolean,
)
