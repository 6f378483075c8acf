/*
 * Checks that HttpsTcpRequest tries a request again after a 503 and reports only the later
 * success. A MockWebServer on loopback serves HTTPS with the key from stubs/server/stub-server.p12
 * and has two queued answers: 503 "busy", then "answer". The request is injected through
 * afterInject and then initialised with a callback that records each outcome, together with a map
 * holding the request's metadata under its idempotency key. The assertions right after
 * processRequest expect both attempts to have finished by the time it returns.
 */
package com.torroren.android.sdk.scan.session.legacy.network.request

import com.torroren.avcore.legacy.NetworkControlLegacy
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The TCP transport's retry rule, against a server holding the certificate of res/raw/session_v10_certs. */
@RunWith(RobolectricTestRunner::class)
class HttpsTcpRequestTest {

    @Test
    fun aServerErrorIsTriedAgainAndTheLaterAnswerIsDone() {
        val password = "stand-in".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File("stubs/server/stub-server.p12").inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val server = MockWebServer()
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
        server.enqueue(MockResponse().setResponseCode(503).setBody("busy"))
        server.enqueue(MockResponse().setBody("answer"))
        // Port 0 lets the system pick a free port; server.url then gives the URL with that port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)

        val outcome = mutableListOf<String>()
        val metaData = NetworkAppControlLegacy.RequestMetaData(7L, server.url("/api/session").toUrl(),
            "{}".toByteArray(), "00000000-0000-0000-0000-000000000007", false)
        val request = HttpsTcpRequest()
        request.afterInject()
        // The callback turns each outcome into a string, so one list can show both which callback
        // ran and its data.
        request.init(object : RequestCallback {
            override fun done(requestType: NetworkAppControlLegacy.RequestType, response: ByteArray,
                              requestMetaData: NetworkAppControlLegacy.RequestMetaData) {
                outcome += "done " + String(response)
            }
            override fun failed(requestType: NetworkAppControlLegacy.RequestType, errorCode: NetworkControlLegacy.NetworkErrorCode,
                                httpsStatusCode: Int, requestMetaData: NetworkAppControlLegacy.RequestMetaData) {
                outcome += "failed $errorCode $httpsStatusCode"
            }
            override fun certificateOutOfDate() {}
        }, ConcurrentHashMap(mapOf(metaData.idempotencyKey to metaData)), null)

        try {
            request.processRequest(RuntimeEnvironment.getApplication(), metaData)
        } finally {
            server.shutdown()
        }
        // The 503 must not reach failed: the only outcome is the success of the second attempt.
        assertEquals(listOf("done answer"), outcome)
        // Two requests at the server mean exactly one further attempt.
        assertEquals(2, server.requestCount)
    }
}
