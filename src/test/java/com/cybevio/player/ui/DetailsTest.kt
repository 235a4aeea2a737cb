/*
 * Covers the movie details, series details and season episodes screens under Robolectric. Each
 * screen is started with the extras its list screen would send. Tests wait for the asynchronously
 * loaded server info, compare texts against string resources formatted by s(), and check the
 * activity each button starts. Favourites are checked again after FavoritesManager reloads them
 * from storage. Other tests cover the fallbacks without an id, login or server info, Back on the
 * seasons overlay, how the episode adapter rebinds rows, and the season counting rule, which is
 * called on an activity that is never created.
 */
package com.cybevio.player.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.Screens.base
import com.cybevio.player.Screens.idle
import com.cybevio.player.Screens.playlist
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.SecureContentCache
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

/** Movie and series details, the seasons overlay and a season's episodes against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    companion object {
        /**
         * Runs once before the tests of this class.
         */
        @JvmStatic @BeforeClass fun stands() = Screens.servers()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Formats a string resource through AppLanguageManager, as the screens do, so the expected
     * texts follow the app's language.
     */
    private fun s(id: Int, vararg args: Any?) = AppLanguageManager.getString(id, *args)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The resource id the button's current drawable was made from, which tells the filled star
     * from the empty one.
     */
    private fun star(b: ImageButton) = shadowOf(b.drawable).createdFromResId

    /**
     * A full press, key down then key up, dispatched to the activity as a remote's Back key would
     * send it.
     */
    private fun pressBack(a: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    // As MovieCategoriesActivity opens a movie of its grid.
    private fun movieIntent(movie: Channel) = Intent(app, MovieDetailsActivity::class.java)
        .putExtra("movie_id", movie.id).putExtra("movie_name", movie.name).putExtra("movie_url", movie.url)
        .putExtra("movie_logo", movie.logo).putExtra("movie_category", movie.category)

    // As SeriesCategoriesActivity opens a series of its grid.
    private fun seriesIntent(series: Channel) = Intent(app, SeriesDetailsActivity::class.java)
        .putExtra("series_id", series.id).putExtra("series_name", series.name).putExtra("series_url", series.url)
        .putExtra("series_logo", series.logo).putExtra("series_cover", series.logo)

    @Test
    fun movieDetailsFromServerPlayTrailerFavouriteAndRelated() {
        Screens.saveLogin(app)
        val movies = runBlocking { PlaylistParser().parseXtreamMovies(playlist()) }
        val chase = movies.first { it.id == "301" }
        // The copy shares Stub Chase's category under its own id and name, so it is the one
        // related movie.
        val sequel = chase.copy(id = "399", name = "Stub Chase Again")
        SecureContentCache.cacheContent(emptyList(), movies + sequel, emptyList())
        val activity = Robolectric.buildActivity(MovieDetailsActivity::class.java, movieIntent(chase)).setup().get()
        val root = activity.window.decorView

        // The director arrives with the server's movie info, so once it shows, the other fields
        // are filled too.
        waitUntil { text(root, R.id.movie_director) == s(R.string.l10n_director_value, "A. Director") }
        assertEquals("Stub Chase", text(root, R.id.movie_title))
        assertEquals(s(R.string.l10n_release_date_value, "2021-05-14"), text(root, R.id.movie_release_date))
        assertEquals(s(R.string.l10n_duration_value, "01:30:00"), text(root, R.id.movie_duration))
        assertEquals(s(R.string.l10n_genre_value, "Action"), text(root, R.id.movie_genre))
        assertEquals(s(R.string.l10n_cast_value, "A. Actor, B. Actor"), text(root, R.id.movie_cast))
        assertEquals("A chase across the city.", text(root, R.id.movie_description))

        root.findViewById<View>(R.id.watch_now_btn).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The playable URL is the server's movie path for the logged-in user and password.
        assertEquals("$base/movie/demo/demo123/301.mp4", play.getStringExtra("stream_url"))
        assertEquals("Stub Chase", play.getStringExtra("stream_title"))

        val trailer = root.findViewById<View>(R.id.watch_trailer_btn)
        assertEquals(View.VISIBLE, trailer.visibility)
        trailer.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.youtube.com/watch?v=stubTrailer1", view.dataString)

        val fav = root.findViewById<ImageButton>(R.id.favorite_button)
        assertEquals(R.drawable.ic_star_empty, star(fav))
        fav.performClick()
        assertEquals(R.drawable.ic_star_filled, star(fav))
        // Re-initialising reads the favourites back from storage, so the check shows the click was
        // saved, not only held in memory.
        FavoritesManager.initialize(app)   // read back from storage
        assertTrue(FavoritesManager.isFavoriteMovie("301"))
        fav.performClick()
        FavoritesManager.initialize(app)
        assertFalse(FavoritesManager.isFavoriteMovie("301"))
        // The remote's centre key toggles it once, not again on its release.
        fav.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        fav.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(FavoritesManager.isFavoriteMovie("301"))

        // Only the other movie of the same category is related; it opens its own details.
        val related = root.findViewById<RecyclerView>(R.id.related_movies_recycler)
        assertEquals(1, related.adapter!!.itemCount)
        val item = related.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Stub Chase Again", text(item, R.id.related_movie_title))
        item.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("399", next.getStringExtra("movie_id"))
        // Opening a related movie also finishes the current details screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun movieWithoutServerInfoShowsNotAvailable() {
        Screens.saveLogin(app)
        SecureContentCache.clearCache()
        // The server has no info for this id and nothing is cached, so every field falls back.
        val gone = Channel("999", "Stub Gone", "$base/movie/demo/demo123/999.mp4", category = "Action", playlistId = 1, isLive = false)
        val activity = Robolectric.buildActivity(MovieDetailsActivity::class.java, movieIntent(gone)).setup().get()
        val root = activity.window.decorView
        waitUntil { text(root, R.id.movie_description) == s(R.string.l10n_movie_info_unavailable) }
        assertEquals(s(R.string.l10n_director_na), text(root, R.id.movie_director))
        assertEquals(s(R.string.l10n_cast_na), text(root, R.id.movie_cast))
        assertEquals(View.GONE, root.findViewById<View>(R.id.watch_trailer_btn).visibility)
        // Without info there are no related movies and no adapter is set at all.
        assertNull(root.findViewById<RecyclerView>(R.id.related_movies_recycler).adapter)
    }

    @Test
    fun seriesDetailsSeasonsOverlayAndFavourite() {
        Screens.saveLogin(app)
        val series = runBlocking { PlaylistParser().parseXtreamSeries(playlist()) }.single()
        val activity = Robolectric.buildActivity(SeriesDetailsActivity::class.java, seriesIntent(series)).setup().get()
        val root = activity.window.decorView

        // The title carries the episode count, 3 here, once the series info has loaded.
        waitUntil { text(root, R.id.series_title) == s(R.string.l10n_series_title_with_count, "Stub Harbour", 3) }
        waitUntil { text(root, R.id.series_director) == s(R.string.l10n_director_value, "F. Director") }
        assertEquals(s(R.string.l10n_genre_value, "Drama"), text(root, R.id.series_genre))
        assertEquals(s(R.string.l10n_cast_value, "D. Actor, E. Actor"), text(root, R.id.series_cast))
        assertEquals(s(R.string.l10n_release_date_value, "2020-01-10"), text(root, R.id.series_release_date))
        assertEquals(s(R.string.l10n_episode_runtime_min, "45"), text(root, R.id.series_episode_runtime))
        assertEquals("Life in a small harbour town.", text(root, R.id.series_description))

        val fav = root.findViewById<ImageButton>(R.id.favorite_button)
        fav.performClick()
        assertEquals(R.drawable.ic_star_filled, star(fav))
        FavoritesManager.initialize(app)
        assertTrue(FavoritesManager.isFavoriteSeries("401"))

        root.findViewById<View>(R.id.view_seasons_btn).performClick()
        idle()
        pressBack(activity)   // closes the overlay, whose list has the focus, not the screen
        assertNull(root.findViewById<View>(R.id.seasons_list))
        assertFalse(activity.isFinishing)
        root.findViewById<View>(R.id.view_seasons_btn).performClick()
        idle()
        val list = root.findViewById<RecyclerView>(R.id.seasons_list)
        // The rows are read through their view holders after idle(), once the overlay's list has
        // been laid out.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // The season counts, 2 and 1, add up to the 3 episodes in the title.
        assertEquals(listOf("Season 1 2 episodes", "Season 2 1 episodes"),
            rows.map { text(it, R.id.season_title) + " " + text(it, R.id.season_episode_count) })
        rows[1].performClick()
        // Choosing a season removes the overlay before the season screen starts.
        assertNull(root.findViewById<View>(R.id.seasons_list))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SeasonEpisodesActivity::class.java.name, next.component!!.className)
        assertEquals("401", next.getStringExtra("series_id"))
        // getIntExtra falls back to 0 only when the extra is absent, so 2 shows that the chosen
        // row's number was sent.
        assertEquals(2, next.getIntExtra("season_number", 0))
    }

    @Test
    fun seriesWithoutIdOrCredentialsFallsBack() {
        // An intent without a series id: the screen shows a toast and finishes during setup.
        val noId = Robolectric.buildActivity(SeriesDetailsActivity::class.java, Intent(app, SeriesDetailsActivity::class.java)).setup().get()
        assertEquals(s(R.string.l10n_invalid_series_id), ShadowToast.getTextOfLatestToast())
        assertTrue(noId.isFinishing)

        // Not signed in: the series' own placeholders, the genre its intent gave, and the code's
        // demo episodes in three seasons.
        val series = Channel("402", "Stub Unknown", "", playlistId = 0, isLive = false)
        val unknown = Robolectric.buildActivity(SeriesDetailsActivity::class.java, seriesIntent(series).putExtra("series_genre", "Mystery")).setup().get()
        val root = unknown.window.decorView
        waitUntil { text(root, R.id.series_title) == s(R.string.l10n_series_title_with_count, "Stub Unknown", 8) }
        // Waits until every coroutine launched in the activity's lifecycleScope has ended, so
        // later checks see final texts rather than values a running load could still replace.
        waitUntil { unknown.lifecycleScope.coroutineContext.job.children.none() }
        idle()
        assertEquals(s(R.string.l10n_series_info_unavailable), text(root, R.id.series_description))
        assertEquals(s(R.string.l10n_director_na), text(root, R.id.series_director))
        assertEquals(s(R.string.l10n_genre_value, "Mystery"), text(root, R.id.series_genre))
        root.findViewById<View>(R.id.view_seasons_btn).performClick()
        idle()
        // The eight fallback episodes fall into three seasons in the overlay.
        assertEquals(3, root.findViewById<RecyclerView>(R.id.seasons_list).adapter!!.itemCount)

        // Still not signed in, but the series list was loaded: its own info for the series shows.
        val listed = runBlocking { PlaylistParser().parseXtreamSeries(playlist()) }.first { it.id == "401" }
        // The intent comes from the parsed list entry 401 while no login is saved; its description
        // must still appear.
        val cached = Robolectric.buildActivity(SeriesDetailsActivity::class.java, seriesIntent(listed)).setup().get().window.decorView
        waitUntil { text(cached, R.id.series_description) == "Life in a small harbour town." }
    }

    @Test
    fun seasonEpisodesListedAndPlayed() {
        Screens.saveLogin(app)
        // As SeriesDetailsActivity opens a season chosen in its overlay.
        val intent = Intent(app, SeasonEpisodesActivity::class.java).putExtra("series_id", "401")
            .putExtra("series_name", "Stub Harbour").putExtra("series_url", "$base/series/demo/demo123/401").putExtra("season_number", 1)
        val activity = Robolectric.buildActivity(SeasonEpisodesActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.episodes_recycler)
        // The adapter is set only once the episodes have loaded.
        waitUntil { list.adapter != null }
        idle()
        assertEquals(s(R.string.l10n_series_season_title, "Stub Harbour", 1), text(activity.window.decorView, R.id.season_title))
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Durations show as hours, minutes and seconds.
        assertEquals(listOf("Arrival 00:45:00", "The Storm 00:44:00"),
            rows.map { text(it, R.id.episode_title) + " " + text(it, R.id.episode_duration) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_state).visibility)

        rows[1].performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // Row 1 is The Storm, and its URL carries the episode id 5002.
        assertEquals("$base/series/demo/demo123/5002.mp4", play.getStringExtra("stream_url"))
        // The player's channel_name joins the series name and the episode title with " - ".
        assertEquals("Stub Harbour - The Storm", play.getStringExtra("channel_name"))

        // requestFocus must succeed, and with focus on the back button, Back finishes the screen.
        assertTrue(activity.findViewById<View>(R.id.back_button).requestFocus())
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun episodeRowReboundWithoutThumbnailKeepsThePlaceholder() {
        val png = File.createTempFile("thumb", ".png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Episode 1 has a thumbnail file and episode 2 has none, so episode 2 should keep the
        // placeholder.
        val adapter = SeriesEpisodeAdapter(listOf(Channel("1", "S01E01", "", logo = png.path, playlistId = 0), Channel("2", "S01E02", "", playlistId = 0))) {}
        // Two holders of view type 0; the bare FrameLayout only serves as the parent for
        // inflation.
        val (row, other) = List(2) { adapter.createViewHolder(FrameLayout(app), 0) }
        // The adapter decodes a thumbnail at 150 x 225; the placeholder is smaller.
        fun poster(h: RecyclerView.ViewHolder) = (h.itemView.findViewById<ImageView>(R.id.episode_thumbnail).drawable as? BitmapDrawable)?.bitmap?.width == 150
        adapter.bindViewHolder(row, 0)
        adapter.bindViewHolder(other, 0)   // the same load, to know when it has come
        adapter.bindViewHolder(row, 1)     // reused for an episode without a thumbnail while it loads
        waitUntil { poster(other) }
        // idle() delivers any result still queued for row before it is checked.
        idle()
        // A load begun for episode 1 must not land on the row that now shows episode 2.
        assertFalse(poster(row))
    }

    @Test
    fun seasonsAreCountedFromCategoryThenName() {
        // Built but never created, since extractSeasonsFromEpisodes is called directly.
        val activity = Robolectric.buildActivity(SeriesDetailsActivity::class.java, Intent(app, SeriesDetailsActivity::class.java)).get()
        // Each episode's id equals its name. In the first list, S01E01 counts for season 2 through
        // its category, and S01E02 counts for season 1 through its name. x counts for season 2
        // because "Season 02" reads as 2, and y, having neither, is dropped.
        fun ep(name: String, category: String) = Channel(name, name, "", category = category, playlistId = 0)
        // A season in the category wins over the name; the name is read only without one; once any
        // season is found, episodes with neither are left out.
        assertEquals(listOf(Season(1, 1), Season(2, 2)), activity.extractSeasonsFromEpisodes(
            listOf(ep("S01E01", "Season 2"), ep("S01E02", "Episode"), ep("x", "Season 02"), ep("y", "Episode"))))
        // When no episode names a season anywhere, all of them go into season 1, so two episodes
        // give Season(1, 2).
        assertEquals(listOf(Season(1, 2)), activity.extractSeasonsFromEpisodes(listOf(ep("a", "Episode"), ep("b", "Episode"))))
        // An empty list yields no seasons, not a default season 1.
        assertEquals(emptyList<Season>(), activity.extractSeasonsFromEpisodes(emptyList()))
    }
}
