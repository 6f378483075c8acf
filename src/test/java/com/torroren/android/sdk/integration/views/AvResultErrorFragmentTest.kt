/*
 * Robolectric tests of the error result screen for every AvScanError. Each test gets a
 * ScreenHostActivity, attaches an AvResultErrorFragment through show, and reads the fragment's
 * views or the host's counters afterwards. The first test compares each error's screen with one
 * row of an expected table, and it covers both what is shown and whether it is visible, because
 * hidden views read as null. The second test clicks the buttons and checks the intents the host
 * recorded and the scan screens it was asked to open.
 */
package com.torroren.android.sdk.integration.views

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError
import com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError.*
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvResultErrorFragmentTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh host. setup takes
     * the host through create, start and resume, so a fragment can be attached to it right away.
     */
    private val host = Robolectric.buildActivity(ScreenHostActivity::class.java).setup().get()

    /**
     * Branding is always the default. appStoreUrl defaults to null, which is the case where the
     * scan config gives no store link. The view exists when this returns because host.open runs
     * its transaction at once.
     */
    private fun show(error: AvScanError, appStoreUrl: String? = null): View {
        val fragment = AvResultErrorFragment.newInstance(AvBranding(), error, appStoreUrl)
        host.open(fragment)
        return fragment.requireView()
    }

    /**
     * Returns null when the view is not VISIBLE, so in Screen a hidden text and an absent text
     * compare the same.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun eachErrorShowsItsScreen() {
        // screen() sets report to false and rescan to true for every row, so every error is
        // expected to hide reportBtn and show rescanBtn.
        data class Screen(val image: Int?, val title: String?, val message: String?, val button: String?, val report: Boolean, val rescan: Boolean)
        fun screen(image: Int?, title: Int, message: Int, button: Int?) =
            Screen(image, host.getString(title), host.getString(message), button?.let(host::getString), false, true)
        val camera = R.drawable.av_camera_not_available
        val expected = mapOf(
            UNKNOWN to screen(null, R.string.ResultCrashedUnexpectedError1, R.string.ResultCrashedUnexpectedError2, null),
            CAMERA_UNAVAILABLE to screen(camera, R.string.ResultCrashedUnexpectedError1, R.string.ResultNoCameraAvailable, null),
            CAMERA_PERMISSION_DENIED_ONCE to screen(camera, R.string.AlertCameraPermissionTitle, R.string.AlertCameraPermissionMessage, null),
            CAMERA_PERMISSION_DENIED_PERMANENTLY to screen(camera, R.string.AlertCameraPermissionTitle, R.string.AlertPermissionDenyCameraMessage, R.string.AlertPermissionDeny2PosBtn),
            OUTDATED to screen(null, R.string.ResultAppOutOfDate, R.string.ResultNewAppVersion, R.string.ResultOpenAppStore),
            POLICY_VIOLATION to screen(null, R.string.ResultCrashedUnexpectedError1, R.string.ResultCrashedUnexpectedError2, null),
        )
        // getValue throws NoSuchElementException for any AvScanError that has no row in expected,
        // so a new error value fails here until its screen is described.
        for (error in AvScanError.values()) {
            val view = show(error, appStoreUrl = "https://play.google.com/store/apps/details?id=com.tormenex.tormenex")
            val image = view.findViewById<ImageView>(R.id.ivResult)
            // createdFromResId is the drawable resource that Robolectric's shadow was created
            // from, and it is compared with the R.drawable ids. A hidden image counts as null.
            val shown = Screen(
                if (image.visibility == View.VISIBLE) shadowOf(image.drawable).createdFromResId else null,
                view.text(R.id.primaryTxt), view.text(R.id.secondaryTxt), view.text(R.id.centerBtn),
                view.findViewById<View>(R.id.reportBtn).visibility == View.VISIBLE,
                view.findViewById<View>(R.id.rescanBtn).visibility == View.VISIBLE
            )
            // error.name is the assertion message, so a failure names the error whose screen
            // differs.
            assertEquals(error.name, expected.getValue(error), shown)
        }
        // Without a store link from the scan config, OUTDATED offers no store button
        assertEquals(View.GONE, show(OUTDATED).findViewById<View>(R.id.centerBtn).visibility)
    }

    @Test
    fun buttonsOpenAppSettingsTheStoreAndTheScanScreen() {
        show(CAMERA_PERMISSION_DENIED_PERMANENTLY).findViewById<View>(R.id.centerBtn).performClick()
        // nextStartedActivity removes and returns the oldest recorded start, so each read below
        // sees only the intent from the click just before it.
        val settings = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", host.packageName, null), settings.data)

        val store = "https://play.google.com/store/apps/details?id=com.tormenex.tormenex"
        val outdated = show(OUTDATED, store)
        outdated.findViewById<View>(R.id.centerBtn).performClick()
        val storeIntent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, storeIntent.action)
        assertEquals(store, storeIntent.dataString)

        outdated.findViewById<View>(R.id.rescanBtn).performClick()
        assertEquals(1, host.scanScreensOpened)
    }
}
