/*
 * Exercises PlaylistParser, EpgParser and XtreamApiClient over HTTP against an XtreamServer on a
 * local address: login with backup URLs, live channels, movies, series and episodes, info lookups
 * and the short EPG, plus the on-disk response cache and the results when the server is down or
 * answers with HTML. Each test gets its own server and playlist, and @After stops that server.
 * Many assertions join several fields into one string, so a single comparison checks id, name,
 * category and URL together.
 */
package com.cybevio.player.data.network

import com.cybevio.player.Screens
import com.cybevio.player.data.model.Playlist
import com.cybevio.player.data.model.PlaylistType
import com.cybevio.player.data.network.xtream.XtreamApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.XtreamServer
import java.io.File
import java.net.ServerSocket

/** PlaylistParser, EpgParser and XtreamApiClient against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class XtreamDataTest {

    /**
     * JUnit 4 builds a new instance for each test, so every test starts its own server on its own
     * port.
     */
    private val server = XtreamServer()
    private val base = server.baseUrl()
    /**
     * The id 7 must reappear as playlistId on every parsed channel.
     */
    private val playlist = Playlist(id = 7, name = "Stub", url = base, type = PlaylistType.XTREAM, username = "demo", password = "demo123")
    private val parser = PlaylistParser()

    @After
    fun stop() = server.stop()

    @Test
    fun loginIsCheckedOnEachServerInTurn() = runBlocking {
        // Each result pairs success with the URL that accepted the login, or null.
        assertEquals(true to base, parser.validateXtreamAuthWithBackup(listOf(base), "demo", "demo123"))
        assertEquals(false to null, parser.validateXtreamAuthWithBackup(listOf(base), "demo", "wrong"))
        // The "lapsed" account is refused like a wrong password.
        assertEquals(false to null, parser.validateXtreamAuthWithBackup(listOf(base), "lapsed", "lapsed123"))
        // The unreachable and empty URLs are passed over in turn until base answers, and base is
        // the URL returned.
        assertEquals(true to base, parser.validateXtreamAuthWithBackup(listOf(deadServer(), "", base), "demo", "demo123"))
        val info = parser.getXtreamUserInfo(playlist)!!
        // optString reads each field as text, whatever its JSON type.
        assertEquals(listOf("Active", "1924991999", "2"), listOf("status", "exp_date", "max_connections").map { info.optString(it) })
    }

    @Test
    fun liveChannelsCarryCategoryGuideIdAndStreamUrl() = runBlocking {
        val channels = parser.parseXtreamLiveChannels(playlist)
        assertEquals(listOf("101 News news.stub", "102 News world.stub", "201 Sports sport.stub"),
            channels.map { "${it.id} ${it.category} ${it.epgId}" })
        // Stream URLs are built as base/live/user/password/id.ts.
        assertEquals("$base/live/demo/demo123/101.ts", channels[0].url)
        assertTrue(channels.all { it.isLive && it.playlistId == 7L })
        // An expired list is fetched again and replaces the kept one.
        val kept = File(RuntimeEnvironment.getApplication().cacheDir, "playlist_responses").listFiles()!!
        // Setting the files 13 hours back puts them past the 12-hour life, so the next call
        // fetches again.
        kept.forEach { it.setLastModified(System.currentTimeMillis() - 13 * 3_600_000L) }
        assertEquals(channels, parser.parseXtreamLiveChannels(playlist))
        // From here on, answers can only come from the files refreshed just above.
        server.stop()
        // Lists are kept on disk for 12 hours, so they load with the server gone. Catch-up reads
        // the archive flags from the same list.
        assertEquals(channels, parser.parseXtreamLiveChannels(playlist))
        // Read with the server stopped, so this JSON also comes from the kept list.
        assertTrue(XtreamApiClient.fetchLiveStreamsJson("$base/", "demo", "demo123").contains("\"tv_archive_duration\":3"))
    }

    @Test
    fun moviesAndSeriesAreListedByCategoryName() = runBlocking {
        // Each movie URL ends in its container's extension (.mp4, .mkv); the series URL has none.
        assertEquals(listOf("Stub Chase|Action|$base/movie/demo/demo123/301.mp4", "Stub Laughs|Comedy|$base/movie/demo/demo123/302.mkv"),
            parser.parseXtreamMovies(playlist).map { "${it.name}|${it.category}|${it.url}" })
        assertEquals(listOf("Stub Harbour|Drama|$base/series/demo/demo123/401"),
            parser.parseXtreamSeries(playlist).map { "${it.name}|${it.category}|${it.url}" })
    }

    @Test
    fun seriesEpisodesComeBySeason() = runBlocking {
        val episodes = parser.parseXtreamSeriesEpisodes(base, "demo", "demo123", "401")
        // Each episode's category is its season name, and episodes come in season order.
        assertEquals(listOf("5001 Arrival Season 1", "5002 The Storm Season 1", "5003 Return Season 2"),
            episodes.map { "${it.id} ${it.name} ${it.category}" })
        assertEquals("$base/series/demo/demo123/5003.mkv", episodes[2].url)
        assertEquals("00:46:00", episodes[2].duration)
    }

    @Test
    fun movieAndSeriesInfoAreRead() = runBlocking {
        val movie = parser.getMovieInfo(base, "demo", "demo123", "301")!!
        assertEquals(listOf("Stub Chase", "A. Director", "2021-05-14", "01:30:00", "mp4"),
            listOf(movie.info?.name, movie.info?.director, movie.info?.releasedate, movie.info?.duration, movie.movie_data?.container_extension))
        val series = parser.getSeriesInfo(base, "demo", "demo123", "401")!!
        assertEquals(listOf("Life in a small harbour town.", "2020-01-10", "45"),
            listOf(series.info?.plot, series.info?.releasedate, series.info?.episode_run_time))
    }

    @Test
    fun shortEpgIsDecoded() = runBlocking {
        // The first program must be the one airing now, at 60 minutes long.
        val programs = EpgParser().fetchEpgForChannel(base, "demo", "demo123", "news.stub", "101")
        assertEquals(listOf("News Hour", "Business Today"), programs.map { it.title })
        assertEquals("The hour's main stories.", programs[0].description)
        assertTrue(programs[0].isCurrentlyAiring)
        assertEquals(60, programs[0].durationMinutes)
    }

    @Test
    fun serverDownOrNotJsonGivesEmptyResults() = runBlocking {
        // An address that answers, but with HTML instead of JSON.
        val html = Screens.serve("/", "<html><body>Service temporarily unavailable</body></html>")
        for (url in listOf(deadServer(), html)) {
            val other = playlist.copy(url = url)
            // For both addresses, every call must come back as a failed login, an empty list or
            // null rather than throwing.
            assertEquals(false to null, parser.validateXtreamAuthWithBackup(listOf(url), "demo", "demo123"))
            assertEquals(emptyList<Any>(), parser.parseXtreamLiveChannels(other) + parser.parseXtreamMovies(other) + parser.parseXtreamSeries(other))
            assertEquals(emptyList<Any>(), parser.parseXtreamSeriesEpisodes(url, "demo", "demo123", "401"))
            assertNull(parser.getMovieInfo(url, "demo", "demo123", "301"))
            assertEquals(emptyList<Any>(), EpgParser().fetchEpgForChannel(url, "demo", "demo123", "news.stub", "101"))
        }
    }

    /**
     * Binds a free port and closes it at once, so the URL points at a port where nothing listens
     * unless something else takes it in the meantime.
     */
    private fun deadServer() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
}
