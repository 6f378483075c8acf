package app.device

import android.content.Context
import android.os.Build
import com.torroren.android.sdk.integration.AvInfo
import java.util.Locale

/**
 * Facts about the device and the SDK that go into requests and reports.
 */
object DeviceInfo {

    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER

    @JvmStatic
    fun getModelName(): String = Build.MODEL

    /** The SDK's version, as [AvInfo.version] gives it. */
    @JvmStatic
    fun getSdkVersion(context: Context?): String = AvInfo.version()

    /** User-Agent of the SDK's requests, e.g. "AV-SDK/8.1.0 (Android 15; Google Pixel 9; com.example.app)". */
    @JvmStatic
    fun getSdkUserAgent(context: Context?): String {
        val app = context?.packageName?.let { "; $it" } ?: ""
        return "AV-SDK/${getSdkVersion(context)} (Android ${Build.VERSION.RELEASE}; ${getManufacturer()} ${getModelName()}$app)"
    }

    /** A plain-text report of the SDK build, the device, its display and the host app, one fact a line. */
    @JvmStatic
    fun buildReport(context: Context): String {
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return listOf(
            "sdk_version" to AvInfo.version(),
            "sdk_build" to AvInfo.buildCode(),
            "sdk_git_hash" to AvInfo.gitHash(),
            "manufacturer" to getManufacturer(),
            "model" to getModelName(),
            "android_release" to Build.VERSION.RELEASE,
            "android_api" to Build.VERSION.SDK_INT.toString(),
            "display" to "${DisplayUtil.getDisplayWidth(context).toInt()}x${DisplayUtil.getDisplayHeight(context).toInt()}",
            "display_rotation" to DisplayUtil.getRotation(context).toString(),
            "locale" to Locale.getDefault().toLanguageTag(),
            "app_package" to context.packageName,
            "app_version" to (appVersion ?: ""),
        ).joinToString("\n") { (key, value) -> "$key: $value" }
    }
}
