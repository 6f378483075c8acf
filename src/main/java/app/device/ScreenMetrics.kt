package app.device

import android.content.Context
import android.util.TypedValue

/**
 * A global store of the camera preview's metrics, written by the camera managers and read by the
 * focus, viewfinder and frame classes. The names are historical and do not tell what is stored:
 * - screenWidth/screenHeight: the chosen camera preview size (the frame buffer's width and height);
 * - xdpi/ydpi: the width and height of the preview layout on screen, in px;
 * - density/scaledDensity: the preview view's x and y position on screen;
 * - xRatio/yRatio, xRatioAlt/yRatioAlt: the bracket box's offset and size;
 * - orientation: the display orientation applied to the camera, in degrees.
 */
object ScreenMetrics {

    @JvmStatic
    var screenWidth: Int = 0

    @JvmStatic
    var screenHeight: Int = 0

    @JvmStatic
    var xdpi: Float = 0f

    @JvmStatic
    var ydpi: Float = 0f

    @JvmStatic
    var density: Float = 0f

    @JvmStatic
    var scaledDensity: Float = 0f

    @JvmStatic
    var xRatio: Float = 0f

    @JvmStatic
    var yRatio: Float = 0f

    @JvmStatic
    var xRatioAlt: Float = 0f

    @JvmStatic
    var yRatioAlt: Float = 0f

    @JvmField
    var orientation: Int = 0

    /**
     * The preview frame's width, swapped with its height when the display is rotated to landscape
     * (90 or 270 degrees). The camera delivers landscape frames, so
     * getHeightForRotation / getWidthForRotation is the preview's on-screen width-to-height ratio.
     */
    @JvmStatic
    fun getWidthForRotation(rotation: Int): Float =
        (if (isLandscape(rotation)) screenHeight else screenWidth).toFloat()

    /** The counterpart of [getWidthForRotation]. */
    @JvmStatic
    fun getHeightForRotation(rotation: Int): Float =
        (if (isLandscape(rotation)) screenWidth else screenHeight).toFloat()

    private fun isLandscape(rotation: Int) = rotation == 90 || rotation == 270

    /** The theme's action bar height in px, or 0 if the theme has none. */
    @JvmStatic
    fun getActionBarSize(context: Context?): Float {
        val value = TypedValue()
        if (context == null || !context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0f
        }
        return TypedValue.complexToDimension(value.data, context.resources.displayMetrics)
    }
}
