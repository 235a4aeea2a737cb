/*
 * Runs the app's start-up and its stores under Robolectric and checks them through their public
 * calls: credential migration at launch, watch-history order, remote configuration and analytics
 * consent, the database singleton, the encrypted preferences, crash recording, language switching
 * and the encrypted content cache. The tests share state held statically by CybeVioApplication,
 * DatabaseModule, RemoteConfigManager, CrashReporter, AppLanguageManager and SecureContentCache,
 * so what one test leaves behind can reach the next. Screens.servers() runs once before the first
 * test.
 */
package com.cybevio.player

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.cybevio.player.data.database.CybeVioDatabase
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.WatchHistory
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.ui.PlaylistManagementActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.CrashReporter
import com.cybevio.player.utils.RemoteConfigManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        @JvmStatic @BeforeClass fun stands() = Screens.servers()
    }

    /**
     * The cast only succeeds when the application Robolectric set up is a CybeVioApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as CybeVioApplication

    @Test
    fun startRunsTheWholeChain() {
        // Seeds the older plain preferences file with a full set of credentials; commit writes
        // synchronously, so the onCreate below sees them.
        app.getSharedPreferences("fire_iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://old.example").putString("username", "u").putString("password", "p").commit()

        // Robolectric has already run onCreate once, so this call runs start-up again over the
        // seeded file.
        app.onCreate()

        // The credentials must come back from the secure manager, while the plain file must no
        // longer hold the password.
        val prefs = SecurePreferencesManager(app)
        assertEquals(Triple("http://old.example", "u", "p"), prefs.getSavedCredentials())
        assertFalse(app.getSharedPreferences("fire_iptv_prefs", Context.MODE_PRIVATE).contains("password"))

        val dao = CybeVioApplication.database.watchHistoryDao()
        runBlocking {
            dao.upsert(WatchHistory("a", "movie", "Older", lastWatched = 1L))
            dao.upsert(WatchHistory("b", "movie", "Newer", lastWatched = 2L))
            // The higher lastWatched must come first: "b" (2) before "a" (1), although "b" was
            // written second.
            assertEquals(listOf("b", "a"), dao.getRecent().first().map { it.contentId })
        }

        // Waits until the configuration fetched during start-up supplies an analytics key, so the
        // marketing text checked next comes from that fetch.
        Screens.waitUntil { RemoteConfigManager.getAmplitudeApiKey() }
        assertEquals("Welcome to CybeVio", RemoteConfigManager.getMarketingText())

        // Without consent analytics stays off.
        CybeVioApplication.applyAnalyticsConsent(app)
        // Reading amplitude throws while analytics has not been built, so isFailure shows consent
        // was required.
        assertTrue(runCatching { CybeVioApplication.amplitude }.isFailure)

        // A restart with consent, no key fetched yet: analytics starts once the configuration has come.
        System.setProperty("cybevio.maker.url", Screens.serve("/api/player/config", "{}"))
        RemoteConfigManager.loadConfiguration(app)
        // The restart below must begin with the key cleared, so this waits until the reload has
        // emptied it.
        Screens.waitUntil { RemoteConfigManager.getAmplitudeApiKey() == null }
        Screens.servers()
        // Consent is saved before the restart so that start-up sees it.
        prefs.saveAnalyticsEnabled(true)
        app.onCreate()
        Robolectric.buildActivity(PlaylistManagementActivity::class.java).setup()
        // Polls until reading amplitude succeeds, then returns the built instance.
        val amplitude = Screens.waitUntil { runCatching { CybeVioApplication.amplitude }.getOrNull() }
        assertEquals("local-analytics-key", amplitude.configuration.apiKey)
    }

    @Test
    fun storesAreOneEachAndNeverPlain() {
        // Threads that ask for the database together all get the one instance.
        DatabaseModule.closeDatabase()
        // A concurrent queue because both threads add at the same moment.
        val built = java.util.concurrent.ConcurrentLinkedQueue<CybeVioDatabase>()
        val threads = List(2) { Thread { built += DatabaseModule.getDatabase(app) } }
        // Holding DatabaseModule's monitor while the threads start, and waiting until both are
        // BLOCKED, lines them up at that lock so they enter getDatabase together when this block
        // exits. A thread that finished would be TERMINATED, not BLOCKED, so the loop ends only if
        // getDatabase locks on DatabaseModule.
        synchronized(DatabaseModule) {
            threads.forEach { it.start() }
            while (threads.any { it.state != Thread.State.BLOCKED }) Thread.sleep(5)
        }
        threads.forEach { it.join() }
        // Both threads must have received the same instance.
        assertEquals(1, built.distinct().size)

        // An encrypted store that can't be opened stops the manager; nothing goes to a plain file.
        app.getSharedPreferences("secure_fire_iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "00").commit()
        // Opening the store fails on the unreadable keyset entry; that failure must reach the
        // caller.
        assertTrue(runCatching { SecurePreferencesManager(app).saveCredentials("http://s", "u", "secret") }.isFailure)
        // No value in the file may be the plain password.
        assertFalse(app.getSharedPreferences("secure_fire_iptv_prefs", Context.MODE_PRIVATE).all.values.contains("secret"))
    }

    @Test
    fun crashIsRecordedThenHandedOn() {
        var handedOn: Throwable? = null
        // Set before install, so the test can check that install hands crashes on to the handler
        // that was default when it ran.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        CrashReporter.install(app)
        assertEquals(0, CrashReporter.getCrashCount(app))
        assertNull(CrashReporter.getLatestCrashText(app))

        val crash = IllegalStateException("boom")
        // Calls the handler now installed directly, as the runtime would for an uncaught
        // exception, without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertSame(crash, handedOn)
        assertEquals(1, CrashReporter.getCrashCount(app))
        assertTrue(CrashReporter.getLatestCrashText(app)!!.contains("IllegalStateException: boom"))
    }

    @Test
    fun languageChangeChangesStringsAndIsKept() {
        assertEquals("English", AppLanguageManager.getCurrentNativeName(app))
        // Kept to check the switch back to English at the end.
        val english = AppLanguageManager.getString(R.string.l10n_today)

        AppLanguageManager.setLanguage("es")
        assertEquals("Hoy", AppLanguageManager.getString(R.string.l10n_today))
        assertEquals("es", AppLanguageManager.getLocale().language)

        // The next start reads the kept choice and hands it to AppCompat, which keeps the app's
        // locales itself below Android 13.
        val sdk = Build.VERSION.SDK_INT
        // 32 is below 33, the Android 13 level where the platform keeps per-app locales itself;
        // the finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        val appLocales = try {
            // Emptying the list first means the read below shows only what initialize wrote.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
            AppLanguageManager.initialize(app)
            AppCompatDelegate.getApplicationLocales().toLanguageTags()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("es", appLocales)
        assertEquals("Español", AppLanguageManager.getCurrentNativeName(app))

        AppLanguageManager.setLanguage("en")
        // Switching back must give the same English string as at the start.
        assertEquals(english, AppLanguageManager.getString(R.string.l10n_today))
    }

    @Test
    fun contentCacheSurvivesSaveAndLoadEncrypted() {
        val live = listOf(Channel("1", "News One", "http://s/live/1.ts", playlistId = 1L))
        val movie = listOf(Channel("2", "A Movie", "http://s/movie/2.mp4", playlistId = 1L, isLive = false))
        SecureContentCache.cacheContent(live, movie, emptyList())
        SecureContentCache.saveToDisk(app)
        assertTrue(SecureContentCache.getLastUpdatedTime().isNotEmpty())
        // ISO_8859_1 maps every byte to one character, so the encrypted file reads without decode
        // errors and the channel name must not appear in it.
        assertFalse(File(app.filesDir, "content_cache.enc").readText(Charsets.ISO_8859_1).contains("News One"))

        SecureContentCache.clearCache()
        assertTrue(SecureContentCache.liveChannels.isEmpty())
        // After clearCache emptied memory, the lists must come back equal from the file alone.
        SecureContentCache.loadFromDisk(app)
        assertEquals(live, SecureContentCache.liveChannels)
        assertEquals(movie, SecureContentCache.getMovies())

        SecureContentCache.clearCache()
        SecureContentCache.clearDiskCache(app)
        // With the file deleted, loading leaves the lists empty and the timestamp blank.
        SecureContentCache.loadFromDisk(app)
        assertTrue(SecureContentCache.movies.isEmpty())
        assertEquals("", SecureContentCache.getLastUpdatedTime())
    }
}
