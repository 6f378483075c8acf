package com.torroren.android.sdk.scan.device

import android.os.Build
import app.log.AppLogger
import com.torroren.android.sdk.commons.PatternMatcher

/** Query for Configs */
object DeviceCameraResolver {
    /**
     * Built once when the object is first used, then reused for every lookup.
     */
    private var deviceConfigs = DeviceConfigs.buildDeviceConfigs()

    /** Interface to get a DeviceConfig from class DeviceConfigs anywhere, given the default mapping. */
    fun getDeviceCameraConfig(): DeviceConfig {
        // findConfigFor accepts any name, while this method uses the running device's name.
        return findConfigFor(getDeviceName())
    }

    /** Finds the config for any given device name.
     * @param deviceName The string in question.
     * @return If the device is not registered in the Configs, we return a default config to initialise, so we do not need to handle null.
     * If the device is found, we return the config of the first entry whose pattern matches the device name.
     */
    fun findConfigFor(deviceName: String): DeviceConfig {
        AppLogger.log(DeviceCameraResolver::class.java, "Device Name: " + deviceName)

        // Iterates in map insertion order, so the earliest matching pattern wins even if later
        // ones also match.
        return deviceConfigs.entries.firstOrNull { (key) ->
            PatternMatcher.deviceNameIsMatching(
                key,
                deviceName
            )
        }?.value
            ?: DeviceConfig(
                DeviceCameraConfig(
                    null,
                    null,
                    null
                )
            ) // This is the default config.
    }

    /** Get String that represent the device name.
     * @return String of [Build.MODEL] and [Build.MANUFACTURER] concatenated.
     */
    internal fun getDeviceName(): String {
        // For example, model "Redmi 6A" from manufacturer "XIAOMI" gives "Redmi 6A(XIAOMI)", which
        // is the form the map keys are matched against.
        return Build.MODEL +
                "(" + Build.MANUFACTURER + ")"
    }
}
