package com.torroren.android.sdk.scan.device

/** Enumerates the two available Camera API's. */
enum class CameraApi {
    /**
     * API_1 is the legacy camera API and API_2 is camera2.
     */
    API_1,
    API_2
}
