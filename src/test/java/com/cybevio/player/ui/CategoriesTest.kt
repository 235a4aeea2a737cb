/*
 * Exercises the live TV, movie and series browsing screens under Robolectric. Before every test a
 * login is saved and the cache is filled from the server's playlist. Each test builds one activity
 * and drives it by clicking rows, typing into its search fields and choosing sections. It reads
 * row texts through names() and checks which activities start and what FavoritesManager and
 * RecentlyViewedManager record. Both managers are cleared first, because the tests assert exact
 * lists from them.
 */
package com.cybevio.player.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.Screens.count
import com.cybevio.player.Screens.item
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.RecentlyViewedManager
import com.cybevio.player.utils.SecureContentCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stands() {
        Screens.start()
        Screens.saveLogin(app)
        FavoritesManager.clearAllFavorites(app)
        RecentlyViewedManager.clearAllRecent(app)
        val parser = PlaylistParser()
        runBlocking {
            // Movies are cached in reverse of the parsed order, so the grid's unsorted order
            // (Laughs, Chase) differs from the order sort option 1 gives (Chase, Laughs).
            SecureContentCache.cacheContent(parser.parseXtreamLiveChannels(Screens.playlist()),
                parser.parseXtreamMovies(Screens.playlist()).reversed(), parser.parseXtreamSeries(Screens.playlist()))
        }
    }

    /**
     * Reads one TextView from each item of a list, in adapter order, through Screens' count and
     * item helpers.
     */
    private fun names(list: RecyclerView, id: Int) = (0 until list.count()).map { list.item(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun liveTvNarrowsShowsTheGuideAndPlays() {
        val activity = Robolectric.buildActivity(LiveTvCategoriesActivity::class.java).setup().get()
        val categories = activity.findViewById<RecyclerView>(R.id.categories_list)
        val channels = activity.findViewById<RecyclerView>(R.id.channels_list)
        // The three fixed entries come first, then the categories of the cached channels.
        assertEquals(listOf("ALL", "FAVORITES", "RECENTLY_VIEWED", "News", "Sports"), names(categories, R.id.category_name))
        assertEquals(3, channels.count())
        activity.findViewById<EditText>(R.id.search_input).setText("world")
        assertEquals(listOf("Stub World"), names(channels, R.id.channel_name))
        // The channel search is cleared so that the category filter alone decides the next list.
        activity.findViewById<EditText>(R.id.search_input).setText("")
        // With "spo" typed, Sports is the only category left and sits at row 0, which the next
        // click picks.
        activity.findViewById<EditText>(R.id.search_categories).setText("spo")
        categories.item(0).performClick()
        assertEquals(listOf("Stub Sport"), names(channels, R.id.channel_name))

        // The first click on a channel only selects it, filling the info panel and the guide; the
        // second click below plays it.
        channels.item(0).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.channel_info_text).text.startsWith("Stub Sport\nSports"))
        val guide = activity.findViewById<RecyclerView>(R.id.epg_program_list)
        // The guide fills asynchronously, so its rows are waited for.
        waitUntil { guide.count() > 0 }
        assertTrue(names(guide, R.id.epg_row_title).containsAll(listOf("Sports Desk", "Live Match")))
        // Of the guide's rows, Sports Desk is the one carrying the live marker.
        assertEquals(View.VISIBLE, guide.item(names(guide, R.id.epg_row_title).indexOf("Sports Desk")).findViewById<View>(R.id.epg_row_live).visibility)

        // The favourite button acts on the selected channel, Stub Sport, whose id is 201.
        activity.findViewById<View>(R.id.add_favorite_button).performClick()
        assertTrue(FavoritesManager.isFavoriteChannel("201"))
        // Clearing the category search restores the full list, so row 1 is FAVORITES again.
        activity.findViewById<EditText>(R.id.search_categories).setText("")
        categories.item(1).performClick()
        assertEquals(listOf("Stub Sport"), names(channels, R.id.channel_name))
        assertEquals(View.VISIBLE, channels.item(0).findViewById<View>(R.id.favorite_star).visibility)

        channels.item(0).performClick()   // chosen again: played
        val player = shadowOf(activity).nextStartedActivity
        assertEquals("com.cybevio.player.ui.player.PlayerActivity", player.component!!.className)
        // The player gets the cached URL of channel 201, and playing it is what records the
        // channel as recently viewed.
        assertEquals(SecureContentCache.liveChannels.first { it.id == "201" }.url, player.getStringExtra("stream_url"))
        assertEquals(listOf("201"), RecentlyViewedManager.getRecentChannels().map { it.id })
        // Row 2 is RECENTLY_VIEWED, which now lists the channel just played.
        categories.item(2).performClick()
        assertEquals(listOf("Stub Sport"), names(channels, R.id.channel_name))

        activity.findViewById<View>(R.id.epg_button).performClick()
        assertEquals(EpgActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun moviesNarrowSortAndOpenDetails() {
        val activity = Robolectric.buildActivity(MovieCategoriesActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.movies_grid)
        val categories = activity.findViewById<RecyclerView>(R.id.categories_list)
        // The grid fills asynchronously, so both cached movies must be in before the categories
        // are checked.
        waitUntil { grid.count() == 2 }
        assertEquals(listOf("ALL", "Action", "Comedy"), names(categories, R.id.category_name))
        // Row 2 of ALL, Action, Comedy is Comedy.
        categories.item(2).performClick()
        assertEquals(listOf("Stub Laughs"), names(grid, R.id.movie_title))
        categories.item(0).performClick()
        activity.findViewById<EditText>(R.id.search_input).setText("chase")
        assertEquals(listOf("Stub Chase"), names(grid, R.id.movie_title))
        activity.findViewById<EditText>(R.id.search_input).setText("")
        assertEquals(listOf("Stub Laughs", "Stub Chase"), names(grid, R.id.movie_title))
        // Option 1 of the sort spinner reorders the grid; idle() lets the selection be handled
        // first.
        activity.findViewById<Spinner>(R.id.sort_spinner).setSelection(1)
        Screens.idle()
        assertEquals(listOf("Stub Chase", "Stub Laughs"), names(grid, R.id.movie_title))

        // The favourite is stored through the manager, not the screen, so the favourites section
        // must read the stored list.
        FavoritesManager.addFavoriteMovie(app, "302")
        activity.findViewById<View>(R.id.favorites_section).performClick()
        assertEquals(listOf("Stub Laughs"), names(grid, R.id.movie_title))
        activity.findViewById<EditText>(R.id.search_input).setText("laugh")   // searched within the favourites
        assertEquals(listOf("Stub Laughs"), names(grid, R.id.movie_title))

        // Opening the details also records the movie, as the recently viewed section below shows.
        grid.item(0).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("302", details.getStringExtra("movie_id"))
        activity.findViewById<View>(R.id.recently_viewed_section).performClick()
        assertEquals(listOf("Stub Laughs"), names(grid, R.id.movie_title))
    }

    @Test
    fun seriesChoiceOpensDetailsAndIsRecorded() {
        val activity = Robolectric.buildActivity(SeriesCategoriesActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.series_grid)
        waitUntil { grid.count() == 1 }
        grid.item(0).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("401", details.getStringExtra("series_id"))
        // The one click started exactly one activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("Stub Harbour"), RecentlyViewedManager.getRecentSeries().map { it.name })
        activity.findViewById<View>(R.id.recently_viewed_section).performClick()
        assertEquals(1, grid.count())
        activity.findViewById<EditText>(R.id.search_input).setText("harb")   // searched among the recently viewed
        assertEquals(listOf("Stub Harbour"), names(grid, R.id.movie_title))

        // A new list, longer and then shorter, is shown row for row.
        val adapter = grid.adapter as SeriesGridAdapter
        // The single cached series serves as the template for the replacement lists.
        val harbour = SecureContentCache.series.single()
        adapter.updateSeries(listOf(harbour.copy(id = "402", name = "Stub Bay"), harbour.copy(id = "403", name = "Stub Cove")))
        assertEquals(listOf("Stub Bay", "Stub Cove"), names(grid, R.id.movie_title))
        adapter.updateSeries(listOf(harbour))
        assertEquals(listOf("Stub Harbour"), names(grid, R.id.movie_title))
    }

    @Test
    fun seriesPostersShowAgainAfterScrollingBack() {
        // An 8 x 8 PNG on disk serves as every poster, so decoding reads only a local file.
        val png = File.createTempFile("poster", ".png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val harbour = SecureContentCache.series.single()
        // Twenty copies are more than fit in 400 pixels of height, so scrolling detaches and
        // rebinds rows. The live and movie lists are emptied.
        runBlocking { SecureContentCache.cacheContent(emptyList(), emptyList(), (1..20).map { harbour.copy(id = "$it", logo = png.path) }) }
        val grid = Robolectric.buildActivity(SeriesCategoriesActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.series_grid)
        waitUntil { grid.count() == 20 }
        // Exact 1920 x 400 specs keep only the first rows attached.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1920, 400)
        // The grid decodes posters at 150 x 225; the placeholder is smaller.
        fun posters() = (0 until grid.childCount).map { (grid.getChildAt(it).findViewById<ImageView>(R.id.movie_poster).drawable as? BitmapDrawable)?.bitmap?.width }
        // Every attached poster must show the decoded bitmap before any scrolling.
        waitUntil { posters().all { it == 150 } }
        grid.scrollBy(0, 400)   // the first row leaves the screen and comes back
        grid.scrollBy(0, -400)
        // Each row attached after scrolling back must show the decoded poster again; the
        // placeholder gives a different width or none.
        assertEquals(List(grid.childCount) { 150 }, posters())
    }
}
