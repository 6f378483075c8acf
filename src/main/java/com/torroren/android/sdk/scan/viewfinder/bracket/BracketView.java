/*
 * A transparent rounded-outline square that marks the scan area, placed by its top-left corner
 * computed from a given centre and side. After the intro animation, setMetricsVPandCamera writes
 * an enlarged scan box into ScreenMetrics and focuses the camera on the frame's centre.
 * computeViewport then reads those ScreenMetrics values back, clamps them and maps them into a
 * CoreLegacy.Viewport, sending telemetry. The two must run in that order, or the viewport is built
 * from stale metrics.
 */
package com.torroren.android.sdk.scan.viewfinder.bracket;

import app.device.DisplayUtil;
import app.device.ScreenMetrics;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera3.CameraController;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.avcore.legacy.CoreLegacy;

public class BracketView extends View {

    /**
     * The published scan box is this many times the drawn frame, so a 720 frame gives a 1080 box.
     * It is static and shared by every instance.
     */
    public static double scaleFactor = 1.5;
    public float size;
    private Activity activity;
    private int strokeWidth;
    public float left;
    public float top;

    ObjectAnimator animatorX;
    ObjectAnimator animatorY;
    private AvCameraConfig cameraConfig;


    public BracketView(Activity context, AvCameraConfig cameraConfig, float centerX, float centerY, float size) {
        super(context);
        activity = context;
        this.cameraConfig = cameraConfig;
        this.size = size;

        // The corner is the centre minus half the side: a centre of 540 and a side of 720 give a
        // left of 180.
        this.left = centerX - size / 2.0f;
        this.top = centerY - size / 2.0f;

        // The outline is 1/72 of the side, so a 720 frame draws a 10 pixel stroke.
        strokeWidth = (int) (this.size / 72.0f);

        initView();
    }

    public CoreLegacy.Viewport computeViewport() {
        float boxHeight = ScreenMetrics.getBracketHeight();
        float boxWidth = ScreenMetrics.getBracketWidth();
        float boxTop = ScreenMetrics.getBracketY();
        float boxLeft = ScreenMetrics.getBracketX();

        // A negative left or top is raised to 0. When the box would end past 1, its width or
        // height is set to 1 and its origin is kept.
        if(boxLeft < 0) {
            boxLeft = 0;
        }
        if( boxWidth + boxLeft > 1 ) {
            boxWidth = 1;
        }

        if(boxTop < 0) {
            boxTop = 0;
        }
        if( boxHeight + boxTop > 1 ) {
            boxHeight = 1;
        }

        // Axes are swapped unless the display is rotated by 90 or 270 degrees
        CoreLegacy.Viewport vp = new CoreLegacy.Viewport();
        int orientation = DisplayUtil.getRotation(activity);
        if( orientation == 90 || orientation == 270 ) {
            vp.width = boxWidth;
            vp.height = boxHeight;
            vp.y = boxTop;
            vp.x = boxLeft;
        }
        else {
            vp.height = boxWidth;
            vp.width = boxHeight;
            vp.x = boxTop;
            vp.y = boxLeft;
        }

        // The first-frame event and the final viewport fields are logged after the axis mapping,
        // so the telemetry shows the values actually returned.
        com.torroren.android.sdk.scan.session.legacy.CoreLegacy.telemetryEvent(TelemetryKey.A_FIRST_FRAME_CALLBACK.toString());
        com.torroren.android.sdk.scan.session.legacy.CoreLegacy.telemetryValue(TelemetryKey.A_VIEW_PORT.toString(),
                "x="+vp.x
                        +" y="+vp.y
                        +" height="+vp.height
                        +" width="+vp.width);

        return vp;
    }

    protected void initView() {

        GradientDrawable stroke = new GradientDrawable();
        stroke.setColor(Color.TRANSPARENT);
        stroke.setCornerRadius(60);
        stroke.setStroke(strokeWidth, Color.parseColor("#88FFFFFF"));
        setBackground(stroke);
        // The layout size truncates the float side to whole pixels.
        setLayoutParams(new ViewGroup.LayoutParams((int) size, (int) size)); // Frame size
        // Right-to-left layouts place the view at the negated left offset.
        setX(this.getContext().getResources().getBoolean(R.bool.is_right_to_left) ? -left : left);
        setY(this.top);
    }

    public void cancelAnimators() {
        if (animatorX != null) {
            animatorX.cancel();
            animatorX = null;
        }
        if (animatorY != null) {
            animatorY.cancel();
            animatorY = null;
        }
    }

    public float getCenterX() {
        // getCenterX follows the same right-to-left flip that initView applies.
        if (this.getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
            return left - (size / 2);
        } else {
            return left + (size / 2);
        }
    }

    public float getCenterY() {
        return top + (size / 2);
    }

    public void setMetricsVPandCamera(CameraController cameraController) {
        // Publishes the scaled scan box to ScreenMetrics and focuses the camera on the view's centre
        float boxSize = (float) (size * scaleFactor);
        // The centre adds the absolute preview x and y position to the corner. For example, left
        // 180, preview x 3 and size 720 give 180 + 3 + 360 = 543.
        float halfActualSize = size / 2;

        float centerOfViewX = left + Math.abs(ScreenMetrics.getPreviewX()) + halfActualSize;
        float centerOfViewY = top + Math.abs(ScreenMetrics.getPreviewY()) + halfActualSize;

        // For rotation 270 or the front camera, Y is measured from getPreviewLayoutHeight() to the
        // box's lower edge rather than from the top.
        if ((ScreenMetrics.orientation == 270) || (cameraConfig.facing() == AvCameraConfig.CameraFacing.FRONT)) {
            ScreenMetrics.setBracketX(centerOfViewX - (boxSize / 2));
            // With a preview layout height of 1920, a centre Y of 800 and a box of 1080, the
            // published Y is 1920 - (800 + 540) = 580.
            ScreenMetrics.setBracketY((ScreenMetrics.getPreviewLayoutHeight()) - (centerOfViewY + (boxSize / 2)));
        } else {
            ScreenMetrics.setBracketX(centerOfViewX - (boxSize / 2));
            ScreenMetrics.setBracketY(centerOfViewY - (boxSize / 2));
        }
        // The box is square, with both sides set to the frame side times scaleFactor.
        ScreenMetrics.setBracketWidth(boxSize);
        ScreenMetrics.setBracketHeight(boxSize);

        // The metrics are published even without a controller. Only the focus point is skipped
        // when it is null.
        if( cameraController != null ) {
            cameraController.setFocusPoint(centerOfViewX, centerOfViewY);
        }

    }
}
