/*
 * Reuses one DashPathEffect until the dash on, off or phase values change, and rebuilds it only
 * then.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.graphics.DashPathEffect

class DashPathEffectCache {
    private var cachedEffect: DashPathEffect? = null
    private var dashOn = 0f
    private var dashOff = 0f
    private var dashPhase = 0f

    fun getDashPathEffect(
        dashOn: Float,
        dashOff: Float,
        dashPhase: Float
    ): DashPathEffect? {
        // The fields start at 0, so a first call with (0, 0, 0) matches them and returns null; a
        // first call with (10, 5, 0) differs and builds a new effect.
        if (this.dashOn != dashOn ||
                this.dashOff != dashOff ||
                this.dashPhase != dashPhase) {
            this.dashOn = dashOn
            this.dashOff = dashOff
            this.dashPhase = dashPhase
            cachedEffect = DashPathEffect(floatArrayOf(dashOn, dashOff), dashPhase)
        }

        return cachedEffect
    }
}
