package com.torroren.android.sdk.integration.configs

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.torroren.android.sdk.R
import java.io.Serializable
import kotlin.math.roundToInt

/**
 * Configuration object for customizing the appearance of the AV Scan.
 */
open class AvBranding : Serializable {
    /***********************************************************************
     *  GLOBALS
     */
    fun yellow(): Int {
        // Six hex digits give a fully opaque color. These three helpers are not open, so
        // subclasses cannot override them.
        return Color.parseColor("#FFFF00")
    }

    fun red(): Int {
        // Feeds fragmentStrokeFake, so the fake stroke stays red whatever universalPrimary is.
        return Color.parseColor("#FF0000")
    }

    fun gray(): Int {
        // Eight hex digits are read as AARRGGBB; the leading FF makes this gray opaque. Used for
        // checkboxUnchecked.
        return Color.parseColor("#FF808080")
    }

    /**
     * Highest element in the general visual hierarchy.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun universalPrimary(context: Context): Int {
        // Most other colors derive from this one, so overriding it alone restyles action bars,
        // buttons, backgrounds, titles, checkboxes and the dark tint.
        return Color.parseColor("#00a8d0")
    }

    /**
     * The primary color of the scan's chrome (navigation bar, dialog titles, viewfinder frame):
     * [universalPrimary].
     *
     * @return Color integer.
     */
    @ColorInt
    open fun colorPrimary(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * Fonts that are layered on top of [universalPrimary].
     *
     * @return Color integer.
     */
    @ColorInt
    open fun universalSecondary(context: Context): Int {
        // Paired with universalPrimary: where one is the background the other is the text color,
        // so both need enough contrast in either order.
        return Color.WHITE
    }

    /**
     * Tints the [universalPrimary] to layer different elements with the same color.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun universalPrimaryDark(context: Context): Int {
        // adjustBrightness replaces the HSV value rather than scaling it: the default primary
        // #00a8d0 has value 208/255 ≈ 0.82, which becomes 0.32, while hue and saturation are kept.
        return adjustBrightness(universalPrimary(context), 0.32f)
    }


    /***********************************************************************
     * ACTION BARS
     */
    /**
     * Top bar for result web view page.
     * Top bar for scan page.
     * Top bar for campaign page.
     * Top bar for photo page.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun actionbarBackground(context: Context): Int {
        return universalPrimary(context)
    }


    /***********************************************************************
     * BUTTONS
     */
    /**
     * Primary color used in fragments and toks. Button background for **primary clickables with
     * white text only (with some exceptions)**.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun buttonBackgroundPrimary1(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * Used to layer inside of black circle in campaign fragment.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun buttonTextPrimary1(context: Context): Int {
        return universalSecondary(context)
    }

    /**
     * Anti primary like coloring, for special case buttons with white background and colored text.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun buttonBackgroundPrimary2(context: Context): Int {
        return universalSecondary(context)
    }

    /**
     * Used to layer inside of white circle in campaign fragment.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun buttonTextPrimary2(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * Expanded checkboxes in campaign fragment.
     *
     * Used for the scan progress button.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun buttonBackgroundSecondary(context: Context): Int {
        return universalSecondary(context)
    }

    /**
     * Also used for the scan progress button.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun buttonTextSecondary(context: Context): Int {
        return universalPrimary(context)
    }


    /***********************************************************************
     * TEXT VIEWS
     */
    /**
     * Text color for [ScanText1], [ScanText2] and [ResultTextDetails]
     *
     * @return Color integer.
     */
    @ColorInt
    open fun textViewPrimary(context: Context): Int {
        return Color.parseColor("#565655")
    }

    /**
     * [ResultTextAuthentic] and [ResultTextFake] in case they are color [universalSecondary].
     *
     * @return Color integer.
     */
    @ColorInt
    open fun textViewSecondary(context: Context): Int {
        // Eight hex digits: alpha 0x88 (136 of 255) over the same RGB as textViewPrimary. It is a
        // separate literal, so changing textViewPrimary does not carry over here.
        return Color.parseColor("#88565655")
    }


    /***********************************************************************
     * BACKGROUND
     */
    /**
     * ConstraintLayout in scan progress fragment.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun background(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * FrameLayout behind [ScanText1].
     *
     * @return Color integer.
     */
    @ColorInt
    open fun backgroundScanInstruction(context: Context): Int {
        // Alpha is scaled, not set: an opaque primary with alpha 255 becomes 255 × 0.6 = 153.
        return adjustAlpha(universalPrimary(context), 0.6f)
    }

    /**
     * ImageView in scan progress circle.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun fragmentBackgroundCircleCenter(): Int {
        return Color.WHITE
    }

    /**
     * Big text view in campaign fragment.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun fragmentBackgroundTitle(context: Context): Int {
        return universalPrimary(context)
    }


    /***********************************************************************
     * SPECIAL SCENARIOS
     */
    /**
     * TextView on result or web view page.
     *
     * @return Color integer.
     */
    @ColorInt
    fun resultTextTitle(context: Context): Int {
        // Not open: this follows universalPrimary and cannot be overridden on its own. The same
        // holds for resultWebViewProgress, resultTextAuthentic and resultTextFake.
        return universalPrimary(context)
    }

    /**
     * Stroke in fragments and tok views when the scan is successful.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun fragmentStrokeDefault(context: Context): Int {
        // Derived from background rather than universalPrimary, so overriding background changes
        // this stroke too.
        return adjustAlpha(background(context), 0.6f)
    }

    /**
     * Stroke in fragments and tok views when there is a warning.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun fragmentStrokeWarning(context: Context): Int {
        // Same formula as fragmentStrokeDefault, so both match unless one is overridden.
        return adjustAlpha(background(context), 0.6f)
    }

    /**
     * Stroke in fragments and tok views when the label is fake.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun fragmentStrokeFake(): Int {
        return red()
    }

    /**
     * Text color in campaign fragment.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun fragmentTextTitle(): Int {
        return Color.WHITE
    }

    /**
     * Progressbar on top of result or web view page.
     *
     * @return Color integer.
     */
    @ColorInt
    fun resultWebViewProgress(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * Button box view in result page extended with campaigns.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun resultButtonBottomBackground(context: Context): Int {
        return universalSecondary(context)
    }

    /**
     * Button box text in result page extended with campaigns.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun resultButtonBottomText(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * Button box view in result page extended with campaigns.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun resultButtonCenterBackground(context: Context): Int {
        return universalPrimary(context)
    }

    /**
     * Button box text in result view extended with campaigns.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun resultButtonCenterText(context: Context): Int {
        return universalSecondary(context)
    }

    /**
     * Background for result fragment.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun resultBackgroundGeneric(): Int? {
        // null by default, so callers must handle an absent color. The same applies to
        // resultBackgroundUnauthentic.
        return null
    }

    /**
     * Background for result fragment in warning and mismatch case.
     *
     * @return Color integer.
     */
    @ColorInt
    open fun resultBackgroundUnauthentic(): Int? {
        return null
    }

    /**
     * TextView on result page.
     *
     * @return Color integer.
     */
    @ColorInt
    fun resultTextAuthentic(context: Context): Int {
        return textViewPrimary(context)
    }

    /**
     * TextView on result page.
     *
     * @return Color integer.
     */
    @ColorInt
    fun resultTextFake(context: Context): Int {
        return textViewPrimary(context)
    }

    /***********************************************************************
     * CHECKBOX
     */
    @ColorInt
    open fun checkboxChecked(context: Context): Int {
        return universalPrimary(context)
    }

    @ColorInt
    open fun checkboxUnchecked(context: Context): Int {
        // Uses the fixed gray, so unlike checkboxChecked it does not follow universalPrimary.
        return gray()
    }


    /***********************************************************************
     * OVERLAY BRACKET
     */
    @DrawableRes
    open fun bracketCrossRed(context: Context): Int {
        return R.drawable.av_bracket_cross_red
    }

    @DrawableRes
    open fun bracketCrossBlue(context: Context): Int {
        return R.drawable.av_bracket_cross_blue
    }

    @DrawableRes
    open fun bracketCheck(context: Context): Int {
        return R.drawable.av_bracket_check
    }

    /***********************************************************************
     * ALERT
     */
    @DrawableRes
    open fun scanConnectionError(context: Context): Int {
        return R.drawable.av_scan_connection_error
    }


    /***********************************************************************
     * SCAN PROGRESS IMAGES
     */
    /**
     * Images in correct chronological order initiated by logo.
     *
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background]
     */
    open fun scanProgressRound1to5(context: Context): IntArray {
        // A new array on every call. Entries are shown in array order, five frames as the name
        // says; an override should keep that count and order.
        return intArrayOf(
            R.drawable.av_scan_progress_rounded_1,
            R.drawable.av_scan_progress_rounded_2,
            R.drawable.av_scan_progress_rounded_3,
            R.drawable.av_scan_progress_rounded_4,
            R.drawable.av_scan_progress_rounded_5
        )
    }

    /**
     * Images in correct chronological order initiated by logo.
     *
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background].
     */
    open fun scanProgressShield1to5(context: Context): IntArray {
        return intArrayOf(
            R.drawable.av_scan_progress_shield_1,
            R.drawable.av_scan_progress_shield_2,
            R.drawable.av_scan_progress_shield_3,
            R.drawable.av_scan_progress_shield_4,
            R.drawable.av_scan_progress_shield_5
        )
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background].
     */
    open fun scanLogo(context: Context): Int {
        return R.drawable.av_scan_logo
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background].
     */
    open fun scanInitGeneric(context: Context): Int {
        return R.drawable.av_scan_init_g
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background].
     */
    open fun scanInitQ(context: Context): Int {
        return R.drawable.av_scan_init_q
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background].
     */
    open fun scanInitDV(context: Context): Int {
        return R.drawable.av_scan_init_dv
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [background].
     */
    open fun scanInitDH(context: Context): Int {
        return R.drawable.av_scan_init_dh
    }


    /***********************************************************************
     * RESULT IMAGES
     */
    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [resultBackgroundGeneric].
     */
    open fun scanResultAuthentic(context: Context): Int {
        return R.drawable.av_scan_result_authentic
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [resultBackgroundGeneric].
     */
    open fun scanResultBad(context: Context): Int {
        return R.drawable.av_scan_result_bad
    }

    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over set [resultBackgroundGeneric]
     */
    open fun scanResultTimeout(context: Context): Int {
        return R.drawable.av_scan_result_timeout
    }


    /***********************************************************************
     * TEXT IMAGES
     */
    /**
     * For compose only: String resource ID
     */
    @StringRes
    open fun scanTextIntro1(): Int {
        // -1 by default instead of a string resource ID; override to supply one. scanTextIntro2
        // and scanImageIntro use the same default.
        return -1
    }

    /**
     * For compose only: String resource ID
     */
    @StringRes
    open fun scanTextIntro2(): Int {
        return -1
    }


    /***********************************************************************
     * SPECIAL IMAGES
     */
    /**
     * For compose only: Under no windowing or resize circumstances is an image allowed to be cropped.
     *
     * @return Drawable ID to display over [resultBackgroundGeneric].
     */
    @DrawableRes
    open fun scanImageIntro(): Int {
        return -1
    }


    /***********************************************************************
     * SOUND
     */
    /**
     * For compose only.
     *
     * @return Sound ID to play after successful scan
     */
    @RawRes
    open fun scanDoneSound(context: Context): Int {
        return R.raw.harp_high_note
    }

    companion object {
        /**
         * Sets the HSV value to factor instead of multiplying it, so the result does not depend on
         * the input's brightness. Color.HSVToColor returns an opaque color, dropping the input's
         * alpha.
         */
        fun adjustBrightness(@ColorInt color: Int, factor: Float): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            hsv[2] = factor
            return Color.HSVToColor(hsv)
        }

        /**
         * Multiplies the existing alpha by factor and rounds, keeping RGB. Example: alpha 136 with
         * factor 0.5 gives 68.
         */
        fun adjustAlpha(@ColorInt color: Int, factor: Float): Int {
            val alpha = (Color.alpha(color) * factor).roundToInt()
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)

            return Color.argb(alpha, red, green, blue)
        }
    }
}
