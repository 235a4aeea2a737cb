package com.cybevio.player

import android.app.Application
import android.content.Context

import com.amplitude.android.Amplitude
import com.amplitude.android.ConfigurationBuilder
import com.cybevio.player.data.database.CybeVioDatabase
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.CrashReporter
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.PlaylistResponseCache
import com.cybevio.player.utils.RemoteConfigManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager

/**
 * initializeAmplitude runs once RemoteConfigManager has loaded the configuration, because the API
 * key comes from it.
 */
class CybeVioApplication : Application() {

    companion object {
        lateinit var database: CybeVioDatabase
            private set

        /**
         * The Amplitude SDK instance. Initialization is deferred until the user
         * has consented to analytics — see [applyAnalyticsConsent].
         */
        lateinit var amplitude: Amplitude
            /**
             * Stays uninitialized without consent or an API key, and reading it then throws, so
             * callers must check first.
             */
            private set

        /**
         * Initialize Amplitude if the user has consented to analytics and
         * it has not been initialized yet.
         */
        @JvmStatic
        fun applyAnalyticsConsent(context: Context?) {
            // A null context returns without doing anything.
            val appContext = context?.applicationContext ?: return
            if (!SecurePreferencesManager(appContext).isAnalyticsEnabled()) {
                android.util.Log.i("CybeVioApp", "Analytics disabled (no consent)")
                return
            }
            // Repeat calls keep the first instance and never build a second one.
            if (::amplitude.isInitialized) return

            val apiKey = RemoteConfigManager.getAmplitudeApiKey()
            // With no key, analytics stays off, and a later call can still initialize once a key
            // is available.
            if (apiKey.isNullOrEmpty()) {
                android.util.Log.w("CybeVioApp", "Amplitude API key not configured")
                return
            }

            val config = ConfigurationBuilder(apiKey, appContext)
                .build()

            amplitude = Amplitude(config)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Install crash reporting before any other initialization
        CrashReporter.install(this)

        // Apply any stored language preference
        AppLanguageManager.initialize(this)

        // Initialize disk cache for playlist responses
        PlaylistResponseCache.initialize(this)

        // Restore cached content on a background thread
        loadCachedContent()

        // Initialize database
        database = DatabaseModule.getDatabase(this)

        // Migrate credentials from old SharedPreferences to encrypted storage
        migrateToSecureStorage()

        // Load remote configuration, then initialize analytics only if the user has opted in
        RemoteConfigManager.loadConfiguration(this) { initializeAmplitude() }

        // Initialize favorites manager
        FavoritesManager.initialize(this)
    }

    private fun loadCachedContent() {
        val appContext = applicationContext ?: return
        // Runs alongside the rest of onCreate, so the cache may not be loaded when the first
        // screens read it.
        Thread({
            try {
                SecureContentCache.loadFromDisk(appContext)
            } catch (e: Throwable) {
                android.util.Log.e("CybeVioApp", "Failed to restore cached content", e)
            }
        }, "content-cache-load").start()
    }

    private fun initializeAmplitude() {
        // Apply the stored analytics consent
        applyAnalyticsConsent(this)
    }

    /**
     * Migrate credentials from old unencrypted SharedPreferences
     * to EncryptedSharedPreferences
     */
    private fun migrateToSecureStorage() {
        // A failed migration is only logged, so app startup still continues.
        try {
            val securePrefs = SecurePreferencesManager(this)
            securePrefs.migrateFromOldPrefs(this)
        } catch (e: Exception) {
            android.util.Log.e("CybeVioApp", "Failed to migrate credentials", e)
        }
    }
}
