package com.torroren.android.sdk.scan.device

/** Defines three possibilities by the Camera API class for Focusing methods. */
enum class FocusMode {
    /**
     * Used by the focus settings of both Camera1ApiConfig and Camera2ApiConfig.
     */
    MACRO,
    AUTO,
    CONTINUOUS
}
