/*
 * Supplies an Animator.AnimatorListener whose callbacks all do nothing. AnimatedFrameView attaches
 * one to its vertical pulse animator.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.Animator

class NoOpAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }
}
