package com.torroren.android.sdk.commons.locale

import android.content.Context
import android.content.res.Configuration
import com.torroren.android.sdk.integration.configs.AvLocaleConfig
import java.util.Locale

internal object LocaleHelper {

    /**
     * Sets the default localeConfig of the application.
     *
     * Useful when the user ('the language decider') does not want the localeConfig of the phone being used,
     * but another one for the application.
     *
     * @param context           The context that is reconfigured.
     * @param locale            The chosen locale.
     *
     * @return The context with the new locale.
     */
    private fun setLocaleForContext(
        context: Context,
        locale: Locale
    ): Context {
        // Strip the country before applying, so de-DE is applied as plain de.
        val chosenLocale = deleteCountryInfo(locale)
        return updateResources(context, chosenLocale)
    }

    /**
     * Sets the localeConfig of the context to the chosen localeConfig.
     *
     * Works on Android of API version 17 (JELLY_BEAN_MR1) and newer.
     *
     * @param context           The context that is reconfigured.
     * @param locale            The chosen locale.
     *
     * @return The reconfigured context.
     */
    private fun updateResources(context: Context, locale: Locale): Context {
        // This changes the process-wide default, so later Locale.getDefault() calls, including the
        // phone-locale fallback below, see this locale instead.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // The given context keeps its old locale, so callers must switch to the returned context.
        return context.createConfigurationContext(configuration)
    }

    /**
     * Sets the localeConfig of the context to the chosen localeConfig.
     *
     * deprecated see [android.content.ContextWrapper.createConfigurationContext]
     *
     * @param context           The context that is reconfigured.
     * @param locale            The chosen locale.
     *
     * @return The reconfigured context.
     */
    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy(context: Context, locale: Locale): Context {
        Locale.setDefault(locale)

        val resources = context.resources

        val configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)

        return context
    }

    /**
     * Takes a full localeConfig and cuts off the country information.
     *
     * Exception: The languages
     * - Traditional Chinese
     * - Simplified Chinese
     * are full locales. This exception is needed because Chinese is used in very different ways.
     *
     * Example:
     *
     * [locale]: German, language tag de-DE
     * result: German, language tag de
     *
     * @param locale The localeConfig to cut down.
     *
     * @return The cut down localeConfig.
     */
    fun deleteCountryInfo(locale: Locale): Locale {
        // Chinese keeps its country so zh-CN and zh-TW stay distinct. Any other Chinese variant,
        // such as zh-HK, becomes plain zh.
        return if (locale == Locale.SIMPLIFIED_CHINESE || locale == Locale.TRADITIONAL_CHINESE) {
            locale
        } else {
            Locale(locale.language)
        }
    }

    /**
     * Determines if a locale is supported.
     *
     * Exception: Chinese Languages:
     * 'zh' is not supported.
     * 'zh-CN' is supported.
     * 'zh-TW' is supported.
     *
     * @param locale The locale that is to be determined, if it is supported.
     *
     * @return True: The locale is supported.
     *
     *         False: Otherwise.
     */
    fun isLocaleSupported(locale: Locale): Boolean {
        // Comparison happens after stripping. For example, fr-CA becomes fr and is supported, but
        // zh-HK becomes zh, which is not listed.
        return supportedLocales().contains(deleteCountryInfo(locale))
    }

    /**
     * Gets a new context and sets the localeConfig of the context to the [localeConfig] that is defined by the current settings.
     *
     * **Note**: The callee cannot use the old context anymore after calling this function!!! Always use the returned context from here on!
     *
     * @param context The context that is reconfigured.
     * @param localeConfig Future locale settings.
     *
     * @return [context] with the set [Locale], or default [Locale].
     */
    fun reconfigureContextWithLocale(
        context: Context,
        localeConfig: AvLocaleConfig
    ): Context {
        // set chosen locale
        localeConfig.locale()?.let { chosenLocale ->
            if (isLocaleSupported(chosenLocale)) {
                // Returns early, so the app-supported and default fallbacks run only when no
                // locale is chosen or it is unsupported.
                return setLocaleForContext(context = context, locale = chosenLocale)
            }
        }

        // if chosen locale is not set or not supported, use the phone locale if the app supports it
        val alternativeLocale = deleteCountryInfo(Locale.getDefault())
        // The default locale is stripped but never checked against either supported list. It is
        // applied as given.
        val defaultLocale = deleteCountryInfo(localeConfig.defaultLocale())
        // The stripped phone locale must equal an entry exactly, so an app entry with a country,
        // such as de-DE, never matches here.
        return if (localeConfig.appSupportedLocales().contains(alternativeLocale)) {
            updateResources(context = context, locale = alternativeLocale)
        }

        // otherwise fall back to defaultLocale
        else {
            updateResources(context = context, locale = defaultLocale)
        }
    }

    /**
     * Gets a list of the supported languages.
     *
     * If the SDK is expanded to support more languages, it *must* be added to this list.
     *
     * If the language supports regional variants, this list should only contain the default of
     * this locale.
     *
     * @see deleteCountryInfo
     * @see isLocaleSupported
     * @see java.util.Locale
     */
    fun supportedLocales(): List<Locale> = listOf(
        Locale("ar"),  // Arabic
        Locale.GERMAN,  // German
        Locale.ENGLISH,  // English
        Locale("es"),  // Spanish
        Locale.FRENCH,  // French
        Locale.ITALIAN,  // Italian
        Locale.JAPANESE,  // Japanese
        Locale.SIMPLIFIED_CHINESE,  // Mandarin, Simplified Han characters
        Locale.TRADITIONAL_CHINESE // Mandarin, Traditional Han characters
    )
}
