/*
 * Robolectric tests of the result screen for each AuthenticationResult, run in a
 * ScreenHostActivity whose controller is kept so the tests can pause and resume it. show wraps a
 * result with ScreenHostActivity.scanResult and attaches an AvResultFragment. The table test
 * compares each result's image, texts and three button visibilities with an expected row. The
 * button test checks which host delegate each button reaches. The timing tests advance the main
 * looper's virtual clock to pin down when an authentic result with a campaign URL hands an
 * AvCampaignFragment to the host.
 */
package com.torroren.android.sdk.integration.views

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.ScreenHostActivity.Companion.scanResult
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.dtos.AuthenticationResult.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AvResultFragmentTest {
    /**
     * The controller is kept apart from host so that the pause-and-resume test can drive the
     * activity's lifecycle.
     */
    private val controller = Robolectric.buildActivity(ScreenHostActivity::class.java).setup()
    private val host = controller.get()

    private fun show(result: AuthenticationResult, campaignUrl: String? = null): View {
        val fragment = AvResultFragment.newInstance(AvBranding(), scanResult(result, campaignUrl = campaignUrl))
        host.open(fragment)
        return fragment.requireView()
    }

    /**
     * text is null for a hidden TextView, and shown reports whether any view is VISIBLE.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun eachResultShowsItsImageTextsAndButtons() {
        // help, report and rescan are the visibilities of centerBtn, reportBtn and rescanBtn. A
        // null title or message means that text is hidden, which is what the ERROR and CANCELED
        // rows expect.
        data class Screen(val image: Int?, val title: String?, val message: String?, val help: Boolean, val report: Boolean, val rescan: Boolean)
        fun screen(image: Int?, title: Int?, message: Int?, help: Boolean, report: Boolean, rescan: Boolean) =
            Screen(image, title?.let(host::getString), message?.let(host::getString), help, report, rescan)
        val expected = mapOf(
            AUTHENTIC to screen(R.drawable.av_scan_result_authentic, R.string.ResultAuthenticTitle, null, false, false, false),
            COUNTERFEIT to screen(R.drawable.av_scan_result_bad, R.string.ResultNonAuthentic, R.string.ResultNonAuthenticMessage, false, true, true),
            CONTRADICTING_EVIDENCE to screen(R.drawable.av_scan_result_timeout, R.string.ResultCouldNotAuthenticate, R.string.ResultCouldNotAuthenticateMessage, true, false, true),
            TIME_OUT to screen(R.drawable.av_scan_result_timeout, R.string.ResultCouldNotAuthenticate, R.string.ResultCouldNotAuthenticateMessage, true, false, true),
            STANDARD_2D_CODE to screen(null, R.string.ResultStandardQRCode, R.string.ResultStandardQRCodeMessage, true, false, true),
            UNSUPPORTED_LABEL to screen(null, R.string.ResultUnsupportedLabel, R.string.ResultUnsupportedLabelMsg, true, true, true),
            ERROR to screen(null, null, null, true, false, true),
            CANCELED to screen(null, null, null, true, false, true),
        )
        // getValue throws for any result that has no row in expected, so a new
        // AuthenticationResult fails until its screen is described.
        for (result in AuthenticationResult.values()) {
            val view = show(result)
            val image = view.findViewById<ImageView>(R.id.ivResult)
            val shown = Screen(
                if (image.visibility == View.VISIBLE) shadowOf(image.drawable).createdFromResId else null,
                view.text(R.id.primaryTxt), view.text(R.id.secondaryTxt),
                view.shown(R.id.centerBtn), view.shown(R.id.reportBtn), view.shown(R.id.rescanBtn)
            )
            assertEquals(result.name, expected.getValue(result), shown)
            // ResultPresentation gives no result a subtitle
            assertNull(result.name, view.text(R.id.tvResultTitle))
        }
    }

    @Test
    fun helpReportAndRescanButtonsReachTheDelegates() {
        // UNSUPPORTED_LABEL is the only row in the table above that shows all three buttons, so
        // one screen can exercise all three clicks.
        val view = show(UNSUPPORTED_LABEL)
        view.findViewById<View>(R.id.centerBtn).performClick()
        view.findViewById<View>(R.id.reportBtn).performClick()
        view.findViewById<View>(R.id.rescanBtn).performClick()

        assertEquals(1, host.guideRequests)
        // single() also fails if the click reported the incident more than once, or not at all.
        assertEquals(UNSUPPORTED_LABEL, host.incidents.single().authenticationResult)
        assertEquals(1, host.scanScreensOpened)
    }

    @Test
    fun authenticResultWithCampaignOpensTheCampaignAfterFourSeconds() {
        show(AUTHENTIC, campaignUrl = "https://campaign.example.test/")
        // Worked timing: after 3900 ms of virtual time there is no campaign, and after 200 ms more
        // (4100 ms in all) there is one. So the hand-off falls inside that window, at four
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertNull(host.campaignFragment)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val campaign = host.campaignFragment!!
        // The campaign fragment carries the whole scan result under the "scanResult" argument, and
        // its campaignUrl must be the one passed to show.
        assertEquals("https://campaign.example.test/",
            (campaign.requireArguments().getSerializable("scanResult") as AvScanResult).campaignUrl)
    }

    @Test
    fun pausedAndResumedResultOpensTheCampaignFourSecondsAfterTheResume() {
        show(AUTHENTIC, campaignUrl = "https://campaign.example.test/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The pause comes after 1000 ms. If the remaining 3000 ms carried over, the campaign would
        // appear within the next 3900 ms. It is absent at 3900 ms and present at 4100 ms, which
        // shows the full four seconds start again on resume.
        controller.pause().resume()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertNull(host.campaignFragment)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNotNull(host.campaignFragment)
    }
}
