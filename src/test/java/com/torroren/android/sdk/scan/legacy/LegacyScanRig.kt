package com.torroren.android.sdk.scan.legacy

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import app.device.ScreenMetrics
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/**
 * What the legacy scan tests share: a device with a back camera (ShadowCamera), the stored endpoint
 * list pointing at the verification server stand-in, QR frames, and a clock that runs the main
 * looper while the core, the network and the timer work on their own threads.
 */
object LegacyScanRig {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in server the build starts (stubs/with-server.sh). */
    val serverEndpoint: String get() = System.getProperty("stub.server.endpoint")

    fun device(cameraPermission: Boolean = true) {
        if (cameraPermission) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        // Location was declined before, so the scan starts without asking for it.
        AvSdkSettings(app).isLocationPermissionDenied = true
    }

    fun endpoint(url: String) {
        AvSdkSettings(app).avasEndpointsV10 = listOf(url)
    }

    fun scanFragment(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.content_frame) as ScanFragmentLegacy

    /** Waits until the core's FindingLabel has reached the screen: the intro asks for the label. */
    fun awaitLabelSearch(fragment: ScanFragmentLegacy) =
        waitUntil { fragment.tvIntro1.text == fragment.getString(R.string.Intro1_State_1) }

    /** The preview surface comes up, which opens the camera. */
    fun surfaceCreated(fragment: ScanFragmentLegacy) {
        val surfaceView = fragment.flCameraPreview.getChildAt(0) as SurfaceView
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    private fun camera(fragment: ScanFragmentLegacy): Camera {
        val handler = fragment.cameraControlLegacy.javaClass.getDeclaredField("cameraHandler")
            .apply { isAccessible = true }.get(fragment.cameraControlLegacy)!!
        return handler.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(handler) as Camera
    }

    /** An NV21 preview frame of the chosen preview size showing a QR code of [text]. */
    fun qrFrame(text: String): ByteArray {
        val width = ScreenMetrics.previewWidth
        val height = ScreenMetrics.previewHeight
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width)
            frame[y * width + x] = if (matrix.get(x, y)) 0 else 255.toByte()
        return frame
    }

    /** Shows the label to the camera until [done]. */
    fun showLabel(fragment: ScanFragmentLegacy, text: String, done: () -> Boolean) {
        val camera = camera(fragment)
        val frame = qrFrame(text)
        waitUntil {
            shadowOf(camera).invokePreviewCallback(frame)
            done()
        }
    }

    /** Runs the main looper (and its clock) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Starts the verification server stand-in on [port] as its own process. */
    fun startServer(port: Int): Process {
        val portFile = File.createTempFile("server", ".port").apply { delete() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/VerificationServer.java",
            "--port", port.toString(), "--port-file", portFile.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 60_000
        while (!(portFile.exists() && portFile.length() > 0)) {
            if (!process.isAlive || System.currentTimeMillis() > end) fail("server stand-in did not start")
            Thread.sleep(100)
        }
        portFile.delete()
        return process
    }
}
