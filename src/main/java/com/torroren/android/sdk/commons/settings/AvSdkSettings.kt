package com.torroren.android.sdk.commons.settings

import android.content.Context

internal class AvSdkSettings(context: Context) {

    companion object {
        /**
         * Changing this name points to a new, empty file and leaves all previously stored values
         * unread.
         */
        const val SHARED_PREF_NAME = "AvSdkSharedPreferences"
    }

    private val pref = context.getSharedPreferences(
        SHARED_PREF_NAME,
        Context.MODE_PRIVATE,
    )

    //-----------
    // V1 ONLY
    //-----------
    // urls for the api version 1.1
    val avasEndpointsV11Defaults: List<String> = listOf(
        "auth.service.example",
    )
    var avasEndpointsV11 by stringList(pref, "avasEndpointsV11", avasEndpointsV11Defaults)
    var avasEndpointsV11ApiHash by int(pref, "avasEndpointsV11ApiHash", 0)

    /** The iId of the most recently completed scan */
    var recentInstallId by stringOpt(pref, "coreRecentInstallID")

    /**
     * The stored key differs from the property name. Keep the key string unchanged, or values
     * saved earlier are no longer read.
     */
    var legacyRecentSessionId by stringOpt(pref, "recentSessionID")

    var isFirstTimeAskingCameraPermission by bool(pref, "isFirstTimeAskingCameraPermission", true)
    var isFirstTimeAskingLocationPermission by bool(pref, "isFirstTimeAskingLocationPermission", true)
    var isLocationPermissionDenied by bool(pref, "isLocationPermissionDenied", false)
    //-----------

    //-----------
    // V10 ONLY
    //-----------
    // Urls for the api version 1.0
    val avasEndpointsV10Defaults: List<String> = listOf(
        "https://app-1.service.example/api/",
        "https://app-2.service.example/api/",
        "https://app-3.service.example/api/",
    )
    var avasEndpointsV10 by stringList(pref, "avasEndpointsV10", avasEndpointsV10Defaults)
    var avasEndpointsV10ApiHash by int(pref, "avasEndpointsV10ApiHash", 0)

    /**
     * Includes SLID and IID.
     * **Not** used in favor of explicit fields.
     */
    var coreV6Settings by stringOpt(pref, "coreV6Settings")
    /**
     * The stored key must stay as is for values saved earlier to remain readable.
     */
    var recentSlid by stringOpt(pref, "recentSLID")
    //-----------

    // Both
    var incidentReportConfig by stringOpt(pref, "incidentReportConfig")
    var suggestedUsabilityId by long(pref, "suggestedUsabilityID", 0)
    /**
     * 1: the app is recording (again for the first time)
     * 2: the app is recording again for v10
     * 0: it's not recording
     */
    var recording by int(pref, "recording", 0)

    fun resetToDefault() {
        // Clears every key in this file, covering both API versions and the permission flags.
        // apply() writes to disk asynchronously.
        pref.edit().clear().apply()
    }
}
