/*
 * Draws one anti-aliased filled circle, white unless recoloured. Sprite.draw has already applied
 * the scale around the bounds' centre when drawSelf runs.
 */
package com.torroren.android.sdk.commons.ui.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A filled circle inscribed in the sprite's bounds, in the sprite's color and alpha.
 */
public abstract class CircleSprite extends Sprite {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleSprite() {
        setColor(Color.WHITE);
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        Rect bounds = getBounds();
        int color = getColor();
        paint.setColor(color);
        // Combines the colour's own alpha with the sprite's: white (255) with sprite alpha 153
        // gives 255 * 153 / 255 = 153.
        paint.setAlpha(Color.alpha(color) * getAlpha() / 255);
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }
}
