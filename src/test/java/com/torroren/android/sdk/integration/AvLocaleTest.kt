package com.torroren.android.sdk.integration

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.torroren.android.sdk.integration.configs.AvLocaleConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/**
 * Checks AvLocale's supported list and how it picks a locale for a context. A chosen supported
 * locale is applied as its language alone, on a new context. An unsupported choice falls back to
 * the phone's language when the app supports it, otherwise to the config's default locale. The
 * phone locale is saved before and restored after each test.
 */
@RunWith(RobolectricTestRunner::class)
class AvLocaleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before any test changes the default.
     */
    private val phoneLocale = Locale.getDefault()

    @After
    fun restorePhoneLocale() {
        // The second test changes the default locale, so it is put back here.
        Locale.setDefault(phoneLocale)
    }

    /**
     * A config whose chosen, default and app-supported locales are fixed by the test.
     */
    private fun config(chosen: Locale?, default: Locale, app: List<Locale>) = object : AvLocaleConfig() {
        override fun locale() = chosen
        override fun defaultLocale() = default
        override fun appSupportedLocales() = app
    }

    /**
     * The first locale of the context's configuration, the one in effect.
     */
    private fun Context.locale() = resources.configuration.locales[0]

    @Test
    fun reconfiguresTheContextWithTheChosenSupportedLocale() {
        assertTrue(AvLocale.isLocaleSupported(Locale.CANADA_FRENCH))
        assertTrue(AvLocale.isLocaleSupported(Locale.TRADITIONAL_CHINESE))
        // Canadian French and Traditional Chinese are supported but Hong Kong Chinese is not, so
        // support goes by more than language.
        assertFalse(AvLocale.isLocaleSupported(Locale("zh", "HK")))
        // Exactly nine locales, each of them passing isLocaleSupported.
        assertEquals(9, AvLocale.supportedLocales().size)
        assertTrue(AvLocale.supportedLocales().all { AvLocale.isLocaleSupported(it) })

        // German from Germany is applied without its country; the given context keeps its own locale.
        val before = context.locale()
        val german = AvLocale.reconfigureContextWithLocale(context, config(Locale.GERMANY, Locale.ENGLISH, listOf(Locale.ENGLISH)))
        // German from Germany comes out as plain German, without a country.
        assertEquals(Locale.GERMAN, german.locale())
        // A new context is returned; the one passed in is left unchanged.
        assertEquals(before, context.locale())
    }

    @Test
    fun fallsBackToThePhoneLocaleOnlyIfTheAppSupportsIt() {
        Locale.setDefault(Locale.ITALY)
        val unsupported = Locale("pt", "BR")

        // pt-BR is unsupported and the phone is Italian, which the app supports, so Italian wins
        // over the French default.
        val phone = AvLocale.reconfigureContextWithLocale(context, config(unsupported, Locale.FRENCH, listOf(Locale.ITALIAN)))
        assertEquals(Locale.ITALIAN, phone.locale())

        // Set again so the second call starts from the same phone locale whatever the first call
        // did to the default.
        Locale.setDefault(Locale.ITALY)
        val fallback = AvLocale.reconfigureContextWithLocale(context, config(unsupported, Locale.FRENCH, listOf(Locale.GERMAN)))
        // The app supports only German, so the Italian phone locale is rejected and the French
        // default is used.
        assertEquals(Locale.FRENCH, fallback.locale())
    }
}
