/*
 * Robolectric tests that drive ScanActivity from its start to a result or error screen. start
 * gives the activity a TestScanConfig before setup. The helpers then do what Robolectric does not
 * do alone: they fire the preview surface's callbacks, grant or refuse the camera permission and
 * deliver the result by hand, and feed NV21 frames holding a QR code to the opened camera. waitFor
 * alternates virtual main-looper time with real sleeps, so background threads make progress.
 * Reflection on private fields exposes the scan session and the device camera.
 */
package com.torroren.android.sdk.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.configs.AvSecurityPolicy
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.integration.views.scan.AvScanFragment
import com.torroren.android.sdk.scan.session.ScanFrameSink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The scan flow of ScanActivity: camera (Robolectric's ShadowCamera, the Camera1 path), the scan
 * session with the core and AVAS stand-ins, and the verification server stand-in at
 * stub.server.endpoint (stubs/with-server.sh starts it).
 */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    /** A scan configuration with an API key, pointed at the given AVAS endpoint. */
    class TestScanConfig(private val endpoint: String, private val location: Boolean = false) : AvScanConfig() {
        override fun apiKey(): String = "scan-test-key"
        /**
         * The given endpoint is the only entry in the list.
         */
        override fun testingEndpoints(): List<String> = listOf(endpoint)
        /**
         * location = true turns location submission on through LocationPolicy.
         */
        override fun securityPolicy(): AvSecurityPolicy = LocationPolicy(location)
    }

    class LocationPolicy(private val submit: Boolean) : AvSecurityPolicy() {
        override fun isLocationDataSubmissionActive() = submit
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read from a system property. When the property is missing, !! throws a NullPointerException
     * while the test instance is built, so every test fails.
     */
    private val endpoint = System.getProperty("stub.server.endpoint")!!
    /**
     * start sets this, so close tears down the latest activity. It is null when a test never
     * starts one.
     */
    private var controller: ActivityController<ScanActivity>? = null

    @Before
    fun backCamera() {
        // The camera feature plus one back camera at orientation 90 lets the scan screen find a
        // device camera.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    }

    @After
    fun close() {
        // Does nothing when no activity was started.
        controller?.pause()?.stop()?.destroy()
    }

    // region helpers
    private fun start(config: AvScanConfig): ScanActivity {
        val c = Robolectric.buildActivity(ScanActivity::class.java)
        controller = c
        // The config is set before setup so that it is already in place when onCreate runs.
        c.get().scanConfig = config
        c.setup()
        idle()
        return c.get()
    }

    /**
     * Advances the main looper's virtual clock by ms (50 by default) and runs every task that
     * falls due in that time.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the main looper, the AVAS worker and the core's stepper run until [done] holds. */
    private fun waitFor(what: String, seconds: Long = 20, step: () -> Unit = {}, done: () -> Boolean) {
        // The deadline uses real wall-clock time, because the awaited work runs on real threads.
        // The default is 20 s.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // check throws IllegalStateException naming what was awaited, so the test ends instead
            // of looping forever.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            step()
            idle()
            // The real sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(20)
        }
    }

    private fun ScanActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun ScanActivity.scanFragment() = screen() as AvScanFragment

    /**
     * Returns the "scanError" argument of an error screen, and null on any other screen.
     */
    private fun ScanActivity.errorShown() = (screen() as? AvResultErrorFragment)?.arguments?.getSerializable("scanError")

    /**
     * getDeclaredField finds only fields declared on the given class, not inherited ones. So
     * callers pass the class that declares the field, for example ScanFragment, which can differ
     * from the owner's runtime class.
     */
    private fun field(owner: Any, declaring: Class<*>, name: String): Any? =
        declaring.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Returns null when no session exists, as after the lost connection.
     */
    private fun ScanActivity.session() = field(scanFragment(), ScanFragment::class.java, "scanSession") as ScanFrameSink?

    /** The device camera the scan screen opened. */
    private fun ScanActivity.camera(): Camera? {
        // Each step returns null when its object does not exist yet, so the camera can be polled
        // before it opens.
        val scanCamera = field(screen() as? AvScanFragment ?: return null, ScanFragment::class.java, "camera") ?: return null
        val backend = field(scanCamera, scanCamera.javaClass, "cameraImpl") ?: return null
        return field(backend, backend.javaClass, "camera") as Camera?
    }

    /** The surface of the camera preview comes up: the camera opens and reports itself. */
    private fun ScanActivity.openCameraPreview(): Camera {
        // Waits until the scan screen has put a view into the preview frame.
        waitFor("the camera preview") { findViewById<FrameLayout>(R.id.flCameraPreview).childCount > 0 }
        val preview = findViewById<FrameLayout>(R.id.flCameraPreview).getChildAt(0) as SurfaceView
        val holder = shadowOf(preview).fakeSurfaceHolder
        // Robolectric never creates the surface, so the callbacks are called by hand. They are
        // copied into a list first, so a callback that changes the registered callbacks does not
        // disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // !! fails the test if creating the surface opened no camera.
        return camera()!!
    }

    /** An NV21 frame of the camera's preview size showing a QR code of [text]. */
    private fun qrFrame(camera: Camera, text: String): ByteArray {
        val size = camera.parameters.previewSize
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // NV21 holds a full-size Y plane followed by interleaved VU at half resolution. At 640x480
        // that is 307200 luma bytes plus 153600 chroma bytes, 460800 in all. The fill value 128
        // leaves the chroma neutral, and the loop below writes only the Y plane.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Dark modules of the QR code get luma 0 and light modules get 255.
            frame[y * size.width + x] = if (matrix.get(x, y)) 0 else 255.toByte()
        }
        return frame
    }

    private fun ScanActivity.text(id: Int) = (screen()!!.requireView().findViewById<TextView>(id)).text.toString()

    /** The camera permission's info dialog appears; its button asks the system for the permission. */
    private fun ScanActivity.continueFromPermissionInfo(grant: Boolean) {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(getString(R.string.AlertCameraPermissionTitle), dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        dialog.findViewById<Button>(R.id.btnPositive).performClick()
        // Robolectric records the permission request but sends no answer, so
        // onRequestPermissionsResult below delivers one by hand.
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The permission is granted before the callback, so any permission check the activity
        // makes while handling the callback sees it as granted.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        )
        idle()
    }

    /** Scans [label] from a granted camera to the result screen. */
    private fun scanToResult(label: String): ScanActivity {
        val activity = start(TestScanConfig(endpoint))
        activity.continueFromPermissionInfo(grant = true)
        // the system dialog closes: the scan screen resumes and starts scanning
        controller!!.pause().resume()
        val camera = activity.openCameraPreview()
        val frame = qrFrame(camera, label)
        // Each round delivers the frame again to whichever camera is open at that moment, since
        // camera() is looked up afresh each time.
        waitFor("the result screen", step = { activity.camera()?.let { shadowOf(it).invokePreviewCallback(frame) } }) {
            // Fails at once, naming the error shown, instead of waiting out the timeout.
            check(activity.errorShown() == null) { "error screen: ${activity.errorShown()}" }
            activity.screen() is AvResultFragment
        }
        return activity
    }
    // endregion

    @Test
    fun scanOfAnAuthenticLabelEndsOnItsResultScreen() {
        val activity = scanToResult("AVL:7KQ2M9")
        assertEquals(activity.getString(R.string.ResultAuthenticTitle), activity.text(R.id.primaryTxt))
    }

    @Test
    fun scanOfACounterfeitLabelEndsOnItsResultScreen() {
        val activity = scanToResult("AVL:3XF8Q1")
        assertEquals(activity.getString(R.string.ResultNonAuthentic), activity.text(R.id.primaryTxt))
    }

    @Test
    fun cameraPermissionRefusedOnceThenForGood() {
        val first = start(TestScanConfig(endpoint))
        first.continueFromPermissionInfo(grant = false)
        assertTrue(first.screen() is AvResultErrorFragment)
        assertEquals(first.getString(R.string.AlertCameraPermissionMessage), first.text(R.id.secondaryTxt))
        // The first activity is torn down here. start then replaces controller, so close only has
        // to handle the second activity.
        controller!!.pause().stop().destroy()

        // asked before, and the system offers no rationale any more: refused for good
        val second = start(TestScanConfig(endpoint))
        assertTrue(second.screen() is AvResultErrorFragment)
        assertEquals(second.getString(R.string.AlertPermissionDenyCameraMessage), second.text(R.id.secondaryTxt))
    }

    @Test
    fun theDeviceLocationReachesTheSession() {
        // Both permissions are granted up front, so no permission dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start(TestScanConfig(endpoint, location = true))
        activity.openCameraPreview()
        // the session the camera's report created; the test sees what reaches it
        val session = activity.session()!!
        val received = CopyOnWriteArrayList<Location>()
        // Replaces the private scanSession with a delegate that records each location and then
        // passes it on. The rest of the session's behaviour stays as it was.
        ScanFragment::class.java.getDeclaredField("scanSession").apply { isAccessible = true }
            .set(activity.scanFragment(), object : ScanFrameSink by session {
                override fun receiveLocation(location: Location) {
                    received += location
                    session.receiveLocation(location)
                }
            })

        // The fix's time is set to now.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.3769; longitude = 8.5417; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idle()

        // the fix, and again as the last location once AVAS has started the session
        assertEquals(setOf(47.3769 to 8.5417), received.map { it.latitude to it.longitude }.toSet())

        // the updates stop while the screen is paused and start again when it resumes
        val locationManager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        controller!!.pause()
        // While the screen is paused, no location listener is registered.
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
        controller!!.resume()
        idle()
        assertFalse(locationManager.locationUpdateListeners.isEmpty())
    }

    @Test
    fun theTorchMenuItemSwitchesTheTorch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start(TestScanConfig(endpoint))
        val camera = activity.openCameraPreview()
        // Gives the scan screen one second of main-looper time before the menu is used.
        idle(1000)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu

        // Each action toggles the torch, and the camera's flash mode shows the new state.
        menu.performIdentifierAction(R.id.menu_action_torch_on_off, 0)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        menu.performIdentifierAction(R.id.menu_action_torch_on_off, 0)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    }

    @Test
    fun aLostConnectionStopsTheSessionAndStartsANewOne() {
        // AVAS behind an endpoint that drops every connection: it reports a network error
        val unreachable = ServerSocket(0)
        val connections = AtomicInteger()
        val dropper = thread {
            while (true) {
                // accept throws once the finally block closes the server socket. That ends the
                // loop, so join can return.
                val socket = try { unreachable.accept() } catch (e: Exception) { break }
                connections.incrementAndGet()
                socket.close()
            }
        }
        try {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Every connection to this https endpoint is closed at once, so each attempt fails.
            val activity = start(TestScanConfig("https://127.0.0.1:${unreachable.localPort}/api/"))
            activity.openCameraPreview()
            val first = activity.session()!!

            waitFor("the lost connection") { activity.session() == null }
            // The old session has been marked stopped. The field is read from the session object's
            // own class.
            assertTrue(field(first, first.javaClass, "stopped") as Boolean)
            assertEquals(activity.getString(R.string.ScanInstructionConnect), activity.text(R.id.tvInstructionsTop))
            // five seconds later a new session connects
            val tried = connections.get()
            assertTrue(tried > 0)
            // Allows 15 s of real time for the next attempt.
            waitFor("a new session's connection", seconds = 15) { connections.get() > tried }
        } finally {
            // Closing the socket first ends the dropper's accept, so join does not block.
            unreachable.close()
            dropper.join()
        }
    }
}
