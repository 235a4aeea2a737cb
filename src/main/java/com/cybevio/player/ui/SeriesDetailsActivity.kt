/*
 * Shows a series detail screen. The series id and first metadata come from the launching intent
 * and are displayed at once. Two IO coroutines then run side by side: one fetches series info,
 * falling back to cached metadata and then to placeholders, and the other loads episodes and
 * groups them into seasons. Each job posts its result to the main thread and overwrites only the
 * fields it has usable values for, so whichever finishes last decides the title's episode count.
 * The seasons button opens a left-side overlay of seasons, and picking one starts
 * SeasonEpisodesActivity; D-pad center or enter clicks the focused button, and Back closes the
 * overlay before the screen.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SeriesDetailsActivity : AppCompatActivity() {

    private lateinit var seriesPoster: ImageView
    private lateinit var backgroundPoster: ImageView
    private lateinit var seriesTitle: TextView
    private lateinit var seriesDirector: TextView
    private lateinit var seriesReleaseDate: TextView
    private lateinit var seriesEpisodeRuntime: TextView
    private lateinit var seriesGenre: TextView
    private lateinit var seriesCast: TextView
    private lateinit var seriesDescription: TextView
    private lateinit var seriesRating: TextView
    private lateinit var viewSeasonsBtn: LinearLayout
    private lateinit var watchTrailerBtn: LinearLayout
    private lateinit var favoriteButton: ImageButton
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var backButton: ImageView

    /**
     * Non-null exactly while the seasons overlay is attached to the content view;
     * showSeasonsOverlay uses it to refuse a second overlay and onBackPressed uses it to decide
     * what Back closes.
     */
    private var seasonsOverlay: View? = null

    /**
     * Set from the intent in loadSeriesData before any other step reads it; it keys the API
     * lookup, the cached metadata, the episode load and the favorite state.
     */
    private var seriesId: String = ""
    private var seriesName: String = ""
    private var seriesUrl: String = ""
    private var seriesPosterUrl: String = ""
    /**
     * Stays null until series info or cached metadata supplies a trailer, and the trailer button's
     * click does nothing while it is null.
     */
    private var youtubeTrailerId: String? = null
    /**
     * Assigned on the IO thread in loadEpisodes and read on the main thread when the title is
     * updated, so its size is 0 until the episode load has finished.
     */
    private var episodes: List<Channel> = emptyList()
    /**
     * Only loadEpisodes fills this, on the main thread; while it is empty the seasons button shows
     * a toast instead of the overlay.
     */
    private var seasons: List<Season> = emptyList()

    /**
     * Returns the list loadEpisodes uses when no credentials are saved. Every entry streams
     * seriesUrl, has playlistId 0 and isLive false, and the names and labels spread eight episodes
     * over seasons 1, 2 and 3 as 3, 3 and 2.
     */
    fun createDemoEpisodes(): List<Channel> {
        return listOf(
            Channel("ep1", "S01E01 - Pilot", seriesUrl, null, "Season 1", playlistId = 0L, isLive = false, duration = "00:42:15"),
            Channel("ep2", "S01E02 - The Beginning", seriesUrl, null, "Season 1", playlistId = 0L, isLive = false, duration = "00:38:42"),
            Channel("ep3", "S01E03 - First Steps", seriesUrl, null, "Season 1", playlistId = 0L, isLive = false, duration = "00:45:18"),
            Channel("ep4", "S02E01 - New Beginnings", seriesUrl, null, "Season 2", playlistId = 0L, isLive = false, duration = "00:41:33"),
            Channel("ep5", "S02E02 - The Journey Continues", seriesUrl, null, "Season 2", playlistId = 0L, isLive = false, duration = "00:44:08"),
            Channel("ep6", "S02E03 - Challenges Ahead", seriesUrl, null, "Season 2", playlistId = 0L, isLive = false, duration = "00:43:22"),
            Channel("ep7", "S03E01 - Third Season Premiere", seriesUrl, null, "Season 3", playlistId = 0L, isLive = false, duration = "00:46:15"),
            Channel("ep8", "S03E02 - Plot Thickens", seriesUrl, null, "Season 3", playlistId = 0L, isLive = false, duration = "00:42:30")
        )
    }

    /**
     * Counts episodes per season and returns one Season per season number found, each holding its
     * number and episode count. The category label is tried first and the episode name only when
     * the label has no match. An empty input gives an empty list.
     */
    fun extractSeasonsFromEpisodes(episodes: List<Channel>): List<Season> {
        // Maps season number to the number of episodes counted for it; a repeated number just
        // increments its count.
        val seasonMap = mutableMapOf<Int, Int>()

        android.util.Log.d("SeriesDetailsActivity", "🔍 Extracting seasons from ${episodes.size} episodes")

        episodes.forEach { episode ->
            android.util.Log.d("SeriesDetailsActivity", "📺 Episode: '${episode.name}' | Category: '${episode.category}'")
            var seasonNum: Int? = null

            // Parse season number from category (e.g., "Season 01", "Season 3")
            val seasonRegex = Regex("Season (\\d+)")
            // The match is case-sensitive and finds the first "Season " followed by digits
            // anywhere in the category. For example, "Drama Season 03" gives 3, while "season 3"
            // does not match.
            val seasonMatch = seasonRegex.find(episode.category)

            if (seasonMatch != null) {
                // A digit run too long for an Int gives null here. That episode is then not
                // counted, and because the category matched, its name is not tried either.
                seasonNum = seasonMatch.groupValues[1].toIntOrNull()
                if (seasonNum != null) {
                    seasonMap[seasonNum] = (seasonMap[seasonNum] ?: 0) + 1
                    android.util.Log.d("SeriesDetailsActivity", "✅ Found season $seasonNum from category")
                }
            } else {
                // Try to extract from episode name (e.g., "S01E01")
                val episodeRegex = Regex("S(\\d+)")
                // Matches the first capital S followed directly by digits anywhere in the name, so
                // "S02E03 - Challenges Ahead" gives 2 and leading zeros are dropped by
                // toIntOrNull.
                val episodeMatch = episodeRegex.find(episode.name)
                if (episodeMatch != null) {
                    seasonNum = episodeMatch.groupValues[1].toIntOrNull()
                    if (seasonNum != null) {
                        seasonMap[seasonNum] = (seasonMap[seasonNum] ?: 0) + 1
                        android.util.Log.d("SeriesDetailsActivity", "✅ Found season $seasonNum from name")
                    }
                } else {
                    // This episode is left out of every count unless no episode at all yields a
                    // season number, in which case the fallback below puts all of them in season
                    // 1.
                    android.util.Log.w("SeriesDetailsActivity", "⚠️ No season info found for episode: ${episode.name}")
                }
            }
        }

        // If no seasons found from categories/names, create a default season
        if (seasonMap.isEmpty() && episodes.isNotEmpty()) {
            // Assume all episodes are in Season 1 if we can't parse season info
            seasonMap[1] = episodes.size
            android.util.Log.d("SeriesDetailsActivity", "🔄 No seasons detected, creating default Season 1 with ${episodes.size} episodes")
        }

        // Map order is insertion order, so the list is sorted here. For the demo episodes this
        // gives Season(1, 3), Season(2, 3) and Season(3, 2).
        val seasonList = seasonMap.map { Season(it.key, it.value) }.sortedBy { it.number }
        android.util.Log.d("SeriesDetailsActivity", "🎬 Final seasons detected: ${seasonList.map { AppLanguageManager.getString(R.string.l10n_season_details, it.number, it.episodeCount) }}")
        return seasonList
    }

    /**
     * Runs off the main thread and falls back in a fixed order: series info from the server, then
     * cached metadata from PlaylistParser, then setDefaultSeriesInfo. Each fallback only adds to
     * what displaySeriesInfo has already shown from the intent.
     */
    private fun fetchSeriesDetailsFromAPI(seriesId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val securePrefs = SecurePreferencesManager(this@SeriesDetailsActivity)
                // The triple holds base URL, username and password in that order; all three must
                // be non-null to contact the server.
                val credentials = securePrefs.getSavedCredentials()
                val baseUrl = credentials.first
                val username = credentials.second
                val password = credentials.third

                if (baseUrl != null && username != null && password != null) {
                    android.util.Log.d("SeriesDetails", "=== Fetching series info from API ===")
                    android.util.Log.d("SeriesDetails", "Series ID: $seriesId")

                    val parser = PlaylistParser()
                    val seriesInfo = parser.getSeriesInfo(baseUrl, username, password, seriesId)

                    // Every view update is posted to the main thread because this block runs on an
                    // IO dispatcher.
                    runOnUiThread {
                        if (seriesInfo != null) {
                            android.util.Log.d("SeriesDetails", "✓ API returned series info object")
                            updateUIWithRealData(seriesInfo)
                        } else {
                            // API returned null - try to use cached metadata from initial series list parse
                            android.util.Log.w("SeriesDetails", "✗ API returned null - trying cached metadata from initial parse")
                            // A null answer from getSeriesInfo is not treated as an error; it
                            // takes the same cached-then-default path as missing credentials.
                            val cachedMetadata = PlaylistParser.getCachedSeriesMetadata(seriesId)

                            if (cachedMetadata != null) {
                                updateUIWithCachedData(cachedMetadata)
                            } else {
                                setDefaultSeriesInfo()
                            }
                        }
                    }
                } else {
                    android.util.Log.e("SeriesDetails", "✗ No credentials - trying cached metadata")
                    runOnUiThread {
                        val cachedMetadata = PlaylistParser.getCachedSeriesMetadata(seriesId)
                        if (cachedMetadata != null) {
                            updateUIWithCachedData(cachedMetadata)
                        } else {
                            setDefaultSeriesInfo()
                        }
                    }
                }
            } catch (e: Exception) {
                // On any exception the cache lookup runs here on the IO thread, and only the view
                // update is posted.
                android.util.Log.e("SeriesDetails", "✗ Error fetching series info:${e.message}", e)

                // Try to use cached metadata as fallback
                val cachedMetadata = PlaylistParser.getCachedSeriesMetadata(seriesId)

                runOnUiThread {
                    if (cachedMetadata != null) {
                        updateUIWithCachedData(cachedMetadata)
                    } else {
                        setDefaultSeriesInfo()
                    }
                }
            }
        }
    }

    /**
     * Overwrites a field only when the cache holds a usable value. Null, empty and the literal
     * "null" count as missing, and the intent value or placeholder from displaySeriesInfo is left
     * in place. Runs on the main thread.
     */
    fun updateUIWithCachedData(cachedMetadata: PlaylistParser.SeriesMetadata) {
        android.util.Log.d("SeriesDetails", "=== Using cached metadata from initial series list parse ===")

        // Update UI with cached metadata (from the initial series list)
        if (!cachedMetadata.director.isNullOrEmpty() && cachedMetadata.director != "null") {
            seriesDirector.text = AppLanguageManager.getString(R.string.l10n_director_value, cachedMetadata.director)
        }
        if (!cachedMetadata.releaseDate.isNullOrEmpty() && cachedMetadata.releaseDate != "null") {
            seriesReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_value, cachedMetadata.releaseDate)
        }
        // A runtime of "0" is treated as missing, so the episode-runtime placeholder stays.
        if (!cachedMetadata.episode_run_time.isNullOrEmpty() && cachedMetadata.episode_run_time != "null" && cachedMetadata.episode_run_time != "0") {
            seriesEpisodeRuntime.text = AppLanguageManager.getString(R.string.l10n_episode_runtime_min, cachedMetadata.episode_run_time)
        }
        if (!cachedMetadata.genre.isNullOrEmpty() && cachedMetadata.genre != "null") {
            seriesGenre.text = AppLanguageManager.getString(R.string.l10n_genre_value, cachedMetadata.genre)
        }
        if (!cachedMetadata.cast.isNullOrEmpty() && cachedMetadata.cast != "null") {
            seriesCast.text = AppLanguageManager.getString(R.string.l10n_cast_value, cachedMetadata.cast)
        }
        // Plot text of 20 characters or fewer is ignored, the same threshold displaySeriesInfo
        // applies to the intent description.
        if (!cachedMetadata.plot.isNullOrEmpty() && cachedMetadata.plot != "null" && cachedMetadata.plot.length > 20) {
            seriesDescription.text = cachedMetadata.plot
        }

        // Store YouTube trailer
        if (!cachedMetadata.youtube_trailer.isNullOrEmpty()) {
            // This path only ever shows the trailer button; with no cached trailer its visibility
            // is left as it was.
            youtubeTrailerId = cachedMetadata.youtube_trailer
            watchTrailerBtn.visibility = View.VISIBLE
        }

        // Use consistent rating
        val consistentRating = (3.0f + 4.0f * (seriesName.hashCode().mod(100) / 100f))
        // The rating does not come from metadata. Kotlin's mod keeps the remainder in 0..99, so a
        // name hash with remainder 25 gives 3.0 + 4.0 × 0.25 = 4.0, shown as "★ 4.0". "%.1f" uses
        // the default locale, so the decimal mark can be a comma.
        seriesRating.text = "★ %.1f".format(consistentRating)

        // Episodes may not be loaded yet because loadEpisodes runs at the same time; when they
        // arrive later, loadEpisodes sets the same title itself.
        if (episodes.size > 0) {
            seriesTitle.text = AppLanguageManager.getString(R.string.l10n_series_title_with_count, seriesName, episodes.size)
        }

        android.util.Log.d("SeriesDetails", "✅ Updated UI with cached metadata")
    }

    /**
     * Called on the main thread by fetchSeriesDetailsFromAPI with the server's answer. Either info
     * or movie_data may be null, so every read is null-safe and each field is replaced only when
     * the answer has a usable value.
     */
    fun updateUIWithRealData(seriesInfo: com.cybevio.player.data.model.MovieInfo) {
        val seriesDetails = seriesInfo.info
        val movieData = seriesInfo.movie_data

        android.util.Log.d("SeriesDetails", "=== API Response ===")
        android.util.Log.d("SeriesDetails", "Series name: ${seriesDetails?.name}")
        android.util.Log.d("SeriesDetails", "Director: ${seriesDetails?.director}")
        android.util.Log.d("SeriesDetails", "Plot: ${seriesDetails?.plot}")
        android.util.Log.d("SeriesDetails", "Description: ${seriesDetails?.description}")
        android.util.Log.d("SeriesDetails", "Rating: ${seriesDetails?.rating}")
        android.util.Log.d("SeriesDetails", "Rating 5based: ${seriesDetails?.rating_5based}")
        android.util.Log.d("SeriesDetails", "Genre: ${seriesDetails?.genre}")
        android.util.Log.d("SeriesDetails", "Cast: ${seriesDetails?.cast}")
        android.util.Log.d("SeriesDetails", "Release date: ${seriesDetails?.releasedate}")
        android.util.Log.d("SeriesDetails", "Episode runtime: ${seriesDetails?.episode_run_time}")
        android.util.Log.d("SeriesDetails", "==================")

        // Check for YouTube trailer and show/hide button
        val youtubeTrailer = seriesDetails?.youtube_trailer
        // Unlike the cached path, this one also hides the trailer button when no trailer is given,
        // and it rejects the literal "null".
        if (!youtubeTrailer.isNullOrEmpty() && youtubeTrailer != "null") {
            android.util.Log.d("SeriesDetails", "✓ YouTube trailer found: $youtubeTrailer")
            youtubeTrailerId = youtubeTrailer
            // runOnUiThread runs the block at once when already on the main thread, which is where
            // this method is called from.
            runOnUiThread {
                watchTrailerBtn.visibility = View.VISIBLE
            }
        } else {
            runOnUiThread {
                watchTrailerBtn.visibility = View.GONE
            }
        }

        // Affects nothing but which log line is written at the end; the screen is updated field by
        // field either way.
        var hasRealData = false

        // Update poster if available from API; an empty field counts as missing
        val posterUrl = seriesDetails?.cover_big?.ifEmpty { null } ?:
                       seriesDetails?.movie_image?.ifEmpty { null } ?:
                       movieData?.cover?.ifEmpty { null } ?:
                       movieData?.movie_image

        // ifEmpty turns an empty field into null so that the chain moves on. For example,
        // cover_big "" with movie_image "a.jpg" gives "a.jpg". The last candidate is not filtered,
        // so an empty value from it is rejected here.
        if (!posterUrl.isNullOrEmpty()) {
            android.util.Log.d("SeriesDetails", "✓ Real poster URL from API: $posterUrl")
            seriesPosterUrl = posterUrl

            // The poster is loaded twice: into the foreground poster with the series placeholder
            // for loading and error, and into the center-cropped background with no placeholder.
            Glide.with(this)
                .load(posterUrl)
                .placeholder(R.drawable.ic_series_placeholder)
                .error(R.drawable.ic_series_placeholder)
                .into(seriesPoster)

            Glide.with(this)
                .load(posterUrl)
                .centerCrop()
                .into(backgroundPoster)

            hasRealData = true
        }

        // Update info fields only with values present in the API response
        if (!seriesDetails?.director.isNullOrBlank() && seriesDetails?.director != "null" && seriesDetails?.director?.trim()?.isNotEmpty() == true) {
            // Unlike the other fields, a director made only of whitespace is rejected as well.
            android.util.Log.d("SeriesDetails", "✓ Real director from API: ${seriesDetails?.director}")
            seriesDirector.text = AppLanguageManager.getString(R.string.l10n_director_value, seriesDetails?.director)
            hasRealData = true
        }
        if (!seriesDetails?.releasedate.isNullOrEmpty() && seriesDetails?.releasedate != "null") {
            android.util.Log.d("SeriesDetails", "✓ Real release date from API: ${seriesDetails?.releasedate}")
            seriesReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_value, seriesDetails?.releasedate)
            hasRealData = true
        }
        // As with the poster, duration is used when episode_run_time is null or empty, not when it
        // is "null". A runtime of "0" is treated as missing.
        val runtimeText = seriesDetails?.episode_run_time?.ifEmpty { null } ?: seriesDetails?.duration
        // For example, episode_run_time "" with duration "45" gives "45", which is passed to the
        // runtime string as its value.
        if (!runtimeText.isNullOrEmpty() &&
            runtimeText != "null" &&
            runtimeText != "0") {
            android.util.Log.d("SeriesDetails", "✓ Real episode runtime from API: $runtimeText")
            seriesEpisodeRuntime.text = AppLanguageManager.getString(R.string.l10n_episode_runtime_min, runtimeText)
            hasRealData = true
        }
        if (!seriesDetails?.genre.isNullOrEmpty() && seriesDetails?.genre != "null") {
            android.util.Log.d("SeriesDetails", "✓ Real genre from API: ${seriesDetails?.genre}")
            seriesGenre.text = AppLanguageManager.getString(R.string.l10n_genre_value, seriesDetails?.genre)
            hasRealData = true
        }
        if (!seriesDetails?.cast.isNullOrEmpty() && seriesDetails?.cast != "null") {
            android.util.Log.d("SeriesDetails", "✓ Real cast from API: ${seriesDetails?.cast}")
            seriesCast.text = AppLanguageManager.getString(R.string.l10n_cast_value, seriesDetails?.cast)
            hasRealData = true
        }
        // description is used when plot is null or empty. Text of 20 characters or fewer is
        // ignored, so short strings never replace what is already shown.
        val plotText = seriesDetails?.plot?.ifEmpty { null } ?: seriesDetails?.description
        if (!plotText.isNullOrEmpty() && plotText != "null" && plotText.length > 20) {
            android.util.Log.d("SeriesDetails", "✓ Real description from API")
            seriesDescription.text = plotText
            hasRealData = true
        }
        // Calculate consistent rating based on series name hash (3.0-7.0 range)
        val baseRating = 3.0f + 4.0f * (seriesName.hashCode().mod(100) / 100f)
        // Uses the same hash formula as the other display paths, so the rating for a given series
        // name never changes between them.
        seriesRating.text = "★ ${"%.1f".format(baseRating)}"
        android.util.Log.d("SeriesDetails", "Using consistent rating: ${"%.1f".format(baseRating)}")

        if (episodes.size > 0) {
            seriesTitle.text = AppLanguageManager.getString(R.string.l10n_series_title_with_count, seriesName, episodes.size)
        }

        // An answer with no usable field leaves the intent values and placeholders from
        // displaySeriesInfo on screen.
        if (hasRealData) {
            android.util.Log.d("SeriesDetails", "✅ Successfully updated UI with real API data")
        } else {
            android.util.Log.w("SeriesDetails", "⚠️ No real metadata found in API response - keeping initial display values")
        }
    }

    /**
     * Does nothing when no overlay is shown. Clearing the field is what lets showSeasonsOverlay
     * open the overlay again, and focus returns to the seasons button so D-pad navigation has a
     * target.
     */
    fun hideSeasonsOverlay() {
        seasonsOverlay?.let {
            val rootLayout = findViewById<FrameLayout>(android.R.id.content)
            rootLayout.removeView(it)
            seasonsOverlay = null

            // Restore focus to the seasons button
            viewSeasonsBtn.requestFocus()
        }
    }

    /**
     * After an empty series_id, loadSeriesData has called finish() and the rest is skipped.
     * initializeViews must stay first because every later step touches the lateinit views.
     * loadSeriesData must come before setupButtons because updateFavoriteButton reads seriesId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details)

        initializeViews()
        loadSeriesData()
        if (isFinishing) return
        setupButtons()
        loadEpisodes()
    }

    /**
     * Every view is looked up in activity_series_details, so setContentView must run first.
     */
    private fun initializeViews() {
        seriesPoster = findViewById(R.id.series_poster)
        backgroundPoster = findViewById(R.id.background_poster)
        seriesTitle = findViewById(R.id.series_title)
        seriesDirector = findViewById(R.id.series_director)
        seriesReleaseDate = findViewById(R.id.series_release_date)
        seriesEpisodeRuntime = findViewById(R.id.series_episode_runtime)
        seriesGenre = findViewById(R.id.series_genre)
        seriesCast = findViewById(R.id.series_cast)
        seriesDescription = findViewById(R.id.series_description)
        seriesRating = findViewById(R.id.series_rating)
        viewSeasonsBtn = findViewById(R.id.view_seasons_btn)
        watchTrailerBtn = findViewById(R.id.watch_trailer_btn)
        favoriteButton = findViewById(R.id.favorite_button)
        loadingIndicator = findViewById(R.id.loading_indicator)
        backButton = findViewById(R.id.back_button)
    }

    /**
     * Fills the screen from intent extras before any network result arrives, then starts the
     * series info fetch. An empty or missing series_id shows a toast and finishes the activity
     * before anything else is set.
     */
    private fun loadSeriesData() {
        // Get data from intent
        seriesId = intent.getStringExtra("series_id") ?: ""
        if (seriesId.isEmpty()) {
            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_invalid_series_id), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        seriesName = intent.getStringExtra("series_name") ?: AppLanguageManager.getString(R.string.l10n_unknown_series)
        seriesUrl = intent.getStringExtra("series_url") ?: ""
        // series_cover takes priority, and series_logo is used only when the cover extra is
        // absent.
        seriesPosterUrl = intent.getStringExtra("series_cover") ?: intent.getStringExtra("series_logo") ?: ""
        // Set initial values from intent
        intent.getStringExtra("series_category")
        android.util.Log.d("SeriesDetails", "=== Loading Series Data ===")
        android.util.Log.d("SeriesDetails", "Series ID: $seriesId")
        android.util.Log.d("SeriesDetails", "Series Name: $seriesName")
        android.util.Log.d("SeriesDetails", "Poster URL: $seriesPosterUrl")
        // The six extras are passed as-is; displaySeriesInfo decides for each whether it is usable
        // or replaced by a placeholder.
        displaySeriesInfo(
            seriesPosterUrl,
            intent.getStringExtra("series_description"),
            intent.getStringExtra("series_director"),
            intent.getStringExtra("series_year"),
            intent.getStringExtra("series_genre"),
            intent.getStringExtra("series_cast")
        )
        // Fetch additional details from API
        fetchSeriesDetailsFromAPI(seriesId)
    }

    /**
     * Sets every text field, so the screen never shows layout defaults. Values that are null,
     * empty or the literal "null" get the matching placeholder, and runtime always starts as a
     * placeholder because the intent carries none. The title is the plain name until an episode
     * count is known.
     */
    fun displaySeriesInfo(poster: String?, description: String?, director: String?, releaseDate: String?, genre: String?, cast: String?) {
        seriesTitle.text = seriesName
        android.util.Log.d("SeriesDetails", "Displaying series info with poster: $poster")

        // Load poster image
        if (!poster.isNullOrEmpty()) {
            android.util.Log.d("SeriesDetails", "Loading poster from URL: $poster")

            // The 10000 ms timeout applies to each of the two loads.
            Glide.with(this)
                .load(poster)
                .placeholder(R.drawable.ic_series_placeholder)
                .error(R.drawable.ic_series_placeholder)
                .timeout(10000) // 10 second timeout
                .into(seriesPoster)

            // The background load uses transparent placeholder and error images, so a failed load
            // leaves the background empty rather than showing the series placeholder.
            Glide.with(this)
                .load(poster)
                .placeholder(android.R.color.transparent)
                .error(android.R.color.transparent)
                .timeout(10000)
                .centerCrop()
                .into(backgroundPoster)
        } else {
            android.util.Log.w("SeriesDetails", "No poster URL available")
            // Set default poster
            seriesPoster.setImageResource(R.drawable.ic_series_placeholder)
            backgroundPoster.setImageResource(android.R.color.transparent)
        }

        // Set description from intent extras
        if (!description.isNullOrEmpty() &&
            description != "null" &&
            description.length > 20) {
            // The description needs more than 20 characters; shorter text gets the "info
            // unavailable" placeholder.
            seriesDescription.text = description
        } else {
            // Show placeholder until the API call updates it
            seriesDescription.text = AppLanguageManager.getString(R.string.l10n_series_info_unavailable)
        }

        // Set director from intent extras
        if (!director.isNullOrEmpty() && director != "null") {
            seriesDirector.text = AppLanguageManager.getString(R.string.l10n_director_value, director)
        } else {
            // Keep default - will be updated by API call
            seriesDirector.text = AppLanguageManager.getString(R.string.l10n_director_na)
        }

        // Set release year from intent extras
        if (!releaseDate.isNullOrEmpty() && releaseDate != "null") {
            seriesReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_value, releaseDate)
        } else {
            // Keep default - will be updated by API call
            seriesReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_na)
        }

        // Series episode runtime - will be updated by API
        seriesEpisodeRuntime.text = AppLanguageManager.getString(R.string.l10n_episode_runtime_na)

        // Set genre
        if (!genre.isNullOrEmpty() && genre != "null") {
            seriesGenre.text = AppLanguageManager.getString(R.string.l10n_genre_value, genre)
        } else {
            seriesGenre.text = AppLanguageManager.getString(R.string.l10n_genre_na)
        }

        // Set cast
        if (!cast.isNullOrEmpty() && cast != "null") {
            seriesCast.text = AppLanguageManager.getString(R.string.l10n_cast_value, cast)
        } else {
            seriesCast.text = AppLanguageManager.getString(R.string.l10n_cast_na)
        }

        // Set default rating derived from the series name
        val consistentRating = (3.0f + 4.0f * (seriesName.hashCode().mod(100) / 100f))
        // Same formula as the later paths. The remainder of the name hash is in 0..99, so the
        // value runs from 3.0 to 6.96 and is shown with one decimal.
        seriesRating.text = "★ %.1f".format(consistentRating)
    }


    /**
     * The final fallback when neither the server nor the cache gives series info. The placeholders
     * are written only when all five metadata extras are null or empty; otherwise what
     * displaySeriesInfo showed stays. An extra holding "null" counts as present here.
     */
    fun setDefaultSeriesInfo() {
        // Show placeholders when no metadata is available, not even from the intent, whose values
        // displaySeriesInfo has shown (with placeholders for the rest)
        if (listOf("series_description", "series_director", "series_year", "series_genre", "series_cast").all { intent.getStringExtra(it).isNullOrEmpty() }) {
            seriesDescription.text = AppLanguageManager.getString(R.string.l10n_series_info_unavailable)
            seriesDirector.text = AppLanguageManager.getString(R.string.l10n_director_na)
            seriesReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_na)
            seriesEpisodeRuntime.text = AppLanguageManager.getString(R.string.l10n_episode_runtime_na)
            seriesGenre.text = AppLanguageManager.getString(R.string.l10n_genre_na)
            seriesCast.text = AppLanguageManager.getString(R.string.l10n_cast_na)
        }
        // Calculate consistent rating based on series name hash (3.0-7.0 range)
        val baseRating = 3.0f + 4.0f * (seriesName.hashCode().mod(100) / 100f)
        val ratingStr = "%.1f".format(baseRating)
        seriesRating.text = "★ $ratingStr"

        // Show episode count in the title if episodes are already loaded
        if (episodes.size > 0) {
            seriesTitle.text = AppLanguageManager.getString(R.string.l10n_series_title_with_count, seriesName, episodes.size)
        }
    }

    /**
     * Must run after loadSeriesData, because updateFavoriteButton and the favorite click read
     * seriesId.
     */
    private fun setupButtons() {
        backButton.setOnClickListener {
            // Go back to home/player
            finish()
        }

        viewSeasonsBtn.setOnClickListener {
            showSeasonsOverlay()
        }

        // Keep button text white on focus change
        viewSeasonsBtn.setOnFocusChangeListener { v, hasFocus ->
            val textView = viewSeasonsBtn.findViewById<TextView>(R.id.view_seasons_text)
            textView.setTextColor(Color.WHITE)
        }

        updateFavoriteButton()

        favoriteButton.setOnClickListener {
            // The icon is refreshed from FavoritesManager after each toggle, not flipped locally.
            FavoritesManager.toggleFavoriteSeries(this, seriesId)
            updateFavoriteButton()
        }

        watchTrailerBtn.setOnClickListener {
            // Does nothing until series info or cached metadata has set a trailer id.
            youtubeTrailerId?.let { videoId ->
                openYouTubeTrailer(videoId)
            }
        }

        // Keep button text white on focus change
        watchTrailerBtn.setOnFocusChangeListener { v, hasFocus ->
            val textView = watchTrailerBtn.findViewById<TextView>(R.id.watch_trailer_text)
            textView.setTextColor(Color.WHITE)
        }

        // Setup Fire TV D-pad navigation
        setupFireTVNavigation()
    }

    /**
     * Gives the back, seasons, trailer and favorite buttons D-pad handling. Enter and center act
     * as clicks, focus is mirrored into the selected state, and the seasons button gets first
     * focus.
     */
    private fun setupFireTVNavigation() {
        // All focusable items
        val focusableItems = listOf<View>(
            backButton,
            viewSeasonsBtn,
            watchTrailerBtn,
            favoriteButton
        )

        // Handle Center/Enter key for all buttons
        focusableItems.forEach { view ->
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                // Only key-down events are handled, and other keys return false so the default
                // focus movement still works.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        android.util.Log.d("SeriesDetailsActivity", "Center/Enter pressed on: ${view.javaClass.simpleName}")
                        // performClick runs whatever click listener setupButtons attached to the
                        // view, and returning true consumes the key.
                        view.performClick()
                        true
                    }
                    else -> false
                }
            }
        }

        // Add focus change listeners with visual feedback
        focusableItems.forEach { view ->
            view.setOnFocusChangeListener { focusedView, hasFocus ->
                val status = if (hasFocus) "gained" else "lost"
                android.util.Log.d("SeriesDetailsActivity", "🎯 Focus $status on: ${focusedView.javaClass.simpleName}")
                // Mirroring focus into the selected state lets state-based drawables on these
                // views show the focused look.
                focusedView.isSelected = hasFocus
                focusedView.invalidate()
            }
        }

        // Set initial focus to the seasons button
        viewSeasonsBtn.post {
            // Posting defers the focus request until the current layout pass has run.
            viewSeasonsBtn.requestFocus()
        }
    }

    /**
     * Attaches the seasons overlay to the activity's content FrameLayout instead of starting a new
     * screen. It returns early when the overlay is already shown, or when seasons is empty, which
     * gives a toast: "loading" while the spinner is visible, otherwise "no episodes".
     */
    private fun showSeasonsOverlay() {
        if (seasonsOverlay != null) return // Already showing

        // Check if seasons are loaded
        if (seasons.isEmpty()) {
            // The isInitialized check keeps the message choice from reading an unset lateinit
            // view.
            Toast.makeText(
                this,
                if (::loadingIndicator.isInitialized && loadingIndicator.visibility == View.VISIBLE) {
                    AppLanguageManager.getString(R.string.l10n_loading_episodes)
                } else {
                    AppLanguageManager.getString(R.string.l10n_no_episodes_series)
                },
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Inflate the seasons overlay layout
        seasonsOverlay = layoutInflater.inflate(R.layout.seasons_overlay, null)

        // Get the root layout and add the overlay
        val rootLayout = findViewById<android.widget.FrameLayout>(android.R.id.content)

        // Position overlay on the left side
        val overlayParams = android.widget.FrameLayout.LayoutParams(
            (320 * resources.displayMetrics.density).toInt(), // 320dp width
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // The width is 320 dp converted to pixels; at a density of 2.0 that is 640 px at full
            // height, anchored to the start edge. These parameters are passed explicitly because
            // inflating with a null parent drops the layout's own root parameters.
            gravity = android.view.Gravity.START
        }

        // Once the view is added, seasonsOverlay and the attached view agree, which
        // hideSeasonsOverlay relies on to remove it.
        rootLayout.addView(seasonsOverlay, overlayParams)

        // Setup close button
        seasonsOverlay?.findViewById<android.widget.ImageView>(R.id.close_overlay_btn)?.setOnClickListener {
            hideSeasonsOverlay()
        }

        // Setup seasons list
        val seasonsList = seasonsOverlay?.findViewById<RecyclerView>(R.id.seasons_list)
        seasonsList?.layoutManager = LinearLayoutManager(this)
        // Choosing a season closes the overlay first, so the field is cleared before the next
        // activity starts.
        seasonsList?.adapter = SeasonsOverlayAdapter(seasons) { season ->
            hideSeasonsOverlay()
            openSeasonEpisodes(season)
        }

        // Set initial focus once the list is laid out
        seasonsList?.post {
            // Posted so that focus moves into the list after it has been laid out, taking over
            // from the overlay's own focus request below.
            seasonsList.requestFocus()
        }

        // Make overlay focusable to handle focus properly
        seasonsOverlay?.isFocusableInTouchMode = true
        // Takes focus at once so D-pad input reaches the overlay rather than the buttons behind
        // it.
        seasonsOverlay?.requestFocus()

        // Close overlay when pressing back
        seasonsOverlay?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_DOWN) {
                hideSeasonsOverlay()
                true
            } else false
        }
    }

    /**
     * Back closes the seasons overlay first. Its own key listener only gets the key while the
     * overlay itself has focus, not while a season row of its list has it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (seasonsOverlay != null) hideSeasonsOverlay() else super.onBackPressed()
    }

    private fun onOverlayFocusChange(closeButton: ImageView, view: View, hasFocus: Boolean) {
        // Change background color when focused
        if (hasFocus) {
            closeButton.setBackgroundColor(Color.parseColor("#2196F3")) // Blue focus color
        } else {
            closeButton.setBackgroundColor(android.R.color.transparent)
        }
    }

    /**
     * Reads the stored state for seriesId each time, so the icon matches FavoritesManager and not
     * a local flag.
     */
    private fun updateFavoriteButton() {
        val isFavorite = FavoritesManager.isFavoriteSeries(seriesId)
        favoriteButton.setImageResource(
            if (isFavorite) R.drawable.ic_star_filled else R.drawable.ic_star_empty
        )
    }

    /**
     * Passes the series id, name, URL and the chosen season number to SeasonEpisodesActivity.
     */
    fun openSeasonEpisodes(season: Season) {
        val intent = Intent(this, SeasonEpisodesActivity::class.java)
        intent.putExtra("series_id", seriesId)
        intent.putExtra("series_name", seriesName)
        intent.putExtra("series_url", seriesUrl)
        intent.putExtra("season_number", season.number)
        startActivity(intent)
    }

    /**
     * A value starting with "http" is opened as given. Anything else is treated as a bare video id
     * and sent as the v parameter of a YouTube watch URL, so "abc123" opens that video.
     */
    private fun openYouTubeTrailer(videoId: String) {
        try {
            // Open the trailer with a VIEW intent; bare IDs become YouTube watch URLs
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(
                if (videoId.startsWith("http")) videoId
                else "https://www.youtube.com/watch?v=$videoId"
            ))
            // With no app able to handle the intent, startActivity throws
            // ActivityNotFoundException; the catch logs it and the user sees nothing.
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("SeriesDetails", "Error opening YouTube trailer: ${e.message}")
        }
    }

    /**
     * Shows the spinner until one of three paths finishes: parsed episodes, demo episodes when
     * credentials are missing, or no episodes after any exception. Every path hides the spinner
     * and sets seasons on the main thread. Until then seasons stays empty and showSeasonsOverlay
     * shows a toast instead.
     */
    private fun loadEpisodes() {
        // Set on the main thread before the coroutine starts. The seasons toast reads this
        // visibility to tell loading apart from having no episodes.
        loadingIndicator.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val securePrefs = SecurePreferencesManager(this@SeriesDetailsActivity)
                val credentials = securePrefs.getSavedCredentials()
                val baseUrl = credentials.first
                val username = credentials.second
                val password = credentials.third

                if (baseUrl != null && username != null && password != null) {
                    val parser = PlaylistParser()
                    // An empty result takes the same path as a full one. Season extraction then
                    // gives no seasons, and the seasons button reports no episodes.
                    val loadedEpisodes = parser.parseXtreamSeriesEpisodes(baseUrl, username, password, seriesId)
                    // Assigned before the post, so the main-thread block reads the loaded list.
                    episodes = loadedEpisodes

                    runOnUiThread {
                        loadingIndicator.visibility = View.GONE
                        // Update series title with episode count if available
                        if (episodes.size > 0) {
                            seriesTitle.text = AppLanguageManager.getString(R.string.l10n_series_title_with_count, seriesName, episodes.size)
                        }
                        // Extract seasons after episodes are loaded
                        val extractedSeasons = extractSeasonsFromEpisodes(episodes)
                        android.util.Log.d("SeriesDetailsActivity", "🎯 Extracted ${extractedSeasons.size} seasons")
                        seasons = extractedSeasons
                    }
                } else {
                    // Use demo episodes
                    episodes = createDemoEpisodes()

                    // The demo path runs only when credentials are missing, never after a failed
                    // load.
                    runOnUiThread {
                        loadingIndicator.visibility = View.GONE
                        // Update series title with episode count
                        if (episodes.size > 0) {
                            seriesTitle.text = AppLanguageManager.getString(R.string.l10n_series_title_with_count, seriesName, episodes.size)
                        }
                        // Extract seasons after episodes are loaded
                        val extractedSeasons = extractSeasonsFromEpisodes(episodes)
                        android.util.Log.d("SeriesDetailsActivity", "🎯 Extracted ${extractedSeasons.size} seasons (demo)")
                        seasons = extractedSeasons

                        android.util.Log.w("SeriesDetailsActivity", "Using demo episodes - check your connection")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("SeriesDetailsActivity", "Error loading episodes: ${e.message}")
                // No episodes on error, as for an empty answer; the demo episodes are not shown
                episodes = emptyList()

                // An empty list gives no seasons here, and with the spinner hidden the seasons
                // toast shows "no episodes".
                runOnUiThread {
                    loadingIndicator.visibility = View.GONE
                    // Update series title with episode count
                    if (episodes.size > 0) {
                        seriesTitle.text = AppLanguageManager.getString(R.string.l10n_series_title_with_count, seriesName, episodes.size)
                    }
                    // No seasons, so the seasons button says there are no episodes
                    val extractedSeasons = extractSeasonsFromEpisodes(episodes)
                    android.util.Log.d("SeriesDetailsActivity", "🎯 Extracted ${extractedSeasons.size} seasons (error fallback)")
                    seasons = extractedSeasons

                    android.util.Log.e("SeriesDetailsActivity", "Failed to load episodes: ${e.message}")
                }
            }
        }
    }
}
