/*
 * Runs the legacy scan flow end to end under Robolectric with LegacyScanRig. Each test first
 * writes the device, camera and endpoint settings, then lets withScan build a LegacyHostActivity.
 * It then polls the main looper until the core, network and camera threads have put the expected
 * state on screen. LegacyHostActivity records every result and unrecoverable error before handing
 * it to the base activity, so tests can assert on activity.results and activity.errors while the
 * base activity still moves on to its result or error screen.
 */
package com.torroren.android.sdk.scan.legacy

import android.view.View
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.integration.views.scan.legacy.AvScanActivityLegacy
import com.torroren.android.sdk.scan.legacy.LegacyScanRig.app
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.legacy.dtos.StateLegacy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** A host app's legacy scan activity: its config carries the API key; it records what the flow reports. */
class LegacyHostActivity : AvScanActivityLegacy() {
    /**
     * Every result the flow reports, in arrival order; the scan tests use single() on it, so a
     * second report of the same scan fails them.
     */
    val results = mutableListOf<AvScanResult>()
    val errors = mutableListOf<IAvFlowDelegate.AvScanError>()

    /**
     * Set at construction, so the config with the API key is in place before Robolectric runs
     * onCreate.
     */
    init {
        scanConfig = object : AvScanConfig() {
            override fun apiKey() = "clientkey:legacy-test"
        }
    }

    override fun avScanDidCompleteWithResult(scanResult: AvScanResult) {
        results += scanResult
        // Calling super keeps the base behaviour, which is what puts AvResultFragment into
        // content_frame in the first test.
        super.avScanDidCompleteWithResult(scanResult)
    }

    override fun avUnrecoverableError(scanError: IAvFlowDelegate.AvScanError, errorUrl: URL?) {
        errors += scanError
        super.avUnrecoverableError(scanError, errorUrl)
    }
}

@RunWith(RobolectricTestRunner::class)
class LegacyScanTest {

    /**
     * setup() runs create, start and resume; the finally tears the activity down even when an
     * assertion fails, so the next round or test starts from a fresh activity.
     */
    private fun withScan(body: (LegacyHostActivity) -> Unit) {
        val controller = Robolectric.buildActivity(LegacyHostActivity::class.java).setup()
        try {
            body(controller.get())
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun scanOfAuthenticAndCounterfeitLabelsEndsInTheResult() {
        LegacyScanRig.device()
        LegacyScanRig.endpoint(LegacyScanRig.serverEndpoint)
        // One full scan per verdict, each as label text, the verdict expected for it and the
        // drawable expected behind the check view.
        for ((label, verdict, symbol) in listOf(
                Triple("AVL:7KQ2M9", AuthenticationResult.AUTHENTIC, R.drawable.av_bracket_check),
                Triple("AVL:3XF8Q1", AuthenticationResult.COUNTERFEIT, R.drawable.av_bracket_cross_red))) {
            withScan { activity ->
                val fragment = LegacyScanRig.scanFragment(activity)
                // The core reports in first: no bracket until the camera has started too.
                LegacyScanRig.awaitLabelSearch(fragment)
                // The camera surface does not exist yet, so the bracket container is still empty
                // even though the core is searching.
                assertEquals(0, fragment.rlBracketPreview.childCount)

                LegacyScanRig.surfaceCreated(fragment)
                assertEquals(1, fragment.rlBracketPreview.childCount)
                // Both views are held before the scan so the checks after the result read the same
                // views.
                val bracket = fragment.rlBracketPreview.getChildAt(0)
                val check = fragment.ivBracketCheck

                // The same QR frame is fed again on each poll until a result is recorded; without
                // one, waitUntil fails after 30 s.
                LegacyScanRig.showLabel(fragment, label) { activity.results.isNotEmpty() }
                val result = activity.results.single()
                assertEquals(verdict, result.authenticationResult)
                assertEquals(verdict == AuthenticationResult.AUTHENTIC, result.isAuthentic)
                // slid is the label without its prefix: "AVL:7KQ2M9" gives "7KQ2M9".
                assertEquals(label.removePrefix("AVL:"), result.slid)
                assertEquals(label, result.codeRawText)
                // The result animation ran on the verdict's symbol in the bracket's place.
                assertEquals(View.INVISIBLE, bracket.visibility)
                assertEquals(View.VISIBLE, check.visibility)
                // createdFromResId names the drawable resource the check view's background was
                // loaded from.
                assertEquals(symbol, shadowOf(check.background).createdFromResId)
                // then ScanActivity showed the result screen
                assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is AvResultFragment)
            }
        }
    }

    @Test
    fun aResultThatComesBeforeTheBracketStillEndsTheScan() {
        LegacyScanRig.device()
        LegacyScanRig.endpoint(LegacyScanRig.serverEndpoint)
        withScan { activity ->
            val fragment = LegacyScanRig.scanFragment(activity)
            LegacyScanRig.awaitLabelSearch(fragment)
            assertEquals(0, fragment.rlBracketPreview.childCount)
            val result = AvScanResult(true, "session", "7KQ2M9", null, null, "AVL:7KQ2M9", AuthenticationResult.AUTHENTIC,
                    null, IAvFlowDelegate.AvScanResultAction.STATIC, null, IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER, null, null)
            // Called directly, with no server and no camera surface, so the result arrives while
            // rlBracketPreview is still empty.
            fragment.onAuthenticationShowResult(result)
            assertEquals(listOf(result), activity.results)
        }
    }

    @Test
    fun withTheServerDownTheNoConnectionViewShowsAndTheCoreIsSetUpAgainWhenItIsBack() {
        LegacyScanRig.device()
        // freePort closes its socket again, so nothing listens on this port and the connection to
        // the endpoint fails.
        val port = LegacyScanRig.freePort()
        LegacyScanRig.endpoint("https://127.0.0.1:$port/api/")
        withScan { activity ->
            val fragment = LegacyScanRig.scanFragment(activity)
            LegacyScanRig.surfaceCreated(fragment)
            // Exactly one child is expected in the loading area: the no-connection view.
            LegacyScanRig.waitUntil { fragment.rlBracketLoading.childCount == 1 }
            assertNotNull(fragment.rlBracketLoading.findViewById<View>(R.id.ivNoServerConnection))
            assertEquals(StateLegacy.NetworkError, CoreDelegateLegacy.currentCoreState)
            // No bracket appears while the core is in NetworkError.
            assertEquals(0, fragment.rlBracketPreview.childCount)

            // The server starts on the same port, so the stored endpoint becomes reachable without
            // any change to the settings.
            val server = LegacyScanRig.startServer(port)
            try {
                // The loading view clearing shows the flow has recovered, and the core is expected
                // back in FindingLabel.
                LegacyScanRig.waitUntil { fragment.rlBracketLoading.childCount == 0 }
                assertEquals(StateLegacy.FindingLabel, CoreDelegateLegacy.currentCoreState)
                assertEquals(1, fragment.rlBracketPreview.childCount)
            } finally {
                // destroy() ends the server process even when an assertion fails.
                server.destroy()
            }
        }
    }

    @Test
    fun aUdpAnswerIsTakenBeforeTheTcpRequestThatFollows() {
        LegacyScanRig.device()
        // A UDP responder where no TCP server listens: only the UDP answer can open the session.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { udp ->
            LegacyScanRig.endpoint("https://127.0.0.1:${udp.localPort}/api/")
            // Set on the responder thread and read on the test thread after the scan, hence the
            // atomic reference.
            val requestedUrl = AtomicReference<String>()
            // The responder answers exactly one datagram and then its thread ends.
            thread {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                udp.receive(packet)
                // The request datagram is a key and a URL separated by a newline; the key is sent
                // back as the first line of the answer.
                val (key, url) = String(packet.data, 0, packet.length).split('\n')
                requestedUrl.set(url)
                val answer = "$key\n{\"session_id\":\"udp-session\",\"install_id\":\"udp-install\"}".toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
            withScan { activity ->
                val fragment = LegacyScanRig.scanFragment(activity)
                LegacyScanRig.awaitLabelSearch(fragment)
                // Only a TCP listener is missing on this port, so the stored session id can only
                // come from the UDP answer.
                assertEquals("udp-session", AvSdkSettings(app).legacyRecentSessionId)
                // The requested URL is the endpoint with "session" appended.
                assertEquals("https://127.0.0.1:${udp.localPort}/api/session", requestedUrl.get())
            }
        }
    }

    @Test
    fun cameraPermissionRefusedForGoodEndsInTheErrorScreen() {
        LegacyScanRig.device(cameraPermission = false)
        // With the permission not granted and this flag false, the flow is expected to treat the
        // refusal as permanent.
        AvSdkSettings(app).isFirstTimeAskingCameraPermission = false
        withScan { activity ->
            LegacyScanRig.waitUntil { activity.errors.isNotEmpty() }
            assertEquals(listOf(IAvFlowDelegate.AvScanError.CAMERA_PERMISSION_DENIED_PERMANENTLY), activity.errors)
            // The error screen can appear after the error is reported, so it gets its own wait.
            LegacyScanRig.waitUntil {
                activity.supportFragmentManager.findFragmentById(R.id.content_frame) is AvResultErrorFragment
            }
        }
    }
}
