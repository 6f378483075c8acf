/*
 * Groups child sprites into one drawable. The children are created once in the constructor, each
 * with the container as its Drawable.Callback, so a child's invalidation or scheduling passes up
 * through the container to whatever hosts it. Colour, start and stop go to every child, and new
 * bounds trigger layoutChildren. Children are drawn in array order, so later ones paint over
 * earlier ones, all inside the container's own scale.
 */
package com.torroren.android.sdk.commons.ui.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A sprite made of child sprites: it draws, colours, starts and stops them together, and lays
 * them out when its bounds change.
 */
public abstract class SpriteContainer extends Sprite implements Drawable.Callback {

    private final Sprite[] sprites;

    public SpriteContainer() {
        // Runs during construction, before any subclass field initialisers, so onCreateChild must
        // not depend on them.
        sprites = onCreateChild();
        for (Sprite sprite : sprites) {
            sprite.setCallback(this);
        }
    }

    /**
     * @return The children, created once by the constructor.
     */
    public abstract Sprite[] onCreateChild();

    /**
     * Places the children inside {@code bounds}.
     */
    protected abstract void layoutChildren(Rect bounds);

    public int getChildCount() {
        return sprites.length;
    }

    public Sprite getChildAt(int index) {
        return sprites[index];
    }

    /**
     * Having no animator of its own, the container's super.start finds nothing to run, and only
     * the children animate.
     */
    @Override
    public ValueAnimator onCreateAnimation() {
        return null;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        for (Sprite sprite : sprites) {
            sprite.setColor(color);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        layoutChildren(bounds);
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        for (Sprite sprite : sprites) {
            sprite.draw(canvas);
        }
    }

    @Override
    public void start() {
        super.start();
        for (Sprite sprite : sprites) {
            sprite.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        for (Sprite sprite : sprites) {
            sprite.stop();
        }
    }

    @Override
    public boolean isRunning() {
        // Counts as running while any child runs, even though the container's own animator is
        // never created.
        for (Sprite sprite : sprites) {
            if (sprite.isRunning()) {
                return true;
            }
        }
        return super.isRunning();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
