package com.torroren.android.sdk.integration.configs

import com.torroren.android.sdk.commons.locale.LocaleHelper
import java.io.Serializable
import java.util.Locale

/**
 * Configuration object for the language of the AV Scan.
 *
 * The SDK uses [locale] if it supports it; otherwise the phone's language if [appSupportedLocales]
 * contains it; otherwise [defaultLocale].
 */
open class AvLocaleConfig : Serializable {

    /**
     * @return The locale chosen for the SDK, or null to follow the phone.
     */
    open fun locale(): Locale? {
        return null
    }

    /**
     * @return The locale used when neither the chosen nor the phone's locale can be used.
     */
    open fun defaultLocale(): Locale {
        return Locale.ENGLISH
    }

    /**
     * @return The languages the integrating app supports, without country (e.g. "de", not "de-DE").
     */
    open fun appSupportedLocales(): List<Locale> {
        return LocaleHelper.supportedLocales()
    }
}
