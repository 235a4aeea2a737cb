/*
 * Checks the dashboard under Robolectric. This covers the account line, the Live TV, Movies and
 * Series cards that fill SecureContentCache before opening their screens, an M3U line, the
 * continue-watching card, the exit dialog, and the return to playlist management for an expired
 * line. Each test saves its own login or none, then builds the dashboard with setup() and reads
 * its views. open() clicks a card and returns the class name of the next started activity,
 * consuming it so each call sees only its own start.
 */
package com.cybevio.player.ui

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.data.model.WatchHistory
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stands() = Screens.start()

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    private fun DashboardActivity.open(card: Int): String {
        findViewById<View>(card).performClick()
        // peek leaves the started intent queued while waiting; nextStartedActivity then takes it
        // off, so the next open() waits for a new start.
        waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.component!!.className
    }

    @Test
    fun accountLineAndContentFromTheServer() {
        Screens.saveLogin(app)
        val activity = dashboard()
        // Epoch seconds are multiplied by 1000 for Date's milliseconds, then formatted in the
        // app's own locale, as the account line shows them.
        val expiry = SimpleDateFormat("MM-dd-yy", AppLanguageManager.getLocale()).format(Date(1924991999L * 1000))
        val info = activity.findViewById<TextView>(R.id.playlist_info)
        // The account info comes from the server, so the line is waited for rather than read at
        // once.
        waitUntil { info.text.toString() == AppLanguageManager.getString(R.string.l10n_playlist_info, "demo", expiry) }

        assertEquals(LiveTvCategoriesActivity::class.java.name, activity.open(R.id.live_tv_card))
        // By the time the screen starts, opening the card has filled the live cache in the
        // server's order.
        assertEquals(listOf("Stub News", "Stub World", "Stub Sport"), SecureContentCache.liveChannels.map { it.name })
        assertEquals(MovieCategoriesActivity::class.java.name, activity.open(R.id.movies_card))
        assertEquals(2, SecureContentCache.movies.size)
        assertEquals(SeriesCategoriesActivity::class.java.name, activity.open(R.id.series_card))
        assertEquals(listOf("Stub Harbour"), SecureContentCache.series.map { it.name })
        assertTrue(activity.findViewById<TextView>(R.id.live_tv_last_updated).text.contains(SecureContentCache.getLastUpdatedTime()))

        // Cached: opened again without a load, and kept on disk for the next start.
        SecureContentCache.clearCache()
        // A cleared memory cache refilled from disk holds all three channels again, so the load
        // wrote them there.
        SecureContentCache.loadFromDisk(app)
        assertEquals(3, SecureContentCache.liveChannels.size)
        // There is no waitUntil here, so the start must already have happened when the click
        // returns.
        activity.findViewById<View>(R.id.live_tv_card).performClick()
        assertEquals(LiveTvCategoriesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun m3uLineLoadsLiveChannelsFromItsPlaylist() {
        // One EXTINF entry with group-title Music, whose stream URL lies on the local server.
        val m3u = "#EXTM3U\n#EXTINF:-1 tvg-id=\"m1\" group-title=\"Music\",M3U One\n${Screens.base}/demo/demo123/101\n"
        // The base URL that Screens.serve returns, plus the path, gives the playlist URL; an M3U
        // line has no user or password.
        Screens.saveLogin(app, server = Screens.serve("/list.m3u", m3u) + "/list.m3u", user = "", pass = "", type = "m3u")
        val activity = dashboard()
        // Read straight after setup with no wait, and for this line the expiry part reads
        // unlimited.
        assertEquals(AppLanguageManager.getString(R.string.l10n_playlist_info, "Stub", AppLanguageManager.getString(R.string.l10n_account_unlimited)),
            activity.findViewById<TextView>(R.id.playlist_info).text.toString())
        assertEquals(LiveTvCategoriesActivity::class.java.name, activity.open(R.id.live_tv_card))
        assertEquals(listOf("M3U One" to "Music"), SecureContentCache.liveChannels.map { it.name to it.category })
    }

    @Test
    fun continueWatchingCountAndExitDialog() {
        Screens.saveLogin(app)
        val count = runBlocking {
            val dao = DatabaseModule.getDatabase(app).watchHistoryDao()
            dao.upsert(WatchHistory("301", "movie", "Stub Chase"))
            dao.upsert(WatchHistory("302", "movie", "Stub Laughs"))
            dao.count()   // the database outlives a test
        }
        val activity = dashboard()
        // The card shows the database's count followed by "items".
        waitUntil { activity.findViewById<TextView>(R.id.continue_watching_count).text.toString() == "$count items" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.continue_watching_card).visibility)

        activity.findViewById<View>(R.id.power_icon).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The negative button keeps the app open; the positive one below finishes the dashboard.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // idle() lets the button's click be handled before isFinishing is read.
        Screens.idle()
        assertTrue(!activity.isFinishing)
        activity.findViewById<View>(R.id.power_icon).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredActivatedLineReturnsToTheLauncher() {
        Screens.saveLogin(app, id = "line-7-3")
        // With the saved line expiry already past, the dashboard finishes during setup and opens
        // playlist management instead.
        SecurePreferencesManager(app).saveLineExpiresAt("2020-01-01T00:00:00.000Z")
        val activity = dashboard()
        assertTrue(activity.isFinishing)
        assertEquals(PlaylistManagementActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
