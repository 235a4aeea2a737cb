/*
 * Plays streams in PlayerActivity under Robolectric and checks what it asks the Xtream server for,
 * through the paths recorded in xtream.requests, and how it falls back when a request fails. Each
 * test starts the screen through start() or play(), reaches the player through the PlayerView, and
 * waits on its state or on toasts with waitUntil, advancing the clock with idle for timers.
 * Settings such as the parental PIN, sleep timer, buffer size and subtitles are saved through
 * SecurePreferencesManager before a start. After each test, destroy() tears down every controller
 * that test started.
 */
package com.cybevio.player.ui.player

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.Screens.base
import com.cybevio.player.Screens.idle
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.Screens.xtream
import com.cybevio.player.data.model.WatchHistory
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The player screen started as the other screens start it, playing from the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun stands() {
            Screens.servers()
            xtream.requests.clear()   // only this class's requests, as from a server of its own
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SecurePreferencesManager(app)
    /**
     * Holds every controller a test builds, so destroy() can release screens the test left
     * running.
     */
    private val started = mutableListOf<ActivityController<PlayerActivity>>()

    /**
     * Pauses, stops and destroys, in start order, only the screens not yet destroyed.
     */
    @After
    fun destroy() = started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    private fun start(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).also { started += it }.setup().get()

    /**
     * Goes through PlayerActivity.createIntent, so the extras are the ones that method builds.
     */
    private fun play(url: String, title: String = "Stub") = start(PlayerActivity.createIntent(app, url, title))

    private fun player(activity: PlayerActivity) = activity.findViewById<PlayerView>(R.id.player_view).player!!
    /**
     * A null media item or URI gives the string "null" here, because toString on a null receiver
     * returns it, so waits on a URI keep polling instead of throwing.
     */
    private fun uri(activity: PlayerActivity) = player(activity).currentMediaItem?.localConfiguration?.uri.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun text(id: Int, vararg args: Any) = AppLanguageManager.getString(id, *args)
    /**
     * Null when no alert dialog has been shown, which the assertNull below relies on.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun vodAndLiveAreRequestedFromTheServerAndTheControlsWork() {
        val vod = play("$base/movie/demo/demo123/301.mp4", "Stub Chase")
        // No decoder here: the movie's audio can't be rendered, so it runs to its end at once.
        waitUntil(100) { player(vod).playbackState == Player.STATE_ENDED }
        // Requests are recorded as paths without the host, so membership is checked on the path
        // alone.
        assertTrue("/movie/demo/demo123/301.mp4" in xtream.requests)
        assertEquals("Stub Chase", vod.findViewById<android.widget.TextView>(R.id.channel_name).text.toString())

        val live = play("$base/live/demo/demo123/101.m3u8")
        val p = player(live)
        waitUntil(100) { p.playbackState == Player.STATE_ENDED }
        // The m3u8 request is followed by one for its segment 101.ts, so the playlist was read and
        // followed.
        assertTrue(xtream.requests.containsAll(listOf("/live/demo/demo123/101.m3u8", "/live/demo/demo123/101.ts")))
        // The live stream reports 2000 ms, 2 s, which bounds the seeks below.
        assertEquals(2000L, p.duration)
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.player_controls_overlay).visibility)
        val playPause = live.findViewById<Button>(R.id.play_pause_button)
        p.pause()   // stopped at the end: the button plays again
        playPause.performClick()
        assertTrue(p.playWhenReady)
        assertEquals("❚❚", playPause.text.toString())
        live.findViewById<Button>(R.id.forward_button).performClick()
        assertTrue(p.currentPosition >= 1999)   // +10 s, capped at the end
        live.findViewById<Button>(R.id.rewind_button).performClick()
        // Rewinding 10 s from about 2000 ms would reach -8000 ms; the position is floored at 0.
        assertEquals(0L, p.currentPosition)
        live.findViewById<Button>(R.id.back_button).performClick()
        assertTrue(live.isFinishing)
    }

    @Test
    fun theParentalPinGatesPlayback() {
        prefs.saveParentalPin("4321")
        prefs.saveParentalEnabled(true)
        val url = "$base/live/demo/demo123/102.ts"

        val refused = play(url)
        // With the lock on, no player exists until the PIN is accepted.
        assertNull(refused.findViewById<PlayerView>(R.id.player_view).player)
        (shadowOf(dialog()).view as EditText).setText("1111")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // A wrong PIN closes the screen with a toast, and the stream is never requested.
        assertTrue(refused.isFinishing)
        assertEquals(text(R.string.l10n_parental_pin_required), toast())
        assertFalse("/live/demo/demo123/102.ts" in xtream.requests)

        val allowed = play(url)
        (shadowOf(dialog()).view as EditText).setText("4321")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(100) { "/live/demo/demo123/102.ts" in xtream.requests }
        assertFalse(allowed.isFinishing)
        // The right PIN lets the stream load from the very URL passed in.
        assertEquals(url, uri(allowed))
    }

    @Test
    fun theSleepTimerFinishesTheScreen() {
        // A 1-minute timer: 59 s of clock leave the screen open and the next second closes it,
        // which pins the timeout at 60 s.
        prefs.saveSleepTimer(1)
        val activity = play("$base/live/demo/demo123/101.ts")
        idle(59_000)
        assertFalse(activity.isFinishing)
        idle(1_000)
        assertTrue(activity.isFinishing)
        assertEquals(text(R.string.l10n_sleep_timer_elapsed, 1), toast())
    }

    @Test
    fun progressIsSavedAndResumeIsOfferedOnTheNextStart() {
        val url = "$base/series/demo/demo123/5001.m3u8"
        // Watch history rows are keyed by the URL's hashCode as a string, so the test looks the
        // row up the same way.
        val dao = DatabaseModule.getDatabase(app).watchHistoryDao()
        val first = play(url, "Stub Harbour - S01E01")
        waitUntil(100) { player(first).playbackState == Player.STATE_ENDED }
        // The row is polled only after the screen has been paused and stopped.
        started.last().pause().stop()
        var row: WatchHistory? = null
        waitUntil(100) { row = runBlocking { dao.getByContentId(url.hashCode().toString()) }; row != null }
        val saved = row!!
        assertEquals("Stub Harbour - S01E01", saved.title)
        assertTrue(saved.position > 0)
        assertEquals(2000L, saved.duration)
        assertNull(dialog())   // the saved position is within the last 30 s

        // A position of 1500 ms in an item of 2,700,000 ms (45 min) is far from the end, so the
        // next start must offer to resume; 1500 ms shows as 0:01, with the part below a second cut
        // off.
        runBlocking { dao.upsert(saved.copy(position = 1_500, duration = 2_700_000)) }
        val next = play(url, "Stub Harbour - S01E01")
        waitUntil(100) { dialog()?.isShowing == true }
        assertEquals(text(R.string.l10n_resume_from_question, "0:01"), shadowOf(dialog()).message.toString())
        // The seek shows up as a position discontinuity; the listener records where it landed,
        // which must be 1500 ms.
        var seekedTo = 0L
        player(next).addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                seekedTo = new.positionMs
            }
        })
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1_500L, seekedTo)
    }

    @Test
    fun theBufferSizeSettingIsAppliedAndASubtitleChoiceKept() {
        prefs.saveBufferSize("small")
        prefs.saveSubtitleEnabled(true)
        val activity = play("$base/live/demo/demo123/101.m3u8")
        // Reads the load control by reflection through the player's internal fields.
        val loadControl = field(field(player(activity), "internalPlayer"), "loadControl")
        // The small buffer in microseconds: 2 s minimum, 15 s maximum, 1 s before playback starts
        // and 2 s after a rebuffer.
        assertEquals(listOf(2_000_000L, 15_000_000L, 1_000_000L, 2_000_000L),
            listOf("minBufferUs", "maxBufferUs", "bufferForPlaybackUs", "bufferForPlaybackAfterRebufferUs").map { field(loadControl, it) })

        waitUntil(100) { player(activity).playbackState == Player.STATE_ENDED }
        activity.findViewById<Button>(R.id.settings_button).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settings_menu_overlay).visibility)
        val subtitles = activity.findViewById<LinearLayout>(R.id.subtitle_tracks_container)
        (subtitles.getChildAt(0) as Button).performClick()
        assertFalse(prefs.isSubtitleEnabled())
        // After 500 ms of clock, the chosen entry's label carries the check mark.
        idle(500)
        assertEquals("\u2713 Off", (subtitles.getChildAt(0) as Button).text.toString())

        // The next start applies the choice to the text renderer.
        val next = play("$base/live/demo/demo123/101.m3u8")
        val exo = player(next) as ExoPlayer
        // single fails the test unless exactly one renderer handles text.
        val text = (0 until exo.rendererCount).single { exo.getRendererType(it) == C.TRACK_TYPE_TEXT }
        assertTrue((exo.trackSelector as DefaultTrackSelector).parameters.getRendererDisabled(text))
    }

    private fun field(o: Any, name: String): Any {
        // Walks from the object's class up through its superclasses, since the field may be
        // declared on a parent; the first match by name wins.
        var c: Class<*>? = o.javaClass
        while (c != null) {
            // setAccessible opens private fields, and the !! fails on a field that holds null.
            c.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(o)!! }
            c = c.superclass
        }
        // Reached only when no class in the chain declares the name.
        error("no $name in ${o.javaClass}")
    }

    @Test
    fun a401OnLiveTriesTheAlternateRoute() {
        val activity = play("$base/live/demo/wrong/101.m3u8")
        waitUntil(100) { uri(activity) == "http://127.0.0.1:2095/live/demo/wrong/101.m3u8" }
        assertTrue("/live/demo/wrong/101.m3u8" in xtream.requests)
        // Nothing answers there: after the last alternate the screen says it can't play.
        waitUntil(100) { toast() == text(R.string.l10n_unable_play_content) }
    }

    @Test
    fun aFailingCatchupUrlMovesToTheNext() {
        val urls = arrayOf("$base/timeshift/demo/demo123/60/2026-12-16:08-00/102.ts", "$base/timeshift/demo/demo123/60/2026-12-16:08-00/101.ts")
        val activity = start(Intent(app, PlayerActivity::class.java)
            .putExtra("stream_url", urls[0]).putExtra("stream_title", "Stub News - Midday News")
            .putExtra("is_catchup", true).putExtra("channel_id", "101").putExtra("catchup_urls", urls))
        // The first catchup URL fails and the player moves to the second, which plays to its end.
        waitUntil(100) { uri(activity) == urls[1] && player(activity).playbackState == Player.STATE_ENDED }
        // distinct keeps first-seen order, so 102.ts was asked for before 101.ts, and no other
        // file name under /timeshift/ was.
        assertEquals(listOf("102.ts", "101.ts"), xtream.requests.filter { it.startsWith("/timeshift/") }.map { it.substringAfterLast('/') }.distinct())
    }

    @Test
    fun aFailingTimeshiftFallsBackOnItsOwnServerThenSaysItCantPlay() {
        val activity = play("$base/streaming/timeshift.php?username=demo&password=demo123&stream=999&start=2026-12-16:08-00&duration=60")
        // After the retries the timeshift's alternates are tried, on the port it came from; the
        // player_api.php one becomes the direct stream.
        waitUntil(100) { "/demo/demo123/999" in xtream.requests }
        assertEquals("$base/demo/demo123/999", uri(activity))
        // That one failing too is said, not passed over.
        waitUntil(100) { toast() == text(R.string.l10n_unable_play_content) }
    }

    @Test
    fun a458ShowsTheConnectionLimitAndTriesNothingElse() {
        play("$base/live/busy/busy123/101.ts")
        waitUntil(100) { toast() == text(R.string.l10n_connection_limit_reached) }
        // Fifteen seconds of clock give any retry or alternate timer time to fire, yet only 101.ts
        // may have been asked for under /busy/.
        idle(15_000)
        assertTrue(xtream.requests.none { it.contains("/busy/") && !it.endsWith("/101.ts") })
    }

    @Test
    fun aMissingMovieIsRetriedThriceThenItsOtherFormatsAreTried() {
        val activity = play("$base/movie/demo/demo123/999.mp4")
        waitUntil(200) { toast() == text(R.string.l10n_unable_play_content) }
        val asked = xtream.requests.filter { it.contains("/999.") }
        // At least five .mp4 requests are needed, and the list itself is the failure message.
        assertTrue(asked.toString(), asked.count { it.endsWith("999.mp4") } >= 5)
        // Formats were tried in the order mp4, m3u8, ts, since distinct keeps first-seen order.
        assertEquals(listOf("mp4", "m3u8", "ts"), asked.map { it.substringAfterLast('.') }.distinct())
        // After every format has failed, the player is left on the original .mp4 URL.
        assertEquals("$base/movie/demo/demo123/999.mp4", uri(activity))
    }
}
