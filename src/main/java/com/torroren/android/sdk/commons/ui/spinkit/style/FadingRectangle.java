/*
 * Builds a spinner of 50 circle sprites placed by the rectangle container, each running the same
 * 1200 ms fade. Start delays step by 24 ms, and 50 × 24 = 1200 ms, so the fades spread evenly over
 * one cycle and a flash appears to travel along the shape.
 */
package com.torroren.android.sdk.commons.ui.spinkit.style;

import android.animation.ValueAnimator;

import com.torroren.android.sdk.commons.ui.spinkit.animation.SpriteAnimatorBuilder;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.CircleSprite;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.RectangleLayoutContainer;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.Sprite;

public class FadingRectangle extends RectangleLayoutContainer {

    @Override
    public Sprite[] onCreateChild() {
        Dot[] dots = new Dot[50];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new Dot();
            dots[i].setAnimationDelay(24 * i);
        }
        return dots;
    }

    private class Dot extends CircleSprite {
        {
            // Each dot starts invisible and at half size, so it shows nothing until its delayed
            // animation reaches the flash.
            setAlpha(0);
            setScale(0.5f);
        }

        @Override
        public ValueAnimator onCreateAnimation() {
            // The values pair with these fractions: alpha stays 0 until 39% of the cycle, jumps to
            // 255 at 40% (about 480 ms in), then fades back to 0 by 1200 ms.
            float[] fractions = new float[]{0f, .39f, .4f, 1f};
            return new SpriteAnimatorBuilder(this).
                    alpha(fractions, 0, 0, 255, 0).
                    duration(1200).
                    easeInOut(fractions).
                    build();
        }
    }
}
