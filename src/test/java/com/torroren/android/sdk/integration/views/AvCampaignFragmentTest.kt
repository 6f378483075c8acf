package com.torroren.android.sdk.integration.views

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.views.ScreenHostActivity.Companion.scanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.avcore.dtos.AuthenticationResult.AUTHENTIC
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks AvCampaignFragment inside ScreenHostActivity, which counts the scan screens opened, the
 * incidents and the contact-us requests the fragment sends it. The fragment must load the campaign
 * URL, drive the web view's back, forward and reload from its buttons, and send system back first
 * into the page history, then to the scan screen. Links for other sites or apps leave through
 * ACTION_VIEW, while links on the campaign site stay in the web view. Page calls through
 * JavaScript interfaces must reach the host, and a geolocation request is answered only after the
 * user grants fine location. A camera and microphone request is denied at once.
 */
@RunWith(RobolectricTestRunner::class)
class AvCampaignFragmentTest {
    /**
     * A new host per test, so the counters start at zero.
     */
    private val host = Robolectric.buildActivity(ScreenHostActivity::class.java).setup().get()
    private val campaignUrl = "https://campaign.example.test/spring"
    /**
     * An authentic result carrying the campaign URL; its SLID is expected below as SLID1.
     */
    private val scanResult = scanResult(AUTHENTIC, campaignUrl = campaignUrl)
    private lateinit var view: View
    /**
     * Looked up on each access, from the view of the fragment shown last.
     */
    private val webView: WebView get() = view.findViewById(R.id.advancedWebView)

    private fun show() {
        val fragment = AvCampaignFragment.newInstance(AvBranding(), scanResult)
        host.open(fragment)
        // The fragment's view is available once the host has opened it.
        view = fragment.requireView()
    }

    private fun click(id: Int) = view.findViewById<View>(id).performClick()

    /** Calls a method of a JavaScript interface object as the page would. */
    private fun callPage(name: String, method: String) {
        val bridge = shadowOf(webView).getJavascriptInterface(name)
        // Calls the no-argument method by reflection; setAccessible allows a class that is not
        // public.
        bridge.javaClass.getMethod(method).apply { isAccessible = true }.invoke(bridge)
    }

    @Test
    fun loadsTheCampaignAndItsButtonsNavigate() {
        show()
        assertEquals(campaignUrl, shadowOf(webView).lastLoadedUrl)
        // the page has led on to a second one
        shadowOf(webView).pushEntryToHistory(campaignUrl)
        shadowOf(webView).pushEntryToHistory("$campaignUrl/next")

        click(R.id.btnBackward)
        click(R.id.btnForward)
        click(R.id.btnReload)
        // Each button makes exactly one web view call.
        assertEquals(listOf(1, 1, 1), shadowOf(webView).run { listOf(goBackInvocations, goForwardInvocations, reloadInvocations) })

        // system back goes back in the page's history, then to the scan screen
        host.onBackPressedDispatcher.onBackPressed()
        // Back counted twice, once from the button and once from system back, with no scan screen
        // opened yet.
        assertEquals(2 to 0, shadowOf(webView).goBackInvocations to host.scanScreensOpened)
        host.onBackPressedDispatcher.onBackPressed()
        // With no page history left, back opens the scan screen.
        assertEquals(1, host.scanScreensOpened)

        click(R.id.btnRescan)
        // Rescan opens a second scan screen.
        assertEquals(2, host.scanScreensOpened)
    }

    @Test
    fun linksForOtherAppsLeaveThroughActionView() {
        show()
        val client = shadowOf(webView).webViewClient
        // A link on the campaign site stays in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://campaign.example.test/next"))
        assertNull(shadowOf(host).nextStartedActivity)

        val store = "https://play.google.com/store/apps/details?id=com.example.shop"
        assertTrue(client.shouldOverrideUrlLoading(webView, store))
        assertEquals(Intent.ACTION_VIEW to store, shadowOf(host).nextStartedActivity.run { action to dataString })

        // a scheme an installed app handles
        val mail = "mailto:info@example.test"
        // Registers an app for mailto so that the link can be resolved.
        shadowOf(host.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(mail)), ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.mail"; name = "Compose" }
        })
        assertTrue(client.shouldOverrideUrlLoading(webView, mail))
        assertEquals(Intent.ACTION_VIEW to mail, shadowOf(host).nextStartedActivity.run { action to dataString })
        // Each of the two links that left the app also opened the scan screen once.
        assertEquals(2, host.scanScreensOpened)
    }

    @Test
    fun pageIncidentAndContactUsCallsReachTheCampaignDelegate() {
        show()
        callPage("avIncidentReport", "performClick")
        callPage("TorroRenSDK", "dismissAndReportIncident")
        callPage("TorroRenSDK", "dismissAndContactUs")

        // The incident button and dismissAndReportIncident each send one incident with the scan's
        // SLID.
        assertEquals(listOf("SLID1", "SLID1"), host.incidents.map { it.slid })
        assertEquals(1, host.contactUsRequests)
    }

    @Test
    fun pageGeolocationRequestIsAnsweredWhenTheUserGrantsLocation() {
        show()
        var answer: Pair<String?, Boolean>? = null
        // The callback is held until the user answers the permission request.
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://campaign.example.test",
            GeolocationPermissions.Callback { origin, allow, _ -> answer = origin to allow })

        // The fragment asks the host for fine location only.
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Delivers the result as the system would after the user grants it.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The page's origin is allowed once permission is granted.
        assertEquals("https://campaign.example.test" to true, answer)
    }

    @Test
    fun pageCameraAndMicrophoneRequestIsDenied() {
        show()
        var answer: String? = null
        // The page asks for camera and microphone together.
        shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://campaign.example.test")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "granted ${resources.toList()}" }
            override fun deny() { answer = "denied" }
        })

        // The request is denied and grant is never called.
        assertEquals("denied", answer)
    }
}
