package com.torroren.android.sdk.commons.callbacks;

/**
 * Called once when an animation or another piece of work has finished.
 */
public interface FinishCallback {
    void onFinished();
}
