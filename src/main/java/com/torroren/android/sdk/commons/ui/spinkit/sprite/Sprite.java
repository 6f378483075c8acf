/*
 * Base of the spinner sprites: a Drawable that keeps its own alpha, scale and colour and
 * invalidates itself whenever one of them changes. draw scales the canvas around the bounds'
 * centre and then calls drawSelf. start builds the animator once from onCreateAnimation and
 * registers as its update listener, so every frame invalidates the drawable. The ALPHA and SCALE
 * properties are the targets that SpriteAnimatorBuilder animates.
 */
package com.torroren.android.sdk.commons.ui.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * An animated drawable: alpha and scale are animated by the animator that
 * {@link #onCreateAnimation()} builds, which starts after {@link #getAnimationDelay()} ms and
 * repeats until stopped.
 */
public abstract class Sprite extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

    /**
     * Routes the animator through getAlpha and setAlpha, so each animated value also invalidates
     * the sprite.
     */
    public static final Property<Sprite, Integer> ALPHA = new Property<Sprite, Integer>(Integer.class, "alpha") {
        @Override
        public Integer get(Sprite sprite) {
            return sprite.getAlpha();
        }

        @Override
        public void set(Sprite sprite, Integer value) {
            sprite.setAlpha(value);
        }
    };

    public static final Property<Sprite, Float> SCALE = new Property<Sprite, Float>(Float.class, "scale") {
        @Override
        public Float get(Sprite sprite) {
            return sprite.getScale();
        }

        @Override
        public void set(Sprite sprite, Float value) {
            sprite.setScale(value);
        }
    };

    /**
     * Ranges from 0 to 255 and is fully opaque by default.
     */
    private int alpha = 255;
    /**
     * At 1 the sprite draws at its bounds' size; at 0 the drawing shrinks to a point.
     */
    private float scale = 1f;
    private int color;
    private int animationDelay;
    private ValueAnimator animator;

    /**
     * @return The animator of this sprite, or null for a still one.
     */
    public abstract ValueAnimator onCreateAnimation();

    /**
     * Draws the sprite into its bounds; scale is already applied around the bounds' centre.
     */
    protected abstract void drawSelf(Canvas canvas);

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidateSelf();
    }

    public int getAnimationDelay() {
        return animationDelay;
    }

    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        // Saved and restored so the scale does not carry over to whatever the canvas draws next,
        // such as sibling sprites.
        int save = canvas.save();
        canvas.scale(scale, scale, getBounds().exactCenterX(), getBounds().exactCenterY());
        drawSelf(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public void start() {
        // The animator is built only once. If onCreateAnimation returns null, nothing starts, and
        // the next start asks for an animator again.
        if (animator == null) {
            animator = onCreateAnimation();
            if (animator == null) {
                return;
            }
            animator.addUpdateListener(this);
            // The delay is read only here, so a setAnimationDelay call after the first start
            // leaves the built animator unchanged.
            animator.setStartDelay(animationDelay);
        }
        // isStarted is already true during the start delay, so a repeated start neither restarts
        // nor shifts the cycle. After stop, cancel has cleared it, and start runs the animation
        // again from its beginning.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The property setters already invalidate, but this invalidates on every frame even when
        // no value changed.
        invalidateSelf();
    }
}
