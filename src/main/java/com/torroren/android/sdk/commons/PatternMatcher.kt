/*
 * Tests whether an entire device name matches a regular expression, ignoring case.
 */
package com.torroren.android.sdk.commons

import java.util.regex.Pattern

internal object PatternMatcher {

    fun deviceNameIsMatching(deviceNamePattern: String, deviceName: String): Boolean {
        // Either input being empty returns false without compiling any pattern.
        if (deviceNamePattern.isEmpty() || deviceName.isEmpty()) return false
        val pattern = Pattern.compile(deviceNamePattern, Pattern.CASE_INSENSITIVE)
        return pattern.matcher(deviceName).matches()
    }
}
