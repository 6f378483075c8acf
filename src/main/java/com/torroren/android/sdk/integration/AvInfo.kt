package com.torroren.android.sdk.integration

import com.torroren.avcore.CoreInfo

/**
 * Entrypoint for information about the AV SDK.
 */
object AvInfo {
    /**
     * Get the current version of the AV SDK.
     * @return Current version string.
     */
    fun version(): String {
        // Hard-coded and updated by hand per release; unlike coreVersion it is not read from the
        // core.
        return "8.1.0"
    }

    /**
     * Get the current version of the AV Core.
     * @return Current version string.
     */
    fun coreVersion(): String {
        return CoreInfo.version()
    }

    /**
     * Get the last commit hash for this build.
     * @return Commit hash. The unabbreviated 40 digit hex format.
     */
    fun gitHash(): String {
        // Fixed at build time, all 40 hex characters.
        return "d1dce9b70a5a43848ba78d2294c3eccfb274c2a3"
    }

    /**
     * Get the build number for this build.
     * @return Build number for this build.
     */
    fun buildCode(): String {
        // Fixed at build time and returned as text, not as a number.
        return "2012291641"
    }
}
