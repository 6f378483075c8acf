/*
 * Holds release, system name, machine and version strings as one immutable value with data-class
 * equality.
 */
package com.torroren.android.sdk.scan.session.avas

data class AvasUname(
	val release: String,
	val sysname: String,
	val machine: String,
	val version: String
)
