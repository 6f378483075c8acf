package com.torroren.android.sdk.integration.configs

import java.io.Serializable

/**
 * Configuration object for the camera used by the AV Scan.
 */
open class AvCameraConfig : Serializable {

    enum class CameraFacing {
        BACK, FRONT
    }

    /**
     * Requested size of the analysed frames. FHD is 1920x1080, WQ_HD 2560x1440 and _4K 4096x2160.
     */
    enum class FrameResolution {
        FHD, WQ_HD, _4K
    }

    /**
     * @return Which camera to use.
     */
    open fun facing(): CameraFacing {
        return CameraFacing.BACK
    }

    /**
     * @return Factor by which the preview is enlarged on screen; 1.0 fills the display.
     */
    open fun softwareZoomFactor(): Double {
        return 1.0
    }

    /**
     * @return Requested frame resolution of the Camera2 capture.
     */
    open fun frameResolution(): FrameResolution {
        return FrameResolution.FHD
    }

    /**
     * @return Whether the torch is switched on when the scan starts.
     */
    open fun isTorchInitiallyOn(): Boolean {
        return false
    }
}
