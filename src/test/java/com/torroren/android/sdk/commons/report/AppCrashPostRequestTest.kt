/*
 * Checks that AppCrashPostRequest posts a crash as a multipart form. A MockWebServer on loopback
 * answers one 200, and a stored recent session id must reach the form. After the post, the
 * recorded request is split into its parts by the boundary from its Content-Type header and each
 * field is compared: message, edition id, session id, the device report, and the presence of an
 * api key.
 */
package com.torroren.android.sdk.commons.report

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.device.DeviceInfo
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppCrashPostRequestTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; the URL passed to sendPost is built from
     * server.port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun stopServer() {
        // Shut down after each test so no server outlives it.
        server.shutdown()
    }

    @Test
    fun sendPostPostsTheCrashAndTheDeviceReportAsMultipartForm() {
        // A single 200 is queued, as a single request is expected.
        server.enqueue(MockResponse().setResponseCode(200))
        // The request must read this stored id into its session_id part.
        AvSdkSettings(context).legacyRecentSessionId = "session-42"

        val request = AppCrashPostRequest()
        // Called by hand before sendPost, as the object is built directly here.
        request.afterInject()
        request.sendPost(context, "java.lang.IllegalStateException: boom", 7, "http://127.0.0.1:${server.port}")

        // Waits up to five seconds in case the post runs on another thread; on timeout the result
        // is null and !! fails the test.
        val recorded = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", recorded.method)
        assertEquals("/api/v1/appcrash", recorded.path)
        val contentType = recorded.getHeader("Content-Type")!!
        assertTrue(contentType, contentType.startsWith("multipart/form-data"))

        val parts = mutableMapOf<String, String>()
        // The boundary is the text after "boundary=" in the header.
        MultipartReader(recorded.body, contentType.substringAfter("boundary=")).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                // The part's name is the quoted value of name= in its Content-Disposition header.
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore("\"")
                parts[name] = part.body.readUtf8()
            }
        }
        assertEquals("java.lang.IllegalStateException: boom", parts["message"])
        // The edition id 7 is sent as the text "7".
        assertEquals("7", parts["app_edition_id"])
        assertEquals("session-42", parts["session_id"])
        // The scan log must equal a device report built right now.
        assertEquals(DeviceInfo.buildReport(context), parts["scan_log"])
        // Matches the SDK version that AvInfo reports.
        assertTrue(parts["scan_log"]!!, parts["scan_log"]!!.contains("sdk_version: 8.1.0"))
        // Only the presence of api_key is checked, not its value.
        assertTrue(parts.containsKey("api_key"))
    }
}
