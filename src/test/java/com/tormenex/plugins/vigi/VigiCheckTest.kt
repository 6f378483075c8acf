/*
 * Runs VigiCheck "check" end to end under Robolectric. The helper calls the action through
 * CordovaBridge, expects no immediate answer, and picks up the activity the plugin started for a
 * result. It builds that scan activity from the same intent, lets each test drive it, and hands
 * its result code and intent back to MainActivity, which makes the plugin answer its still open
 * callback. One test scans a registered label and checks every field of the answer; the other
 * presses back before scanning and expects a canceled answer, which is still sent as a success.
 */
package com.tormenex.plugins.vigi

import android.app.Activity
import com.tormenex.tormenex.CordovaBridge
import com.tormenex.tormenex.MainActivity
import com.torroren.android.sdk.scan.legacy.LegacyScanRig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** VigiCheck "check" as the JavaScript bridge calls it through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner::class)
class VigiCheckTest {

    /** Calls "check", runs the scan activity it starts through [scan], hands its result back; returns the callback's JSON. */
    private fun check(scan: (AvScanActivityJavaOverride) -> Unit): JSONObject {
        LegacyScanRig.device()
        LegacyScanRig.endpoint(LegacyScanRig.serverEndpoint)
        // MainActivity is built only after the rig calls above, so it starts with them in place.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = CordovaBridge(main)

        // "check" answers nothing yet: the callback stays open until the scan result comes back.
        assertEquals("", bridge.exec("VigiCheck", "check"))
        // The plugin must have started an activity for a result; its intent is reused to build
        // that activity.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AvScanActivityJavaOverride::class.java.name, started.intent.component!!.className)

        // Built from the plugin's own intent, as Android would launch it.
        val controller = Robolectric.buildActivity(AvScanActivityJavaOverride::class.java, started.intent).setup()
        val activity = controller.get()
        try {
            scan(activity)
            // The scan must finish its activity, otherwise no result is delivered.
            assertTrue(activity.isFinishing)
        } finally {
            // Runs even when the scan fails, so the activity always goes through its full
            // teardown.
            controller.pause().stop().destroy()
        }
        // Delivers the result as onActivityResult would, which makes the plugin answer the open
        // callback.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        val answer = bridge.answers()
        assertTrue(answer, answer.contains("S01 VigiCheckcheck"))
        // The JSON payload starts at the first brace of the encoded answer.
        return JSONObject(answer.substring(answer.indexOf('{')))
    }

    @Test
    fun checkAnswersTheScanOfARegisteredLabel() {
        val json = check { activity ->
            val fragment = LegacyScanRig.scanFragment(activity)
            // The surface is created before a label is shown.
            LegacyScanRig.surfaceCreated(fragment)
            // The raw text "AVL:7KQ2M9" reappears as codeRawText below, and the SLID is the part
            // after the prefix, 7KQ2M9.
            LegacyScanRig.showLabel(fragment, "AVL:7KQ2M9") { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        }
        assertEquals(true, json.getBoolean("authentic"))
        assertEquals("7KQ2M9", json.getString("SLID"))
        assertTrue(json.getString("sessionID").isNotEmpty())
        assertEquals("Text", json.getString("codeRawType"))
        assertEquals("AVL:7KQ2M9", json.getString("codeRawText"))
        // An authentic result opens its result URL, while the campaign opens in the in-app
        // browser.
        assertEquals("AUTHENTIC", json.getString("authResult"))
        assertEquals("URL", json.getString("resultAction"))
        assertEquals("https://results.example/authentic/7KQ2M9", json.getString("resultURL"))
        assertEquals("IN_APP_BROWSER", json.getString("campaignAction"))
        assertEquals("https://campaign.example/spring", json.getString("campaignURL"))
    }

    @Test
    fun backWithoutAScanAnswersCanceled() {
        // A cancel is still a success answer (check asserts S01), marked by action "canceled".
        val json = check { activity -> activity.onBackPressed() }
        assertEquals("canceled", json.getString("action"))
    }
}
