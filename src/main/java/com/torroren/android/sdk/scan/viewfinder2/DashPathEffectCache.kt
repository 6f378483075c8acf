/*
 * Returns a dash effect for the given on and off intervals and phase, building a new one only when
 * any value differs from the previous call, so repeated draws with unchanged values share one
 * object.
 */
package com.torroren.android.sdk.scan.viewfinder2

import android.graphics.DashPathEffect

/**
 * Caches the DashPathEffect object to avoid excessive allocations.
 */
internal class DashPathEffectCache {
    private var cachedIntervalOn: Float = 0f
    private var cachedIntervalOff: Float = 0f
    private var cachedPhase: Float = 0f
    private var cachedEffect: DashPathEffect? = null
    fun getDashPathEffect(
        intervalOn: Float,
        intervalOff: Float,
        phase: Float,
    ): DashPathEffect? {
        // Only the last set of values is kept, so alternating between two settings builds a new
        // effect on every call.
        if (cachedIntervalOn != intervalOn || cachedIntervalOff != intervalOff || cachedPhase != phase) {
            cachedIntervalOn = intervalOn
            cachedIntervalOff = intervalOff
            cachedPhase = phase
            cachedEffect = DashPathEffect(floatArrayOf(intervalOn, intervalOff), phase)
        }
        return cachedEffect
    }
}
