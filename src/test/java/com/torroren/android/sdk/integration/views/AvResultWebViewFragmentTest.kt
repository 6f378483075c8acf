/*
 * Robolectric tests of the web result screen. show builds an authentic scan result with the given
 * result URL and a fixed campaign URL, attaches an AvResultWebViewFragment and returns its
 * WebView. The tests read the shadow's last loaded URL and drive the installed WebViewClient by
 * hand. They then check the host's started activities and its scan-screen count to see when a link
 * stays in the WebView and when it goes to an external viewer.
 */
package com.torroren.android.sdk.integration.views

import android.content.Intent
import android.webkit.WebView
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.views.ScreenHostActivity.Companion.scanResult
import com.torroren.android.sdk.integration.views.result.AvResultWebViewFragment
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

@RunWith(RobolectricTestRunner::class)
class AvResultWebViewFragmentTest {
    private val host = Robolectric.buildActivity(ScreenHostActivity::class.java).setup().get()
    private val store = "https://play.google.com/store/apps/details?id=com.example.shop"

    private fun show(resultUrl: String): WebView {
        val fragment = AvResultWebViewFragment.newInstance(AvBranding(), scanResult(AUTHENTIC, resultUrl, "https://campaign.example.test/"))
        host.open(fragment)
        return fragment.requireView().findViewById(R.id.advancedWebView)
    }

    @Test
    fun loadsTheResultUrlAndSendsStoreLinksToAnExternalViewer() {
        val webView = show("https://result.example.test/r/1")
        assertEquals("https://result.example.test/r/1", shadowOf(webView).lastLoadedUrl)
        // Loading an ordinary result URL starts no activity.
        assertNull(shadowOf(host).nextStartedActivity)

        // a link followed on the page
        val client = shadowOf(webView).webViewClient
        // false leaves the WebView to load the link itself. true means the client handled the
        // link, which here means an ACTION_VIEW intent and a request for the scan screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://result.example.test/r/2"))
        assertTrue(client.shouldOverrideUrlLoading(webView, store))
        val opened = shadowOf(host).nextStartedActivity
        // Pairing action and URL checks both in one assertion.
        assertEquals(Intent.ACTION_VIEW to store, opened.action to opened.dataString)
        assertEquals(1, host.scanScreensOpened)
    }

    @Test
    fun aStoreLinkAsResultUrlOpensThatLinkExternally() {
        val webView = show(store)
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to store, opened.action to opened.dataString)
        assertEquals(1, host.scanScreensOpened)
        // The WebView never loaded anything, because the store link was handed out before any
        // load.
        assertNull(shadowOf(webView).lastLoadedUrl)
    }
}
