/*
 * Builds the bracket frame view with a size taken from the display. It then runs the frame's
 * scale-in animation, and when that ends uncancelled it publishes the scan box and stores the
 * resulting viewport. It also switches a ScanFragmentLegacy between its busy and normal intro
 * views, and shows a no-connection layout. initBracket creates bracketView once and reuses it, so
 * it must run before animateBracketIn. viewport stays null until an animation completes.
 */
package com.torroren.android.sdk.scan.viewfinder.bracket;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.device.DisplayUtil;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy;
import com.torroren.android.sdk.scan.legacy.ScanFragmentTemplateLegacy;
import com.torroren.avcore.legacy.CoreLegacy;

public class BracketController {

    protected BracketView bracketView;
    protected CoreLegacy.Viewport viewport;
    /**
     * Duration in milliseconds for both scale animators. It is static, so changing it affects
     * every controller.
     */
    public static int animationDuration = 500;

    public BracketController() {

    }

    public BracketView getBracketView() {
        return bracketView;
    }

    public void initBracket(Activity context, RelativeLayout rlBracketPreview, AvCameraConfig cameraConfig) {
        // The frame side is the short side divided by 1.5. With a short side of 1080 the side is
        // 720, centred horizontally at x 540.
        float frameSide = DisplayUtil.getShortSide(context) / 1.5f;
        float startingCenterX = DisplayUtil.getShortSide(context) / 2.0f;
        float startingCenterY = rlBracketPreview.getY()/2;


        int orientation = DisplayUtil.getRotation(context);
        // At rotation 90 or 270 the long side sets the size and the axes swap roles.
        if (orientation == 90 || orientation == 270) {
            frameSide = DisplayUtil.getLongSide(context) / 1.5f;
            startingCenterY = DisplayUtil.getLongSide(context) / 2.0f;
            startingCenterX = rlBracketPreview.getX()/2;
        }
        // Only the first call builds the view. Later calls with another rotation or camera config
        // keep the existing frame.
        if (bracketView == null) {
            bracketView = new BracketView(context, cameraConfig, startingCenterX, startingCenterY, frameSide);

        }
    }

    public void hideNetworkBusy(ScanFragmentTemplateLegacy fragment) {
        // Fragments that are not ScanFragmentLegacy are ignored, here and in showNetworkBusy.
        if (fragment instanceof ScanFragmentLegacy) {
            ((ScanFragmentLegacy) fragment).networkBusyViewOff();
        }
    }

    public CoreLegacy.Viewport getViewport() {
        return viewport;
    }

    public void showNetworkBusy(ScanFragmentTemplateLegacy fragment) {
        if (fragment instanceof ScanFragmentLegacy) {
            ((ScanFragmentLegacy) fragment).networkBusyViewOn();
        }
    }

    public void cancelAnimations() {
        if(bracketView != null) {
            bracketView.cancelAnimators();
        }
    }

    public void showNoServerConnection(ScanFragmentTemplateLegacy fragment) {
        fragment.setTorch(false);

        // The error layout is inflated only while rlBracketLoading is empty, so repeated calls
        // don't stack copies. The busy view is still shown on every call.
        if( fragment.rlBracketLoading.getChildCount() == 0 ) {
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(fragment.getContext()).inflate(R.layout.av_no_server_connection, null, false);

            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView ivNoServerConnection = layout.findViewById(R.id.ivNoServerConnection);
            ivNoServerConnection.setImageDrawable(fragment.getResources().getDrawable(fragment.branding.scanConnectionError(fragment.getContext())));

            // The error icon is a square of the short side divided by 2.5, for example 432 pixels
            // on a 1080 short side.
            ivNoServerConnection.getLayoutParams().height = (int) (DisplayUtil.getShortSide(fragment.getContext()) / 2.5f);
            ivNoServerConnection.getLayoutParams().width = (int) (DisplayUtil.getShortSide(fragment.getContext()) / 2.5f);
            ivNoServerConnection.requestLayout();
            if( fragment.rlBracketPreview != null ) {
                // The preview container is emptied before the error layout is added to the loading
                // container.
                fragment.rlBracketPreview.removeAllViews();
            }

            fragment.rlBracketLoading.addView(layout);
        }

        showNetworkBusy(fragment);
    }

    public void animateBracketIn(final ScanFragmentTemplateLegacy fragment) {
        /*
         Scale from 10% to 120% of size then back to 100%.
         */
        ObjectAnimator animationX = bracketView.animatorX = ObjectAnimator.ofFloat(bracketView, "scaleX", new float[]{0.1f, 1.2f, 1.0f});
        // Both animators are stored on bracketView so that cancelAnimators can stop them later.
        animationX.setDuration(animationDuration);
        animationX.start();

        ObjectAnimator animationY = bracketView.animatorY = ObjectAnimator.ofFloat(bracketView, "scaleY", new float[]{0.1f, 1.2f, 1.0f});
        animationY.setDuration(animationDuration);
        // The completion work hangs on the Y animator only. Both animators share one duration and
        // start together.
        animationY.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also ends the animation; a cancelled intro finishes nothing.
                if (cancelled) {
                    return;
                }
                // The metrics are published first because computeViewport reads the bracket values
                // this call writes. The fragment is told last, after viewport is set.
                bracketView.setMetricsVPandCamera(fragment.cameraControlLegacy);
                viewport = bracketView.computeViewport();
                fragment.initBracketAnimationFinished();
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animationY.start();
    }
}
