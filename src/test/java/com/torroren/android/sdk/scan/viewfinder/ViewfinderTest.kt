/*
 * Checks the scan overlays' layout for each display rotation and how their animations start and
 * stop. Each test adds its views to a FrameLayout used as content on a plain Robolectric activity,
 * and idle advances the main looper so that posted layout and animation work runs. overlayAt and
 * bracketAt collect an overlay's or bracket's size, position and region as a list, so that the
 * layout for two rotations can be compared with one equality. The other tests check the card and
 * label sizes derived from their image ratio, a cancelled bracket intro and the dash animation of
 * a frame that is removed from its window.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import app.device.ScreenMetrics
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.configs.AvScanConfig.AvScanDesign
import com.torroren.android.sdk.scan.legacy.ScanFragmentTemplateLegacy
import com.torroren.android.sdk.scan.overlay.AnimatedFrameView
import com.torroren.android.sdk.scan.viewfinder.bracket.BracketController
import com.torroren.android.sdk.scan.viewfinder2.ViewfinderChequeCard
import com.torroren.android.sdk.scan.viewfinder2.ViewfinderLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The scan overlays' views: where they are laid out for each display rotation, and their animations. */
@RunWith(RobolectricTestRunner::class)
class ViewfinderTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and
     * content view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * idleFor moves the looper clock forward by ms, running posted runnables and animation frames
     * that fall due within that time.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : View> attached(view: T, width: Int, height: Int): T =
        view.also { content.addView(it, ViewGroup.LayoutParams(width, height)) }

    /** Size, left, top and region of interest of an overlay laid out over a 300x200 slit and a 300x500 preview. */
    private fun overlayAt(design: AvScanDesign, rotation: Int): List<Any?> {
        val slit = attached(RelativeLayout(activity), 300, 200)
        val preview = attached(View(activity), 300, 500)
        // The rotation is passed to create directly, so one activity serves every rotation.
        val overlay = ViewfinderOverlay.create(activity, rotation, design, AvBranding(), false, ImageView(activity),
            slit, attached(RelativeLayout(activity), 300, 200), attached(RelativeLayout(activity), 300, 200))
        var roi: RectF? = null
        idle()
        overlay.initialize(preview) { }
        idle()
        if (design == AvScanDesign.CHEQUE_CARD_BACK) overlay.startScanning()
        // If the callback has not run by the next idle, roi stays null in both lists, and the
        // lists can still compare equal.
        overlay.requestRegionOfInterest(preview) { roi = it }
        idle()
        return listOf(overlay.viewfinderSize, overlay.viewfinderLeft, overlay.viewfinderTop, roi)
    }

    private fun bracketAt(rotation: Int): List<Float> {
        // BracketController gets no rotation argument, so the rotation is set on the shadow
        // display instead.
        shadowOf(activity.windowManager.defaultDisplay).setRotation(rotation)
        val controller = BracketController()
        controller.initBracket(activity, RelativeLayout(activity), AvScanConfig().cameraConfig())
        // The same fractions are set in every call, so only the rotation differs between the
        // compared lists.
        ScreenMetrics.bracketX = 0.1f; ScreenMetrics.bracketY = 0.2f; ScreenMetrics.bracketWidth = 0.3f; ScreenMetrics.bracketHeight = 0.4f
        val viewport = controller.getBracketView().computeViewport()
        return listOf(controller.getBracketView().size, viewport.x, viewport.y, viewport.width, viewport.height)
    }

    @Test
    fun reverseLandscapeAndUpsideDownPortraitLayOutLikeLandscapeAndPortrait() {
        for (design in listOf(AvScanDesign.GENERIC, AvScanDesign.CHEQUE_CARD_BACK)) {
            // The design name is the assertion message, so a failure shows which design differs.
            assertEquals(design.name, overlayAt(design, 90), overlayAt(design, 270))
            assertEquals(design.name, overlayAt(design, 0), overlayAt(design, 180))
        }
        assertEquals(bracketAt(Surface.ROTATION_90), bracketAt(Surface.ROTATION_270))
        assertEquals(bracketAt(Surface.ROTATION_0), bracketAt(Surface.ROTATION_180))
    }

    @Test
    fun chequeCardAndLabelKeepTheirImageRatioRightOfTheViewfinder() {
        val card = ViewfinderChequeCard(activity, 180f, 100f, 720f).apply { layoutParams = ViewGroup.LayoutParams(0, 0) }
        val label = ViewfinderLabel(activity, 180f, 100f, 720f).apply { layoutParams = ViewGroup.LayoutParams(0, 0) }
        // not measured yet
        card.layoutCard()
        // Before layout the views have zero size; these calls only have to return, and nothing
        // about them is asserted.
        label.layoutLabel()

        // a 96x60 card image and a 96x48 label image
        card.layout(0, 0, 96, 60)
        card.layoutCard()
        // The card takes the 720 width; 96x60 gives a ratio of 0.625, so the height is 720 × 0.625
        // = 450.
        assertEquals(720, card.layoutParams.width)
        assertEquals(450, card.layoutParams.height)
        // 720 × 0.27 = 194.4, so the card's x is 374.4.
        assertEquals(180f + 720f * 0.27f, card.x, 0.01f)
        label.layout(0, 0, 96, 48)
        label.layoutLabel()
        // The label is 1.5 × 720 = 1080 wide; at 96x48 it keeps its 2:1 ratio, so it is 540 high.
        assertEquals(1080, label.layoutParams.width)
        assertEquals(540, label.layoutParams.height)
        // The label's x is 190.8.
        assertEquals(180f + 10.8f, label.x, 0.01f)
    }

    @Test
    fun cancellingTheBracketIntroFinishesNothing() {
        var finished = 0
        val fragment = object : ScanFragmentTemplateLegacy() {
            // The counter shows whether the intro's finish callback reaches the fragment.
            override fun initBracketAnimationFinished() { finished++ }
        }
        val controller = BracketController()
        controller.initBracket(activity, RelativeLayout(activity), AvScanConfig().cameraConfig())
        controller.animateBracketIn(fragment)
        // the fragment pauses while the intro runs
        controller.cancelAnimations()
        // A full second runs any animation frames still pending; the counter staying at 0 shows
        // the cancel also stopped the end callback.
        idle(1000)
        assertEquals(0, finished)
        // Without a finished intro, no viewport is set.
        assertNull(controller.getViewport())
    }

    @Test
    fun aDetachedFrameStopsItsDashAnimation() {
        val frame = attached(AnimatedFrameView(activity, Color.WHITE, Color.BLUE, 0f, 0f, 300f), 300, 300)
        // Drawing once starts the dash animation; the test reads the private animator by
        // reflection.
        frame.draw(Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)))
        val dash = AnimatedFrameView::class.java.getDeclaredField("dashAnimator")
            .apply { isAccessible = true }.get(frame) as ValueAnimator
        assertTrue(dash.isRunning)
        content.removeView(frame)
        // Removing the view detaches it from the window, which must stop the animator.
        assertFalse(dash.isRunning)
    }
}
