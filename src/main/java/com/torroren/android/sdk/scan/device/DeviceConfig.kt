package com.torroren.android.sdk.scan.device

/**
 * The camera overrides that apply to one device (see [DeviceConfigs]).
 */
class DeviceConfig(val cameraConfig: DeviceCameraConfig)
