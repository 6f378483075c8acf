package com.tormenex.tormenex

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.torroren.android.sdk.integration.AvInfo
import org.apache.cordova.CordovaActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: launches the manifest's launcher activity as Android would, and shows that it is
 * up (a screenshot of its window in target/, the plugin services the Cordova host registered).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<CordovaActivity>
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()

        val services = CordovaBridge(activity).services()
        println("App up: ${type.name}; plugin services registered: ${services.sorted().joinToString(", ")}")
        assertTrue(services.containsAll(listOf("NxSettings", "VigiCheck")))
        // the native library's stand-in, and the verification server stand-in that stubs/with-server.sh started
        println("Scan core: ${AvInfo.coreVersion()}; verification server: ${System.getProperty("stub.server.endpoint")}")

        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(maxOf(window.width, 1), maxOf(window.height, 1), Bitmap.Config.ARGB_8888)
        shot.eraseColor(Color.WHITE)
        window.draw(Canvas(shot))
        val file = File("target/app-start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
