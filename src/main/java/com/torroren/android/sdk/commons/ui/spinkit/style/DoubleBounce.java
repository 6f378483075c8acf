/*
 * Two circles of the same square size, each pulsing from nothing to full size and back over a 2000
 * ms cycle. The second starts 1000 ms later, so one grows while the other shrinks.
 */
package com.torroren.android.sdk.commons.ui.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.torroren.android.sdk.commons.ui.spinkit.animation.SpriteAnimatorBuilder;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.CircleSprite;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.Sprite;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.SpriteContainer;

/**
 * Two translucent circles on top of each other that grow and shrink in turn.
 */
public class DoubleBounce extends SpriteContainer {

    private static final int DURATION = 2000;

    @Override
    public Sprite[] onCreateChild() {
        Bounce[] bounces = {new Bounce(), new Bounce()};
        // The second circle runs half a cycle behind the first.
        bounces[1].setAnimationDelay(DURATION / 2);
        return bounces;
    }

    @Override
    protected void layoutChildren(Rect bounds) {
        // Both children share the largest square centred in the bounds: for 100 x 60 bounds, side
        // is 60, left is 50 - 30 = 20 and top is 30 - 30 = 0.
        int side = Math.min(bounds.width(), bounds.height());
        int left = bounds.centerX() - side / 2;
        int top = bounds.centerY() - side / 2;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBounds(left, top, left + side, top + side);
        }
    }

    private static class Bounce extends CircleSprite {
        Bounce() {
            // Alpha 153 of 255 leaves each circle about 60% opaque, so their overlap shows. Scale
            // 0 keeps a circle invisible until its animation moves it, which covers the second
            // circle's 1000 ms delay.
            setAlpha(153);
            setScale(0f);
        }

        @Override
        public ValueAnimator onCreateAnimation() {
            // Scale is 0 at the start, 1 at half cycle and 0 at the end. The same fractions serve
            // as the ease spans, so each half eases in and out.
            float[] fractions = new float[]{0f, 0.5f, 1f};
            return new SpriteAnimatorBuilder(this)
                    .scale(fractions, 0f, 1f, 0f)
                    .duration(DURATION)
                    .easeInOut(fractions)
                    .build();
        }
    }
}
