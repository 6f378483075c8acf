/*
 * Two static helpers each build, start and return a 500 ms integer ValueAnimator that keeps a view
 * square and sets its side to the animated value on every frame. The first dips from the display
 * width to 80% of it and back. The second grows from 10% of the display width to the display
 * height. Each update reads the view's current layout params, casts them, writes width and height
 * and reapplies them. A failure in a frame is logged and the frame is skipped rather than thrown.
 * The caller gets the running animator back and can cancel it.
 */
package com.torroren.android.sdk.commons.ui.animation;

import app.device.DisplayUtil;
import app.log.AppLogger;

import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class CircleAnimation {

    public static ValueAnimator startFragmentBounceAnimationToScreenWidth(Context context, RelativeLayout view) {
        // With a display width of 1080 the keyframes run 1080 → 864 → 1080, so the view shrinks
        // and returns to full width.
        final ValueAnimator animator = ValueAnimator.ofInt(
                (int) DisplayUtil.getDisplayWidth(context),
                (int) (DisplayUtil.getDisplayWidth(context) * 0.8),
                (int) DisplayUtil.getDisplayWidth(context));
        animator.addUpdateListener(animation -> {
            try {
                final Integer value = (Integer) animation.getAnimatedValue();
                // The cast needs the view's parent to be a RelativeLayout; otherwise each frame
                // logs the exception and the size stays unchanged.
                final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                relativeLayoutParams.width = value;
                relativeLayoutParams.height = value;
                view.setLayoutParams(relativeLayoutParams);
            } catch (Exception ex) {
                AppLogger.Companion.logError(ex.getMessage());
            }
        });
        animator.setDuration(500);
        animator.start();
        return animator;
    }

    public static ValueAnimator startFragmentFullAnimationToScreenHeight(Context context, RelativeLayout view) {

        ValueAnimator animator = ValueAnimator.ofInt(
                (int) (DisplayUtil.getDisplayWidth(context) * 0.1), (int) DisplayUtil.getDisplayHeight(context));

        animator.addUpdateListener(animation -> {
            try {
                final Integer value = (Integer) animation.getAnimatedValue();
                // This cast needs the view's parent to be a FrameLayout; otherwise every frame
                // only logs the exception.
                final FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                frameLayoutParams.width = value;
                frameLayoutParams.height = value;
                view.setLayoutParams(frameLayoutParams);
            } catch (Exception ex) {
                AppLogger.Companion.logError(ex.getMessage());
            }
        });
        animator.setDuration(500);
        animator.start();
        return animator;
    }
}
