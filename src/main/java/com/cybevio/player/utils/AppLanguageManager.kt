package com.cybevio.player.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * The app's own language choice: kept in the preferences, applied to the whole app (AppCompat's
 * application locales), to the l10n strings that [getString] returns and to the dates formatted
 * with [getLocale].
 */
object AppLanguageManager {

    /** Language tags the app ships strings for (values/ and values-es/). */
    @JvmField
    val SUPPORTED_TAGS = arrayOf("en", "es")

    /** Each language by its own name, in the order of [SUPPORTED_TAGS]. */
    @JvmField
    val NATIVE_NAMES = arrayOf("English", "Español")

    private lateinit var application: Application

    @Volatile
    private var localized: Context? = null

    @Volatile
    private var locale: Locale = Locale.ENGLISH

    @JvmStatic
    fun initialize(application: Application) {
        this.application = application
        apply(SecurePreferencesManager(application).getLanguage())
    }

    @JvmStatic
    fun setLanguage(tag: String) {
        SecurePreferencesManager(application).saveLanguage(tag)
        apply(tag)
    }

    @JvmStatic
    fun getString(id: Int, vararg args: Any?): String {
        val context = localized ?: application
        return if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
    }

    @JvmStatic
    fun getLocale(): Locale = locale

    @JvmStatic
    fun getLocale(context: Context): Locale = locale

    @JvmStatic
    fun getCheckedIndex(activity: Activity): Int = currentIndex()

    @JvmStatic
    fun getCurrentNativeName(context: Context): String = NATIVE_NAMES[currentIndex()]

    private fun currentIndex(): Int = SUPPORTED_TAGS.indexOf(locale.language).coerceAtLeast(0)

    private fun apply(tag: String) {
        val chosen = if (tag in SUPPORTED_TAGS) tag else SUPPORTED_TAGS[0]
        val chosenLocale = Locale.forLanguageTag(chosen)
        val config = Configuration(application.resources.configuration).apply { setLocale(chosenLocale) }
        locale = chosenLocale
        localized = application.createConfigurationContext(config)
        // Layouts follow too, and open screens are recreated in the new language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(chosen))
    }
}
