/*
 * Static helpers that tint Android widgets and build drawables for branded UI, with sizes scaled
 * from the display's short side via DisplayUtil.getShortSide. The button helpers multiply a color
 * filter onto the existing background. The checkbox and switch helpers map checked and default
 * states to colors through a ColorStateList. The two rounded builders stack a filled background,
 * an oval indicator and a transparent oval ring in a LayerDrawable. No state is kept between
 * calls.
 */
package com.torroren.android.sdk.commons.ui;

import app.device.DisplayUtil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.core.widget.CompoundButtonCompat;

import com.torroren.android.sdk.integration.configs.AvBranding;

public class BackgroundFactory {
    public static GradientDrawable getBackgroundBorder(Context context, int borderColor) {
        GradientDrawable backgroundBorder = new GradientDrawable();
        // Corner radius and stroke width are both the short side divided by 200. For example, a
        // short side of 1080 gives 5.4, truncated to 5 px.
        backgroundBorder.setCornerRadius((int) (DisplayUtil.getShortSide(context) / 200f));
        backgroundBorder.setStroke((int) (DisplayUtil.getShortSide(context) / 200f), borderColor);
        return backgroundBorder;
    }

    /**
     * Sets button color
     *
     * @param button - button to change color
     * @param bgColor - new background color
     * @param textColor - new text color
     */
    public static void setButtonPrimaryColor(Button button, int bgColor, int textColor) {
        // MULTIPLY scales each background channel by bgColor, so white areas take exactly bgColor
        // and darker areas get darker.
        button.getBackground().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
        button.setTextColor(textColor);
    }

    /**
     * Sets button color
     *
     * @param button - button to change color
     * @param bgColor - new background color
     * @param textColor - new text color
     */
    public static void setButtonSecondaryColor(Button button, int bgColor, int textColor) {
        // Same as the primary variant; the filter stays on the background until
        // clearButtonColorFilter removes it.
        button.getBackground().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
        button.setTextColor(textColor);
    }

    /**
     * Clears the color filter of the button background
     *
     * @param button - button to change color
     */
    public static void clearButtonColorFilter(Button button) {
        button.getBackground().clearColorFilter();
    }

    /**
     * Sets default ProgressBar color
     *
     * @param progressBar    - ProgressBar to change color
     * @param progressColor  - color of new progress bar
     * @param backgroundColor - color of new background progress bar
     */
    public static void setProgressBarColor(ProgressBar progressBar, int progressColor, int backgroundColor) {
        Drawable progressDrawable;
        // The drawable is chosen by the bar's current mode, so switching modes later leaves the
        // other drawable untinted. When there is no drawable, the method returns before the
        // background color is changed.
        if (progressBar.isIndeterminate()) {
            progressDrawable = progressBar.getIndeterminateDrawable();
        } else {
            progressDrawable = progressBar.getProgressDrawable();
        }
        if (progressDrawable == null) {
            return;
        }

        progressBar.setBackgroundColor(backgroundColor);
        // With black as the multiplier every RGB channel becomes zero, and adding progressColor
        // then gives each pixel exactly that color, while its alpha is kept.
        progressDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, progressColor));
    }

    public static void setCheckBoxColor(CheckBox checkBox, int checkedColor, int uncheckedColor) {
        // ColorStateList takes the first state set that matches. The empty set matches every
        // state, so it must stay last or the checked color would never be used.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        final int[] colors = new int[]{
                checkedColor,
                uncheckedColor,
        };

        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    public static void setSwitchButtonColor(Context context, AvBranding branding, Switch switchButton) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        // Checked and default colors come from the branding, so a switch matches checkboxes tinted
        // with the same branding colors.
        final int[] colors = new int[]{
                branding.checkboxChecked(context),
                branding.checkboxUnchecked(context)
        };

        // apply checked and unchecked colors
        switchButton.getTrackDrawable().setTintList(new ColorStateList(states, colors));
        // Track and thumb get the same list, so in each state both show the same color.
        switchButton.getThumbDrawable().setTintList(new ColorStateList(states, colors));
    }

    public static Drawable getRoundedFragmentDrawable(Context context, AvBranding branding, int idleColor, int indicatorColor, int activeColor) {
        final GradientDrawable gradientDrawableBackground = new GradientDrawable();
        gradientDrawableBackground.setColor(idleColor);

        final GradientDrawable gradientDrawableShape = new GradientDrawable();
        gradientDrawableShape.setShape(GradientDrawable.OVAL);
        gradientDrawableShape.setColor(indicatorColor);
        // The oval indicator is as wide as the whole short side. The ring stroke is the short side
        // divided by 80, so 1080 gives 13.5, truncated to 13 px. Layers draw in array order, with
        // the ring on top.
        gradientDrawableShape.setSize((int) DisplayUtil.getShortSide(context), (int) DisplayUtil.getShortSide(context));

        final GradientDrawable gradientDrawableBorder = new GradientDrawable();
        gradientDrawableBorder.setShape(GradientDrawable.OVAL);
        gradientDrawableBorder.setColor(Color.TRANSPARENT);
        gradientDrawableBorder.setStroke((int) (DisplayUtil.getShortSide(context) / 80f), activeColor);
        gradientDrawableBorder.setSize((int) DisplayUtil.getShortSide(context), (int) DisplayUtil.getShortSide(context));

        final Drawable[] layers = new Drawable[]{
                gradientDrawableBackground,
                gradientDrawableShape,
                gradientDrawableBorder
        };
        return new LayerDrawable(layers);
    }

    /**
     * Same layering as the fragment drawable, except the indicator and ring use the caller's pixel
     * size, while the stroke width still comes from the display's short side.
     */
    public static Drawable getRoundedDrawerDrawable(Context context, AvBranding branding, int idleColor, int indicatorColor, int activeColor, int indicatorSize) {
        final GradientDrawable gradientDrawableBackground = new GradientDrawable();
        gradientDrawableBackground.setColor(idleColor);

        final GradientDrawable gradientDrawableShape = new GradientDrawable();
        gradientDrawableShape.setShape(GradientDrawable.OVAL);
        gradientDrawableShape.setColor(indicatorColor);
        gradientDrawableShape.setSize(indicatorSize, indicatorSize);

        final GradientDrawable gradientDrawableBorder = new GradientDrawable();
        gradientDrawableBorder.setShape(GradientDrawable.OVAL);
        gradientDrawableBorder.setColor(Color.TRANSPARENT);
        gradientDrawableBorder.setStroke((int) (DisplayUtil.getShortSide(context) / 80f), activeColor);
        gradientDrawableBorder.setSize(indicatorSize, indicatorSize);

        final Drawable[] layers = new Drawable[]{
                gradientDrawableBackground,
                gradientDrawableShape,
                gradientDrawableBorder
        };
        return new LayerDrawable(layers);
    }
}
