/*
 * Checks that AvInfo reports the SDK version, a full commit hash, a fixed build code, and the core
 * version set through a system property, which is cleared after the test.
 */
package com.torroren.android.sdk.integration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvInfoTest {

    @After
    fun clearCoreVersion() {
        // Keeps the property set below from reaching other tests.
        System.clearProperty("stub.core.version")
    }

    @Test
    fun answersTheSdkBuildAndTheCoreVersion() {
        assertEquals("8.1.0", AvInfo.version())
        // A full commit hash: forty lowercase hexadecimal characters.
        assertTrue(AvInfo.gitHash(), AvInfo.gitHash().matches(Regex("[0-9a-f]{40}")))
        assertEquals("2012291641", AvInfo.buildCode())

        // The core stand-in behind the native library "avcore-wrapper" reports the version it is told.
        System.setProperty("stub.core.version", "7.4.1")
        assertEquals("7.4.1", AvInfo.coreVersion())
    }
}
