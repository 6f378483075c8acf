/*
 * Collects keyframed alpha and scale tracks for one sprite and turns them into a single
 * ObjectAnimator that restarts forever. Each alpha or scale call adds one PropertyValuesHolder
 * that drives Sprite.ALPHA or Sprite.SCALE. Those setters store the value and invalidate the
 * sprite, so the animator redraws it on every frame. Duration and easing are only kept in fields
 * until build applies them, so they can be set in any order before it.
 */
package com.torroren.android.sdk.commons.ui.spinkit.animation;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import com.torroren.android.sdk.commons.ui.spinkit.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the endlessly repeating animator of a {@link Sprite} from keyframes: each property gets
 * its values at the given fractions of one cycle.
 */
public class SpriteAnimatorBuilder {

    private final Sprite sprite;
    /**
     * One holder per alpha or scale call, so calling the same method twice adds two holders for
     * the same property.
     */
    private final List<PropertyValuesHolder> holders = new ArrayList<>();
    /**
     * Cycle length in ms when duration is never called.
     */
    private long duration = 2000;
    private TimeInterpolator interpolator;

    public SpriteAnimatorBuilder(Sprite sprite) {
        this.sprite = sprite;
    }

    /**
     * Alpha (0-255) is {@code values[i]} at {@code fractions[i]} of the cycle.
     */
    public SpriteAnimatorBuilder alpha(float[] fractions, int... values) {
        // Mismatched lengths fail here, before any keyframe is built.
        checkLengths(fractions.length, values.length);
        Keyframe[] keyframes = new Keyframe[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            keyframes[i] = Keyframe.ofInt(fractions[i], values[i]);
        }
        holders.add(PropertyValuesHolder.ofKeyframe(Sprite.ALPHA, keyframes));
        return this;
    }

    /**
     * Scale is {@code values[i]} at {@code fractions[i]} of the cycle.
     */
    public SpriteAnimatorBuilder scale(float[] fractions, float... values) {
        checkLengths(fractions.length, values.length);
        Keyframe[] keyframes = new Keyframe[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            keyframes[i] = Keyframe.ofFloat(fractions[i], values[i]);
        }
        holders.add(PropertyValuesHolder.ofKeyframe(Sprite.SCALE, keyframes));
        return this;
    }

    public SpriteAnimatorBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Eases in and out within each span between consecutive {@code fractions} of the cycle.
     */
    public SpriteAnimatorBuilder easeInOut(float... fractions) {
        // Copied so that later changes to the caller's array do not move the spans.
        final float[] bounds = fractions.clone();
        interpolator = input -> {
            for (int i = 0; i < bounds.length - 1; i++) {
                float start = bounds[i];
                float end = bounds[i + 1];
                // A zero-length span is skipped, which also keeps the division below from dividing
                // by zero; an input lying on a shared bound takes the earlier span.
                if (input >= start && input <= end && end > start) {
                    float local = (input - start) / (end - start);
                    // Half a cosine wave mapped onto 0..1: local 0 gives 0, 0.5 gives 0.5 and 1
                    // gives 1. With bounds {0, 0.5, 1} and input 0.125, local is 0.25, eased is
                    // about 0.146, and the result is about 0.073, so motion is slower near each
                    // span's ends.
                    float eased = (float) (Math.cos((local + 1) * Math.PI) / 2.0) + 0.5f;
                    return start + eased * (end - start);
                }
            }
            // Inputs outside every span, or a call with fewer than two bounds, pass through
            // unchanged, as with a linear interpolator.
            return input;
        };
        return this;
    }

    public ValueAnimator build() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(sprite,
                holders.toArray(new PropertyValuesHolder[0]));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // Without easeInOut the animator keeps the platform's default interpolator.
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        return animator;
    }

    private static void checkLengths(int fractions, int values) {
        if (fractions != values) {
            throw new IllegalArgumentException("fractions and values differ in length: " + fractions + " != " + values);
        }
    }
}
