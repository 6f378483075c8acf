/*
 * A TextureView for the Camera2 preview that sizes itself to the display times a software zoom and
 * shifts itself to centre any side that overflows. setSurfaceViewSize takes the chosen buffer size
 * and derives the view's aspect ratio from the display rotation. It scales one side to the display
 * and computes the other, then sets layout params and translation.
 */
package com.torroren.android.sdk.scan.camera2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.torroren.android.sdk.integration.configs.AvCameraConfig;

import app.device.DisplayUtil;
import app.log.AppLogger;

@SuppressLint("ViewConstructor")
public class PreviewTextureView extends TextureView {

    /**
     * Layout size from the last setSurfaceViewSize; 0 until it is called.
     */
    float scaledWidth = 0;
    float scaledHeight = 0;

    private AvCameraConfig config;
    private Context context;

    public PreviewTextureView(Context context, AvCameraConfig config) {
        super(context);
        this.context = context;
        this.config = config;
    }

    /**
     * A negative margin means the view overflows the display on that axis; it is shifted by half
     * the overflow, and up by a further 0.65/4 of the display height. Example: display height 2000
     * and scaledHeight 2400 give marginTop -200, heightModifier 325 and translationY -525. An axis
     * that fits keeps its previous translation.
     */
    private void adjustTranslation() {
        float marginTop = (DisplayUtil.getDisplayHeight(context) - scaledHeight) / 2;
        float heightModifier = (float)((DisplayUtil.getDisplayHeight(context) * 0.65) / 4);

        if (marginTop < 0) {
            setTranslationY(marginTop - heightModifier);
        }

        float marginLeft = (DisplayUtil.getDisplayWidth(context) - scaledWidth) / 2;

        if (marginLeft < 0) {
            setTranslationX(marginLeft);
        }

        requestLayout();
    }

    /**
     * Calculates the dimensions considering the camera preview size.
     *
     * @param width  Width of the buffer
     * @param height Height of the buffer
     */
    public void setSurfaceViewSize(int width, int height) {
        AppLogger.Companion.logTrace("Camera2API: setSurfaceViewSize");

        int rotation = DisplayUtil.getRotation(context);

        float screenRatio;
        float orientationRatio;

        // In landscape (90 or 270) the view's ratio is the buffer's width to height; in portrait
        // the buffer's sides are swapped before taking the ratio.
        if (rotation == 90 || rotation == 270) {
            orientationRatio = ((float) width / (float) height);
        } else {
            orientationRatio = ((float) height / (float) width);
        }

        screenRatio = DisplayUtil.getDisplayWidth(context) / DisplayUtil.getDisplayHeight(context);

        // If the view's ratio is at least the screen's, the height is filled and the width
        // follows; otherwise the width is filled. Example: with zoom 1 and the height branch, a
        // 1920x1080 buffer in portrait gives orientationRatio 0.5625, scaledHeight equal to the
        // display height 1920 and scaledWidth 1080.
        if (orientationRatio >= screenRatio) {
            scaledHeight = (float) (DisplayUtil.getDisplayHeight(context) * config.softwareZoomFactor());
            scaledWidth = (scaledHeight * orientationRatio);
        } else {
            scaledWidth = (float) (DisplayUtil.getDisplayWidth(context) * config.softwareZoomFactor());
            scaledHeight = (scaledWidth / orientationRatio);
        }

        setLayoutParams(new FrameLayout.LayoutParams((int) scaledWidth, (int) scaledHeight));
        adjustTranslation();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AppLogger.Companion.logTrace("Camera2API: onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
