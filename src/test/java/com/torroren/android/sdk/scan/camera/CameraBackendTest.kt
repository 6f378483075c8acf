/*
 * Robolectric tests of the camera backends. Camera1Manager and the camera3 CameraController run on
 * ShadowCamera, Camera2Controller and PreviewTextureView run on ShadowCameraManager, and
 * LegacyFocusMeteringManager's focus areas are checked on ShadowCamera too. Each test wires up
 * what it needs by hand: it fires preview surface callbacks itself, reads or injects private
 * fields by reflection, and calls private methods such as triggerAutoFocus and openCamera
 * directly. The delegates record only camera-info reports and legacy start callbacks, and that is
 * how the tests see whether a camera was opened. RefusingCameraManager replaces the camera service
 * for one test.
 */
package com.torroren.android.sdk.scan.camera

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import app.device.ScreenMetrics
import com.torroren.android.sdk.integration.AvCompatibility
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.camera1.Camera1Manager
import com.torroren.android.sdk.scan.camera.camera3.handler.LegacyFocusMeteringManager
import com.torroren.android.sdk.scan.camera2.Camera2Controller
import com.torroren.android.sdk.scan.camera2.CameraSelector
import com.torroren.android.sdk.scan.camera2.PreviewTextureView
import com.torroren.android.sdk.scan.camera3.CameraController
import com.torroren.android.sdk.scan.session.CaptureInfo
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.legacy.CoreLegacy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowDisplay
import kotlin.concurrent.thread

/** A camera service that refuses to open any camera (e.g. one disabled by policy). */
@Implements(CameraManager::class)
class RefusingCameraManager : ShadowCameraManager() {
    /**
     * Every openCamera throws CameraAccessException with CAMERA_DISABLED, so the state callback is
     * never reached.
     */
    @Implementation
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback, handler: Handler?): Unit =
        throw CameraAccessException(CameraAccessException.CAMERA_DISABLED)
}

/** The camera backends on Robolectric's cameras: ShadowCamera (Camera1) and ShadowCameraManager (Camera2). */
@RunWith(RobolectricTestRunner::class)
class CameraBackendTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Holds the target camera of each onCameraInfoChanged report, in order, so its size counts the
     * reports.
     */
    private val infos = mutableListOf<AvasCameraInfo>()
    private val delegate = object : CameraDelegate {
        override fun cameraProblemCallback(errorMessage: String) {}
        override fun onFrameCaptured(encoding: FrameEncoding, data: ByteArray, width: Int, height: Int, captureInfo: CaptureInfo) {}
        override fun onCameraInfoChanged(targetCameraInfo: AvasCameraInfo, allCameraInfos: List<AvasCameraInfo>, width: Int, height: Int) {
            infos += targetCameraInfo
        }
    }
    /**
     * Counts cameraStartedCallback calls. It stays 0 unless a legacy camera started.
     */
    private var legacyStarts = 0
    private val legacyDelegate = object : com.torroren.android.sdk.scan.camera3.CameraDelegate {
        override fun cameraStartedCallback(frameWidth: Int, frameHeight: Int) { legacyStarts++ }
        override fun cameraProblemCallback(errorMessage: String?) {}
        override fun cameraFrameCallback(data: ByteArray, encoding: CoreLegacy.FrameEncoding, width: Int, height: Int) {}
    }

    @Before
    fun backCameraFirstFrontCameraLast() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Cleared first so that ids 0 and 1 are exactly a back camera at 90 and a front camera at
        // 270.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    private fun surfaceCreated(view: SurfaceView) {
        val holder = shadowOf(view).fakeSurfaceHolder
        // The callbacks are copied before the loop, so any callback that changes the registered
        // callbacks does not disturb the iteration.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    /**
     * These helpers see only fields declared on the owner's runtime class, not inherited ones.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun setField(owner: Any, name: String, value: Any?) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /**
     * Runs every task already due on the main looper without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun camera1ReportsTheOpenedCameraAndOpensNothingAfterAnEarlyStop() {
        val manager = Camera1Manager(activity, delegate, null, AvCameraConfig())
        // a label found before the preview surface is up
        manager.start()
        surfaceCreated(manager.previewView)
        // single() requires exactly one report, and it must be for the back camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, infos.single().facing)

        // stopped (the screen paused) before the surface came up: the surface opens no camera
        val early = Camera1Manager(activity, delegate, null, AvCameraConfig())
        early.stop()
        surfaceCreated(early.previewView)
        // Still one report, so the stopped manager reported no camera when its surface came up.
        assertEquals(1, infos.size)

        val controller = CameraController()
        controller.initialize(activity, AvCameraConfig(), legacyDelegate)
        val view = controller.getPreviewView() as SurfaceView
        controller.release()
        surfaceCreated(view)
        // The camera3 CameraController follows the same rule: released before its surface came up,
        // it gave no start callback.
        assertEquals(0, legacyStarts)
    }

    /** The focus area of a point on the preview layout (layoutWidth x layoutHeight) at a display rotation. */
    private fun legacyFocusArea(layoutWidth: Float, layoutHeight: Float, rotation: Int, x: Float, y: Float): Rect {
        // ScreenMetrics holds the preview layout size as shared global state, so each call sets it
        // before the manager reads it.
        ScreenMetrics.previewLayoutWidth = layoutWidth
        ScreenMetrics.previewLayoutHeight = layoutHeight
        val camera = Camera.open()
        // Allowing one focus area lets the parameters accept the single area that setFocusArea
        // sets.
        shadowOf(camera.parameters).setMaxNumFocusAreas(1)
        LegacyFocusMeteringManager(camera, AvCameraConfig(), rotation).setFocusArea(x, y, rotation)
        // The rect is read before the camera is released.
        return camera.parameters.focusAreas.single().rect.also { camera.release() }
    }

    @Test
    fun legacyFocusAreaStaysInTheCameraRangeAndFollowsTheRotation() {
        // portrait, a point at the left edge
        val edge = legacyFocusArea(1080f, 1920f, 0, 0f, 960f)
        // Camera1 focus areas use -1000 to 1000 on both axes, so a point on the layout edge must
        // not give a rect outside that range.
        assertTrue("$edge", edge.left >= -1000 && edge.top >= -1000 && edge.right <= 1000 && edge.bottom <= 1000)
        // landscape at 270, a point three quarters across at mid height: camera x 500, camera y 0
        assertEquals(Rect(332, -300, 668, 300), legacyFocusArea(1920f, 1080f, 270, 1440f, 540f))
    }

    @Test
    @Config(qualifiers = "land")
    fun camera2PreviewIsLandscapeAtRotation270() {
        // With the land qualifier and rotation 270, the display is landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        val view = PreviewTextureView(activity, AvCameraConfig())
        view.setSurfaceViewSize(1920, 1080)
        assertTrue("${view.layoutParams.width}x${view.layoutParams.height}", view.layoutParams.width > view.layoutParams.height)
    }

    @Test
    fun camera2AutoFocusTriggerLeavesTheRepeatingRequestIdle() {
        val cameraManager = activity.getSystemService(CameraManager::class.java)
        // Opens camera "0" and configures an empty capture session by hand. Both callbacks go to
        // the main looper, and each idle delivers one of them.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cameraManager).addCamera("0", characteristics)
        val main = Handler(Looper.getMainLooper())
        var device: CameraDevice? = null
        cameraManager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { device = camera }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }, main)
        idle()
        var session: CameraCaptureSession? = null
        device!!.createCaptureSession(listOf(), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) { session = s }
            override fun onConfigureFailed(s: CameraCaptureSession) {}
        }, main)
        idle()
        val builder = device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        val controller = Camera2Controller(activity, delegate, AvCameraConfig())
        // Injecting the builder, session and characteristics gives the controller a configured
        // camera without any preview surface.
        setField(controller, "previewRequestBuilder", builder)
        setField(controller, "captureSession", session)
        setField(controller, "characteristics", characteristics)

        val focus = field(controller, "focusController")!!
        // triggerAutoFocus is private, so it is invoked by reflection. Afterwards the builder
        // shared with the controller must hold CONTROL_AF_TRIGGER_IDLE, so requests built from it
        // later do not trigger focus again.
        focus.javaClass.getDeclaredMethod("triggerAutoFocus").apply { isAccessible = true }.invoke(focus)
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_IDLE, builder.get(CaptureRequest.CONTROL_AF_TRIGGER))
    }

    @Test
    @Config(shadows = [RefusingCameraManager::class])
    fun camera2StopReturnsBeforeTheSurfaceCameUpAndAfterARefusedOpen() {
        // stop on a controller that never opened a camera must return.
        Camera2Controller(activity, delegate, AvCameraConfig()).stop()

        val cameraManager = activity.getSystemService(CameraManager::class.java)
        // Shadow.extract is used because the registered shadow is RefusingCameraManager, a
        // subclass of ShadowCameraManager.
        Shadow.extract<ShadowCameraManager>(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val controller = Camera2Controller(activity, delegate, AvCameraConfig())
        // The selection and the active id are set directly, so the private openCamera can run
        // against camera "0" and the refusing service.
        controller.cameraSelection = CameraSelector.MultiCamera("0", AvCompatibility.CompatibilityLevel.LIMITED)
        controller.activeCameraId = "0"
        Camera2Controller::class.java.getDeclaredMethod("openCamera").apply { isAccessible = true }.invoke(controller)

        // The thread is a daemon, so a hanging stop cannot keep the JVM alive. join waits at most
        // 5 s before the check below.
        val stopping = thread(isDaemon = true) { controller.stop() }
        stopping.join(5000)
        assertFalse("stop still waits for the open's permit", stopping.isAlive)
    }
}
