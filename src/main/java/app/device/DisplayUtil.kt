package app.device

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager

/**
 * Display measures in pixels and the display rotation in degrees.
 *
 * A null context falls back to the system resources.
 */
object DisplayUtil {

    private fun metrics(context: Context?): DisplayMetrics =
        (context?.resources ?: Resources.getSystem()).displayMetrics

    /** Width of the display in its current orientation, in px. */
    @JvmStatic
    fun getDisplayWidth(context: Context?): Float = metrics(context).widthPixels.toFloat()

    /** Height of the display in its current orientation, in px. */
    @JvmStatic
    fun getDisplayHeight(context: Context?): Float = metrics(context).heightPixels.toFloat()

    /** The shorter side of the display, in px: the width in portrait. */
    @JvmStatic
    fun getShortSide(context: Context?): Float = minOf(getDisplayWidth(context), getDisplayHeight(context))

    /** The longer side of the display, in px: the width in landscape. */
    @JvmStatic
    fun getLongSide(context: Context?): Float = maxOf(getDisplayWidth(context), getDisplayHeight(context))

    /** Rotation of the display from its natural orientation, in degrees (0, 90, 180 or 270). */
    @JvmStatic
    fun getRotation(context: Context?): Int {
        @Suppress("DEPRECATION")
        val display = (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
        return when (display?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }
}
