package com.torroren.android.sdk.commons.ui.spinkit.sprite;

import android.graphics.Rect;

/**
 * Lays its children out evenly along the outline of the largest square centred in its bounds,
 * clockwise from the top left corner, each child a dot sized to its share of the outline.
 */
public abstract class RectangleLayoutContainer extends SpriteContainer {

    @Override
    protected void layoutChildren(Rect bounds) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int side = Math.min(bounds.width(), bounds.height());
        float perimeter = 4f * side;
        float step = perimeter / count;
        int dot = Math.max(1, (int) Math.min(step, side / 8f));
        // The dots' centres run along a square inset by half a dot, so the dots stay inside.
        float inner = side - dot;
        float left = bounds.exactCenterX() - inner / 2f;
        float top = bounds.exactCenterY() - inner / 2f;
        for (int i = 0; i < count; i++) {
            float distance = (inner * 4f) * i / count;
            float x;
            float y;
            if (distance < inner) {
                x = left + distance;
                y = top;
            } else if (distance < 2 * inner) {
                x = left + inner;
                y = top + distance - inner;
            } else if (distance < 3 * inner) {
                x = left + inner - (distance - 2 * inner);
                y = top + inner;
            } else {
                x = left;
                y = top + inner - (distance - 3 * inner);
            }
            int l = Math.round(x - dot / 2f);
            int t = Math.round(y - dot / 2f);
            getChildAt(i).setBounds(l, t, l + dot, t + dot);
        }
    }
}
