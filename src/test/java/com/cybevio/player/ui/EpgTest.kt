/*
 * Drives EpgActivity under Robolectric against a local XtreamServer. Each test saves credentials
 * and caches live channels through signedIn, opens the screen with open, and reads the guide back
 * as text through rows, cell and syncedGuide. EpgStore state is read and steered directly: last
 * sync time, program count and the READ_EXECUTOR reader. The epg_store preferences are also edited
 * to age the guide. The tests cover the first sync and its progress overlay, the day, favourite
 * and search filters, a day switch that races queued row loads, the programme dialog, failed
 * syncs, the twelve-hour refresh rule and matching channels by name.
 */
package com.cybevio.player.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.data.epg.EpgStore
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.EpgProgram
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.XtreamServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

/** The TV guide through EpgActivity, its guide synced from the Xtream stand-in's xmltv.php. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class EpgTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server is built for each test instance. base is its URL, used both for credentials and
     * for the stream URLs the tests expect.
     */
    private val server = XtreamServer()
    private val base = server.baseUrl()

    /**
     * Runs after every test. Tests that already stopped the server reach this with it stopped.
     */
    @After
    fun stop() = server.stop()

    /** Signed in as the login saves it, the live channels cached as the dashboard caches them. */
    private fun signedIn(edit: (List<Channel>) -> List<Channel> = { it }) {
        // firstOpenSyncsShowsProgressThenTheDaysGrid saves credentials again afterwards, to route
        // the guide download through its gated front.
        SecurePreferencesManager(app).saveCredentials(base, "demo", "demo123")
        // The channels are parsed from the server's own playlist, so their ids and guide ids line
        // up with the guide it serves. edit lets a test rewrite them before caching.
        val live = runBlocking { PlaylistParser().parseXtreamLiveChannels(Screens.playlist(base)) }
        // Only live channels are cached; the other two lists are empty.
        SecureContentCache.cacheContent(edit(live), emptyList(), emptyList())
    }

    /**
     * setup takes the activity through create, start and resume, so its opening work has already
     * been started when this returns.
     */
    private fun open(): EpgActivity =
        Robolectric.buildActivity(EpgActivity::class.java, Intent(app, EpgActivity::class.java)).setup().get()

    private fun EpgActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun EpgActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Each row as "channel: programme titles", once every row's programmes are in. */
    private fun rows(a: EpgActivity): List<String>? {
        val list = a.findViewById<RecyclerView>(R.id.program_list)
        val rows = list.children.toList()
        // Returns null until the RecyclerView has laid out one child per adapter item and no row
        // still shows the "Loading…" placeholder. Returning null keeps waitUntil waiting. Each row
        // then becomes its name plus the first line of every programme cell, joined by ", ", for
        // example "Stub News: News Hour, Business Today".
        if (rows.size != list.adapter!!.itemCount || rows.any { it.findViewById<TextView>(R.id.channel_now).text == "Loading…" }) return null
        return rows.map { row ->
            row.findViewById<TextView>(R.id.channel_name).text.toString() + ": " +
                row.findViewById<FrameLayout>(R.id.program_content).children.joinToString { (it as TextView).text.lines()[0] }
        }
    }

    /**
     * Takes the first laid-out programme cell whose text starts with title, and throws
     * NoSuchElementException when none does.
     */
    private fun cell(a: EpgActivity, title: String): View =
        a.findViewById<RecyclerView>(R.id.program_list).children
            .flatMap { it.findViewById<FrameLayout>(R.id.program_content).children }
            .first { (it as TextView).text.startsWith(title) }

    /**
     * The guide counts as synced only when EpgStore reports no sync in progress, at least one row
     * is in, and the guide_loading overlay is hidden.
     */
    private fun syncedGuide(a: EpgActivity): List<String> = waitUntil(40) { rows(a)?.takeIf { !EpgStore.isSyncing() && it.isNotEmpty() && !a.shown(R.id.guide_loading) } }

    @Test
    fun firstOpenSyncsShowsProgressThenTheDaysGrid() {
        signedIn()
        // A front that holds the guide download until released, so the progress can be seen.
        val gate = CountDownLatch(1)
        // Port 0 takes any free loopback port. The handler blocks on gate, then fetches the same
        // path from the real server and replays its bytes with status 200.
        val front = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        front.createContext("/") { ex ->
            gate.await()
            val body = URL(base + ex.requestURI).readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        front.start()
        SecurePreferencesManager(app).saveCredentials("http://127.0.0.1:${front.address.port}", "demo", "demo123")
        // A last-sync time of 0 marks the guide as never synced before the screen opens.
        assertEquals(0L, EpgStore.getLastSync(app))

        val a = open()
        // While the gate is shut, the overlay must show the download text. waitUntil then hands
        // back the subtitle for comparison.
        assertEquals("This can take a minute the first time.",
            waitUntil(40) { a.text(R.id.guide_loading_sub).takeIf { a.shown(R.id.guide_loading) && a.text(R.id.guide_loading_text) == "Downloading TV guide…" } })
        // Releasing the gate lets the held download finish.
        gate.countDown()
        val grid = syncedGuide(a)
        front.stop(0)
        // Three live channels are cached, so there are three rows, all named "Stub …".
        assertEquals(3, grid.size)
        assertTrue(grid.toString(), grid.all { it.startsWith("Stub ") })
        val news = grid.first { it.startsWith("Stub News: ") }
        assertTrue(news, "News Hour" in news && "Business Today" in news)
        assertTrue(grid.first { it.startsWith("Stub Sport: ") }.contains("Sports Desk"))
        // The same count of ten programmes appears in the toast, in the footer and in EpgStore.
        assertEquals("TV guide updated: 10 programs", ShadowToast.getTextOfLatestToast())
        assertEquals("10 programs · Updated: just now", a.text(R.id.guide_footer))
        assertEquals(10, EpgStore.getProgramCount(app))
    }

    @Test
    fun daysFavouritesAndSearchNarrowTheGrid() {
        signedIn()
        FavoritesManager.clearAllFavorites(app)
        val a = open()
        syncedGuide(a)
        // Today's header is kept to compare against after switching back.
        val today = a.text(R.id.epg_date)

        a.findViewById<View>(R.id.filter_tomorrow).performClick()
        val tomorrow = waitUntil(40) { rows(a) }
        // Tomorrow is now plus 86,400,000 ms (one day), formatted with English day and month
        // names.
        val day = SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 86_400_000))
        assertEquals("$day · 24h", a.text(R.id.epg_date))
        // The stand-in's guide runs from three hours before to three after this hour: nothing of it
        // that ended today is on tomorrow's lanes.
        assertTrue(tomorrow.toString(), tomorrow.none { "News Hour" in it || "Morning Brief" in it })
        a.findViewById<View>(R.id.filter_today).performClick()
        assertTrue(waitUntil(40) { rows(a) }.first { it.startsWith("Stub News") }.contains("News Hour"))
        assertEquals(today, a.text(R.id.epg_date))

        a.findViewById<View>(R.id.filter_favorites).performClick()
        assertEquals("No favorite channels", waitUntil(40) { a.text(R.id.empty_title).takeIf { a.shown(R.id.guide_empty) } })
        // A second click turns the filter off, so a favourite can be added and the filter applied
        // afresh.
        a.findViewById<View>(R.id.filter_favorites).performClick()
        FavoritesManager.addFavoriteChannel(app, "102")
        a.findViewById<View>(R.id.filter_favorites).performClick()
        // Channel 102 is Stub World, so only its row remains, with both of its programmes.
        assertEquals(listOf("Stub World: Around the World, Evening Edition"), waitUntil(40) { rows(a)?.takeIf { it.size == 1 } })
        a.findViewById<View>(R.id.filter_favorites).performClick()
        // The filter is turned off and the favourite removed, so the search below sees every
        // channel.
        FavoritesManager.removeFavoriteChannel(app, "102")

        // Despite the spaces and upper case, this query must narrow the grid to Stub Sport alone.
        a.findViewById<EditText>(R.id.epg_search).setText(" SPORT ")
        assertEquals(listOf("Stub Sport"), waitUntil(40) { rows(a)?.takeIf { it.size == 1 } }.map { it.substringBefore(":") })
        a.findViewById<EditText>(R.id.epg_search).setText("nothing like it")
        assertEquals("No matching channels", waitUntil(40) { a.text(R.id.empty_title).takeIf { a.shown(R.id.guide_empty) } })
        // An unmatched search empties the adapter itself, not only the view.
        assertEquals(0, a.findViewById<RecyclerView>(R.id.program_list).adapter!!.itemCount)
    }

    @Test
    fun aDaySwitchedBeforeTheRowsLoadsRunKeepsEachDaysProgrammes() {
        signedIn()
        // A first open syncs the guide, so the second open reads the stored guide.
        syncedGuide(open())
        // The guide reader is held: first the screen's opening work, then its rows' loads.
        fun hold() = CountDownLatch(1).also { EpgStore.READ_EXECUTOR.execute { it.await() } }
        val opening = hold()
        val a = open()
        // opening is queued before the activity opens and loads after it. The screen's opening
        // work therefore waits on the first latch, and the row loads on the second.
        val loads = hold()
        opening.countDown()
        // Rows appear once the opening work is released, while their loads are still held.
        waitUntil(40) { a.findViewById<RecyclerView>(R.id.program_list).childCount > 0 }
        // Today's loads wait while the list is searched empty and the day switched forth and back.
        val search = a.findViewById<EditText>(R.id.epg_search)
        search.setText("nothing like it")
        a.findViewById<View>(R.id.filter_tomorrow).performClick()
        loads.countDown()
        // Queues one more task and waits for it to run, so the released loads have been handed to
        // the reader before today is chosen again.
        CountDownLatch(1).also { ran -> EpgStore.READ_EXECUTOR.execute { ran.countDown() } }.await()
        a.findViewById<View>(R.id.filter_today).performClick()
        Screens.idle(40)
        search.setText("")
        // Today's lanes must still hold News Hour. Loads started before the search and the day
        // switches must not leave stale or empty lanes behind.
        assertTrue(waitUntil(40) { rows(a) }.first { it.startsWith("Stub News") }.contains("News Hour"))
    }

    @Test
    fun chosenProgrammeShowsDetailsAndWatchStartsThePlayer() {
        signedIn()
        val a = open()
        syncedGuide(a)

        cell(a, "News Hour").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        // News Hour is a 60-minute programme on Stub News with this description.
        assertEquals(listOf("News Hour", "Stub News", "60 min", "The hour's main stories."),
            listOf(R.id.dialog_program_title, R.id.dialog_channel_name, R.id.dialog_program_duration, R.id.dialog_program_description).map(::text))
        // Only the shape of the time range is checked, because its hours follow the current clock.
        assertTrue(text(R.id.dialog_program_time), Regex("\\d\\d:00 – \\d\\d:00").matches(text(R.id.dialog_program_time)))
        // The stand-in's guide has no categories: the label is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_program_category).visibility)

        dialog.findViewById<View>(R.id.btn_watch_channel).performClick()
        assertTrue(!dialog.isShowing)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // The stream URL is built as base/live/user/password/streamId.ts, here for channel 101.
        assertEquals("$base/live/demo/demo123/101.ts", started.getStringExtra("stream_url"))
        assertEquals("Stub News", started.getStringExtra("channel_name"))

        // A programme with a category and no description shows the category and the fallback.
        val now = System.currentTimeMillis()
        // The description is a single space, and the end is 90 × 60,000 ms after the start, so the
        // expected duration is "90 min".
        EpgProgramDetailsDialog.show(a, null, EpgProgram(channelId = "x", channelName = "x", title = "Quiz", description = " ",
            startTime = now, endTime = now + 90 * 60_000, category = "Game show"), null)
        val other = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Game show", "No description available.", "90 min"),
            listOf(R.id.dialog_program_category, R.id.dialog_program_description, R.id.dialog_program_duration)
                .map { other.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun syncFailingWithTheServerDownShowsTheErrorState() {
        signedIn()
        // Stopping the server before the first open makes the initial sync fail.
        server.stop()
        val a = open()
        assertEquals("Couldn't load the TV guide", waitUntil(40) { a.text(R.id.empty_title).takeIf { a.shown(R.id.guide_empty) && !EpgStore.isSyncing() } })
        assertEquals("The TV guide server is unavailable. Try again later.", a.text(R.id.empty_sub))
        // A failed sync leaves the last-sync time at 0.
        assertEquals(0L, EpgStore.getLastSync(app))
    }

    @Test
    fun guideOlderThanTwelveHoursSyncsAgainOnOpen() {
        signedIn()
        syncedGuide(open())
        val prefs = app.getSharedPreferences("epg_store", Context.MODE_PRIVATE)
        // Ages the guide by writing last_sync straight into the epg_store preferences, hours ×
        // 3,600,000 ms before now. commit writes synchronously, so the next open reads the new
        // value.
        fun lastSyncHoursAgo(hours: Int) = prefs.edit().putLong("last_sync", System.currentTimeMillis() - hours * 3_600_000L).commit()

        // Eleven hours old: the kept guide is shown and not synced.
        lastSyncHoursAgo(11)
        val kept = prefs.getLong("last_sync", 0)
        // Toasts are cleared, so a null latest toast at the end shows that no sync ran.
        ShadowToast.reset()
        val fresh = open()
        assertEquals(3, waitUntil(40) { rows(fresh)?.takeIf { it.isNotEmpty() } }.size)
        assertEquals("10 programs · Updated: 11 hours ago", fresh.text(R.id.guide_footer))
        assertEquals(kept, EpgStore.getLastSync(app))
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // Thirteen hours old: synced again on open.
        lastSyncHoursAgo(13)
        val stale = open()
        // Waits for any toast, then checks that it is the success message.
        waitUntil(40) { ShadowToast.getTextOfLatestToast() }
        assertEquals("TV guide updated: 10 programs", ShadowToast.getTextOfLatestToast())
        // The new sync time must be later than the kept one.
        assertTrue(EpgStore.getLastSync(app) > kept)

        // Stale with the server down: the refresh fails, the kept guide stays.
        lastSyncHoursAgo(13)
        server.stop()
        ShadowToast.reset()
        val down = open()
        // Here a failed refresh is reported only as a toast, whereas a failed first sync shows the
        // empty state.
        assertEquals("Couldn't refresh the TV guide", waitUntil(40) { ShadowToast.getTextOfLatestToast() })
        // The stored programmes survive the failed refresh.
        assertEquals(10, EpgStore.getProgramCount(app))
        assertTrue(waitUntil(40) { rows(down)?.takeIf { it.isNotEmpty() } }.first { it.startsWith("Stub News") }.contains("News Hour"))
        stale.finish()
    }

    @Test
    fun channelsWithoutGuideIdAreMatchedByDisplayName() {
        // Channel 102 loses its guide id and changes case, so only its display name can match the
        // guide's Stub World. Channel 900 matches nothing in the guide.
        signedIn { live ->
            live.map { if (it.id == "102") it.copy(epgId = null, name = "stub WORLD") else it } +
                Channel("900", "Unknown Channel", "$base/live/demo/demo123/900.ts", playlistId = 1)
        }
        val grid = syncedGuide(open())
        assertEquals("stub WORLD: Around the World, Evening Edition", grid.first { it.startsWith("stub WORLD") })
        // A channel the guide doesn't know comes last, with the no-guide block.
        assertEquals("Unknown Channel: No guide information", grid.last())
        // "Stub Worlds" is close to a guide name but not equal to it, and resolveKey gives null.
        assertEquals(null, EpgStore.resolveKey(app, Channel("901", "Stub Worlds", "u", playlistId = 1)))
    }
}
