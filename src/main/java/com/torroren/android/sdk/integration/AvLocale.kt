package com.torroren.android.sdk.integration

import android.content.Context
import com.torroren.android.sdk.commons.locale.LocaleHelper
import com.torroren.android.sdk.integration.configs.AvLocaleConfig
import java.util.Locale

/**
 * Entrypoint for management of the SDK's locale.
 */
object AvLocale {
    /**
     * Check if the provided locale is supported by the SDK's internationalization.
     *
     * @param locale The locale which should be checked if it is supported by the SDK.
     * @return True if the locale is supported, false otherwise.
     */
    fun isLocaleSupported(locale: Locale): Boolean {
        // Delegates to LocaleHelper; this object adds no checks of its own.
        return LocaleHelper.isLocaleSupported(locale)
    }

    /**
     * Reconfigures a [Context] with the SDK's internationalization.
     *
     * It is recommended to use it in:
     * * the `attachBaseContext` method of activities
     * * the `onAttach` method of a fragment
     * * the `createView` method of a fragment
     *
     * @param context The context which should be reconfigured.
     * @param localeConfig The locale configuration which should be used for the reconfiguration.
     * @return The reconfigured context.
     */
    fun reconfigureContextWithLocale(context: Context, localeConfig: AvLocaleConfig): Context {
        // The result has to be used in place of the given context, for example passed on to
        // super.attachBaseContext.
        return LocaleHelper.reconfigureContextWithLocale(context, localeConfig)
    }

    /**
     * Get a list of locales supported by the SDK.
     * This only provides a basic overview of the SDK's internationalization.
     *
     * @return The supported locales, where every locale fulfills
     * [LocaleHelper.isLocaleSupported].
     */
    fun supportedLocales(): List<Locale> {
        // Only an overview; to test one locale call isLocaleSupported rather than searching this
        // list.
        return LocaleHelper.supportedLocales()
    }
}
