/*
 * Drives the catch-up screen under Robolectric against a local XtreamServer created for each test.
 * Each test logs in, fills SecureContentCache with that server's live channels, starts
 * CatchupActivity, and reads its category list, channel rows and each row's programme list as
 * text. setUp pins the default time zone so that the local hour is 01, which decides which
 * archived programmes fall on today and which on yesterday. tearDown restores the zone and stops
 * the server. Login and cache must be in place before start(), and the last test starts a fresh
 * screen after each change of state.
 */
package com.cybevio.player.ui

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.Screens.idle
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.XtreamServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CatchupTest {

    companion object {
        /**
         * Runs once before any test of the class, ahead of the per-test server and time-zone
         * setup.
         */
        @JvmStatic @BeforeClass fun stands() = Screens.servers()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server is made for each test instance and tearDown stops it, so no test reuses
     * another's server.
     */
    private val server = XtreamServer()
    private val base = server.baseUrl()
    /**
     * Captured when the instance is built, which happens before setUp changes the default, so
     * tearDown can restore the zone the run began with.
     */
    private val zone = TimeZone.getDefault()

    // The stand-in's guide is relative to the current hour: in a zone where it is now 01:xx, its
    // archived programmes of channel 101 start at 22:00 and 23:00 yesterday and 00:00 today.
    @Before
    fun setUp() {
        // Whole hours since the epoch, modulo 24, give the current UTC hour, from 0 to 23.
        val utcHour = ((System.currentTimeMillis() / 3_600_000) % 24).toInt()
        // Picks the whole-hour offset, from -12 to +11, that makes the local hour 01. At UTC 05 it
        // gives floorMod(8, 24) - 12 = -4. At UTC 15 it gives floorMod(-2, 24) - 12 = 10, and 15 +
        // 10 = 25 reads as 01.
        val offset = Math.floorMod(1 - utcHour + 12, 24) - 12
        // %+03d always writes a sign and two digits, so -4 becomes GMT-04:00 and 10 becomes
        // GMT+10:00. TimeZone accepts these IDs, whereas an ID it does not understand would make
        // getTimeZone return plain GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)))
        // SecureContentCache is process-wide, so each test starts with no cached channels; the
        // last test relies on this for its first message.
        SecureContentCache.clearCache()
    }

    @After
    fun tearDown() {
        // The default zone is JVM-wide, so without this reset the pinned zone would carry into
        // later test classes.
        TimeZone.setDefault(zone)
        server.stop()
    }

    private fun loginAndCacheLive() {
        // The login points at this test's own server, so the later catch-up requests reach it.
        Screens.saveLogin(app, base)
        cacheLive()
    }

    private fun cacheLive() {
        val live = runBlocking { PlaylistParser().parseXtreamLiveChannels(Screens.playlist(base)) }
        // Only the live list is replaced; the cache's current movies and series are passed back
        // unchanged.
        SecureContentCache.cacheContent(live, SecureContentCache.movies, SecureContentCache.series)
    }

    /**
     * Robolectric does not lay views out by itself, so the list is measured and laid out at 1920 x
     * 1080 before its attached children are read. Rows outside that area are not returned.
     */
    private fun RecyclerView.rows(): List<View> { measure(0, 0); layout(0, 0, 1920, 1080); return (0 until childCount).map { getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CatchupActivity.channels() = findViewById<RecyclerView>(R.id.channels_list)
    private fun CatchupActivity.guideShown() = channels().visibility == View.VISIBLE

    /** Each channel row as "name: programme titles" or "name: the no-archive line". */
    private fun CatchupActivity.guide() = channels().rows().map { row ->
        val programs = row.findViewById<RecyclerView>(R.id.programs_recycler)
        // Programme titles are joined with joinToString's default ", " separator, giving lines
        // like "Stub News: Morning Brief, World Report". A row whose programme list is hidden
        // contributes its channel_now text instead.
        row.text(R.id.channel_name) + ": " + if (programs.visibility == View.VISIBLE)
            programs.rows().joinToString { it.text(R.id.program_title) } else row.text(R.id.channel_now)
    }

    /**
     * setup() takes the activity through create, start and resume, so loading begins at once.
     */
    private fun start(): CatchupActivity = Robolectric.buildActivity(CatchupActivity::class.java).setup().get()

    @Test
    fun channelsWithArchiveAreListedByCategoryAndSearched() {
        loginAndCacheLive()
        val activity = start()
        waitUntil { activity.guideShown() }
        val categories = activity.findViewById<RecyclerView>(R.id.categories_list)
        assertEquals(listOf("ALL (2)", "News (1)", "Sports (1)"),
            categories.rows().map { it.text(R.id.category_name) + " " + it.text(R.id.category_count) })
        // Only the part before the first colon is kept, so the programmes of each row do not
        // matter here.
        assertEquals(listOf("Stub News", "Stub Sport"), activity.guide().map { it.substringBefore(":") })

        // Row 2 of ALL, News, Sports is Sports.
        categories.rows()[2].performClick()
        waitUntil { activity.guideShown() }
        assertEquals(listOf("Stub Sport"), activity.guide().map { it.substringBefore(":") })

        // The category search narrows the category list itself, leaving News at row 0, which the
        // next click selects.
        activity.findViewById<EditText>(R.id.search_categories).setText("new")
        assertEquals(listOf("News"), categories.rows().map { it.text(R.id.category_name) })
        categories.rows()[0].performClick()
        waitUntil { activity.guideShown() }
        activity.findViewById<EditText>(R.id.search_input).setText("sport")
        // The channel search applies inside the chosen category, so searching for sport under News
        // leaves no rows.
        assertEquals(0, activity.channels().rows().size)
        // Upper case still finds Stub News, so the match ignores case.
        activity.findViewById<EditText>(R.id.search_input).setText("NEWS")
        waitUntil { activity.guideShown() }
        assertEquals(listOf("Stub News"), activity.guide().map { it.substringBefore(":") })
    }

    @Test
    fun aChosenDayShowsEachChannelsArchivedProgrammesOfThatDay() {
        loginAndCacheLive()
        val activity = start()
        waitUntil { activity.guideShown() }
        // With the local time at 01:xx, today holds only News's programme from 00:00, and Sport
        // has nothing yet.
        assertEquals(listOf("Stub News: Midday News", "Stub Sport: No archive for this day"), activity.guide())

        val dates = activity.findViewById<Spinner>(R.id.date_selector)
        // Seven days to choose from; entry 1 is labelled yesterday, so entry 0 is today and entry
        // 6 is six days back.
        assertEquals(7, dates.adapter.count)
        assertEquals(AppLanguageManager.getString(R.string.l10n_yesterday), dates.adapter.getItem(1))
        // idle() runs the queued main-looper work so the new selection is handled before the wait.
        dates.setSelection(1)
        idle()
        waitUntil { activity.guideShown() }
        assertEquals(listOf("Stub News: Morning Brief, World Report", "Stub Sport: Match Replay"), activity.guide())
        // While programmes are listed, channel_now holds their count rather than a programme.
        assertEquals("2 programs", activity.channels().rows()[0].text(R.id.channel_now))

        dates.setSelection(6)
        idle()
        waitUntil { activity.guideShown() }
        // Six days back has nothing for either channel, so both rows fall back to their
        // channel_now line.
        assertEquals(listOf("Stub News: No archive for this day", "Stub Sport: No archive for this day"), activity.guide())
    }

    @Test
    fun anArchivedProgrammeStartsThePlayerOnItsCatchupUrls() {
        loginAndCacheLive()
        val activity = start()
        waitUntil { activity.guideShown() }
        // Row 0 of the first channel's programme list is today's only archived News programme.
        val program = activity.channels().rows()[0].findViewById<RecyclerView>(R.id.programs_recycler).rows()[0]
        program.performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("is_catchup", false))
        assertEquals("101", intent.getStringExtra("channel_id"))
        assertEquals("Stub News - Midday News", intent.getStringExtra("stream_title"))
        // Now, floored to the whole hour; one hour earlier is local 00:00, the programme's start,
        // because setUp put the local hour at 01.
        val startOfHour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        // SimpleDateFormat uses the default zone set in setUp, so this is the local start, ending
        // in :00-00, as the timeshift URL carries it.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startOfHour - 3_600_000))
        val urls = intent.getStringArrayExtra("catchup_urls")!!.toList()
        assertEquals("$base/timeshift/demo/demo123/60/$start/101.m3u8", urls[0])
        assertEquals(urls[0], intent.getStringExtra("stream_url"))
        // Of the 24 URLs, the first is the programme itself and is also the stream URL the player
        // opens.
        assertEquals(24, urls.size)

        // The same intent is handed to a real PlayerActivity to check that it queues urls[0] as
        // its current item.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertEquals(urls[0], player.findViewById<PlayerView>(R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun withoutCachedChannelsCredentialsOrArchiveTheScreenSaysWhatToDo() {
        // With nothing cached and no login, the first hint asks for live channels to be loaded.
        val empty = start()
        idle()
        assertEquals(AppLanguageManager.getString(R.string.l10n_no_channels_load_live_first),
            empty.findViewById<TextView>(R.id.no_channel_message).text.toString())

        // Channels are now cached but there is still no saved login, so the next screen asks to
        // log in.
        cacheLive()
        val noLogin = start()
        idle()
        assertEquals(AppLanguageManager.getString(R.string.l10n_no_credentials_login_first),
            noLogin.findViewById<TextView>(R.id.no_channel_message).text.toString())

        // A refused archive list reads as a provider without catch-up.
        SecurePreferencesManager(app).saveCredentials(base, "demo", "changed")
        val refused = start()
        waitUntil { refused.findViewById<TextView>(R.id.no_channel_message).text.startsWith("No channels with catchup support found") }
        // A server that can't be reached is said to be so.
        SecurePreferencesManager(app).saveCredentials("http://127.0.0.1:1", "demo", "demo123")
        val down = start()
        waitUntil { down.findViewById<TextView>(R.id.no_channel_message).text.startsWith("Error loading catchup channels") }
    }
}
