package app.device

import android.content.Context
import android.util.TypedValue

/**
 * A global store of the camera preview's metrics, written by the camera managers and read by the
 * focus, viewfinder and frame classes:
 * - previewWidth/previewHeight: the chosen camera preview size (the frame buffer's width and height);
 * - previewLayoutWidth/previewLayoutHeight: the preview layout's width and height on screen, in px;
 * - previewX/previewY: the preview view's x and y position on screen;
 * - bracketX/bracketY, bracketWidth/bracketHeight: the bracket box's offset and size;
 * - orientation: the display orientation applied to the camera, in degrees.
 */
object ScreenMetrics {

    @JvmStatic
    var previewWidth: Int = 0

    @JvmStatic
    var previewHeight: Int = 0

    @JvmStatic
    var previewLayoutWidth: Float = 0f

    @JvmStatic
    var previewLayoutHeight: Float = 0f

    @JvmStatic
    var previewX: Float = 0f

    @JvmStatic
    var previewY: Float = 0f

    @JvmStatic
    var bracketX: Float = 0f

    @JvmStatic
    var bracketY: Float = 0f

    @JvmStatic
    var bracketWidth: Float = 0f

    @JvmStatic
    var bracketHeight: Float = 0f

    @JvmField
    var orientation: Int = 0

    /**
     * The preview frame's width, swapped with its height when the display is rotated to landscape
     * (90 or 270 degrees). The camera delivers landscape frames, so
     * getHeightForRotation / getWidthForRotation is the preview's on-screen width-to-height ratio.
     */
    @JvmStatic
    fun getWidthForRotation(rotation: Int): Float =
        (if (isLandscape(rotation)) previewHeight else previewWidth).toFloat()

    /** The counterpart of [getWidthForRotation]. */
    @JvmStatic
    fun getHeightForRotation(rotation: Int): Float =
        (if (isLandscape(rotation)) previewWidth else previewHeight).toFloat()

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
