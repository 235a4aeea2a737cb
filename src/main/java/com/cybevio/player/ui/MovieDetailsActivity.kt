/*
 * Shows a detail screen for one movie passed in through intent extras, then enriches it with
 * provider metadata and offers playback, a trailer link, a favorite toggle and related titles.
 * onCreate binds the views, builds currentMovie from the extras and fills placeholder text. A
 * background coroutine then asks PlaylistParser for the movie info using saved credentials and
 * overwrites each field that came back with usable text. currentMovie is the shared state that the
 * buttons, the favorite icon and the related list all read, so it must be set before setupButtons
 * and loadRelatedMovies run. Picking a related title replaces this screen with a fresh instance
 * for that title.
 */
package com.cybevio.player.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.MovieInfo
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieDetailsActivity : AppCompatActivity() {
    
    private lateinit var moviePoster: ImageView
    private lateinit var backgroundPoster: ImageView
    private lateinit var movieTitle: TextView
    private lateinit var movieDirector: TextView
    private lateinit var movieReleaseDate: TextView
    private lateinit var movieDuration: TextView
    private lateinit var movieGenre: TextView
    private lateinit var movieCast: TextView
    private lateinit var movieDescription: TextView
    private lateinit var movieRating: TextView
    private lateinit var watchNowBtn: LinearLayout
    private lateinit var watchTrailerBtn: LinearLayout
    private lateinit var favoriteButton: ImageButton
    private lateinit var relatedMoviesRecycler: RecyclerView
    private lateinit var backButton: ImageView
    
    /**
     * Assigned only in loadMovieData; stays null when any required extra is missing, and then
     * every action that reads it does nothing or shows a toast.
     */
    private var currentMovie: Channel? = null
    /**
     * Set only when the provider response carries a trailer value; the trailer click handler
     * ignores taps until then.
     */
    private var youtubeTrailerId: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_details)
        
        // Order matters: the lateinit views must be bound before anything touches them, and
        // loadMovieData must run before setupButtons and loadRelatedMovies because both read
        // currentMovie.
        initializeViews()
        loadMovieData()
        setupButtons()
        loadRelatedMovies()
    }
    
    private fun initializeViews() {
        moviePoster = findViewById(R.id.movie_poster)
        backgroundPoster = findViewById(R.id.background_poster)
        movieTitle = findViewById(R.id.movie_title)
        movieDirector = findViewById(R.id.movie_director)
        movieReleaseDate = findViewById(R.id.movie_release_date)
        movieDuration = findViewById(R.id.movie_duration)
        movieGenre = findViewById(R.id.movie_genre)
        movieCast = findViewById(R.id.movie_cast)
        movieDescription = findViewById(R.id.movie_description)
        movieRating = findViewById(R.id.movie_rating)
        watchNowBtn = findViewById(R.id.watch_now_btn)
        watchTrailerBtn = findViewById(R.id.watch_trailer_btn)
        favoriteButton = findViewById(R.id.favorite_button)
        relatedMoviesRecycler = findViewById(R.id.related_movies_recycler)
        backButton = findViewById(R.id.back_button)
    }
    
    private fun loadMovieData() {
        // The extras are written by this class itself when a related title is picked, and the same
        // keys must be used by any caller that opens this screen.
        val movieId = intent.getStringExtra("movie_id")
        val movieName = intent.getStringExtra("movie_name")
        val movieUrl = intent.getStringExtra("movie_url")
        // Prefers the "movie_poster" extra and falls back to "movie_logo", so callers may use
        // either key.
        val moviePosterUrl = intent.getStringExtra("movie_poster") ?: intent.getStringExtra("movie_logo")
        val movieCategory = intent.getStringExtra("movie_category")
        
        // Id, name and URL are all required; if any is missing the screen keeps its layout
        // defaults, no API request is made, and Watch Now reports that the movie info is
        // unavailable.
        if (movieId != null && movieName != null && movieUrl != null) {
            currentMovie = Channel(
                id = movieId,
                name = movieName,
                url = movieUrl,
                logo = moviePosterUrl ?: "",
                category = movieCategory ?: AppLanguageManager.getString(R.string.l10n_movies),
                groupTitle = null,
                playlistId = 1L,
                epgId = null,
                isLive = false
            )
            
            // Shows placeholder data at once so the screen is usable while the network request
            // below is still running.
            displayMovieInfo()
            // Fetch real movie details from the provider API
            fetchMovieDetailsFromAPI(movieId)
        }
    }
    
    private fun fetchMovieDetailsFromAPI(movieId: String) {
        // Runs on the IO dispatcher so credential reads and the network call stay off the main
        // thread; lifecycleScope cancels the job if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val credentialsManager = SecurePreferencesManager(this@MovieDetailsActivity)
                // Returns three nullable values; all three must be present or the request is
                // skipped and the placeholder text from setMovieMetadata stays on screen.
                val (serverUrl, username, password) = credentialsManager.getSavedCredentials()
                
                if (serverUrl != null && username != null && password != null) {
                    Log.d("MovieDetails", "=== Fetching movie info from API ===")
                    Log.d("MovieDetails", "Movie ID: $movieId")
                    Log.d("MovieDetails", "API URL: $serverUrl/player_api.php?action=get_vod_info&vod_id=$movieId")
                    
                    val parser = PlaylistParser()
                    val movieInfo = parser.getMovieInfo(serverUrl, username, password, movieId)
                    
                    // Views may only be touched on the main thread, so the result is handed back
                    // to Dispatchers.Main before updating them.
                    withContext(Dispatchers.Main) {
                        if (movieInfo != null) {
                            // API returned valid data - update UI with real data
                            Log.d("MovieDetails", "✓ API returned movie info object")
                            updateUIWithRealData(movieInfo)
                        } else {
                            // API returned null - provider doesn't have this data
                            Log.w("MovieDetails", "✗ API returned null - provider does not include movie metadata")
                            // A null result replaces the placeholders with "not available" texts;
                            // the genre line is left as set by setMovieMetadata, still showing the
                            // playlist category.
                            movieDescription.text = AppLanguageManager.getString(R.string.l10n_movie_info_unavailable)
                            movieDirector.text = AppLanguageManager.getString(R.string.l10n_director_na)
                            movieReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_na)
                            movieDuration.text = AppLanguageManager.getString(R.string.l10n_duration_na)
                            movieCast.text = AppLanguageManager.getString(R.string.l10n_cast_na)
                            movieRating.text = AppLanguageManager.getString(R.string.l10n_rating_na)
                        }
                    }
                } else {
                    Log.e("MovieDetails", "✗ No credentials available")
                }
                
            } catch (e: Exception) {
                Log.e("MovieDetails", "✗ Error fetching movie info: ${e.message}", e)
                // Any failure in the credential read, the request or the UI update ends here, and
                // only the description line shows the error message; the other fields keep their
                // placeholders.
                withContext(Dispatchers.Main) {
                    movieDescription.text = AppLanguageManager.getString(R.string.l10n_error_movie_info, e.message)
                }
            }
        }
    }
    
    /**
     * Called on the main thread from fetchMovieDetailsFromAPI. It overwrites each field only when
     * the provider gave real text, treating null, empty and the literal string "null" as missing,
     * so fields without data keep what setMovieMetadata wrote. The description is the exception:
     * it is always overwritten, with a "no description" text when nothing usable came back.
     */
    fun updateUIWithRealData(movieInfo: MovieInfo) {
        val info = movieInfo.info
        val movieData = movieInfo.movie_data
        
        // Debug: Log what API returned
        Log.d("MovieDetails", "=== API Response ===")
        Log.d("MovieDetails", "Movie name: ${info?.name}")
        Log.d("MovieDetails", "Director: ${info?.director}")
        Log.d("MovieDetails", "Plot: ${info?.plot}")
        Log.d("MovieDetails", "Description: ${info?.description}")
        Log.d("MovieDetails", "Rating: ${info?.rating}")
        Log.d("MovieDetails", "Rating 5based: ${info?.rating_5based}")
        Log.d("MovieDetails", "Genre: ${info?.genre}")
        Log.d("MovieDetails", "Cast: ${info?.cast}")
        Log.d("MovieDetails", "Release date: ${info?.releasedate}")
        Log.d("MovieDetails", "Duration: ${info?.duration}")
        Log.d("MovieDetails", "==================")
        
        // Check for YouTube trailer
        val youtubeTrailer = info?.youtube_trailer
        // Providers can send the text "null" instead of a JSON null, so that string is rejected
        // along with null and empty values.
        if (!youtubeTrailer.isNullOrEmpty() && youtubeTrailer != "null") {
            Log.d("MovieDetails", "✓ YouTube trailer found: $youtubeTrailer")
            youtubeTrailerId = youtubeTrailer
            // Show web trailer button on main thread
            runOnUiThread {
                watchTrailerBtn.visibility = android.view.View.VISIBLE
            }
        }
        
        // Only used to log when the response held nothing usable; it does not change what is
        // displayed.
        var hasRealData = false
        
        // Try multiple sources for cover image
        val coverImage = info?.cover_big 
            ?: info?.movie_image 
            ?: movieData?.cover 
            ?: movieData?.movie_image
            
        // The elvis chain skips only null sources, so an empty cover_big stops the chain and no
        // image is loaded even if a later source has one; a non-empty URL replaces both the poster
        // and the blurred background loaded earlier from the playlist logo.
        if (!coverImage.isNullOrEmpty()) {
            Log.d("MovieDetails", "✓ Real poster URL from API: $coverImage")
            Glide.with(this)
                .load(coverImage)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(moviePoster)
            
            Glide.with(this)
                .load(coverImage)
                .centerCrop()
                .into(backgroundPoster)
            hasRealData = true
        }
        
        // Update director
        if (!info?.director.isNullOrEmpty() && info?.director != "null") {
            // Same null, empty and "null" checks as the other fields; the director name is
            // inserted into a localized format string.
            Log.d("MovieDetails", "✓ Real director from API: ${info?.director}")
            movieDirector.text = AppLanguageManager.getString(R.string.l10n_director_value, info?.director)
            hasRealData = true
        }
        
        // Update release date - try multiple sources
        val releaseDate = info?.releasedate 
            ?: movieData?.releaseDate
            ?: movieData?.year
            
        // Takes the first non-null of info.releasedate, movie_data.releaseDate and
        // movie_data.year, so a year-only value can appear when the full date is absent.
        if (!releaseDate.isNullOrEmpty() && releaseDate != "null") {
            Log.d("MovieDetails", "✓ Real release date from API: $releaseDate")
            movieReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_value, releaseDate)
            hasRealData = true
        }
        
        // Update duration - try multiple sources
        val duration = info?.duration 
            ?: info?.episode_run_time
            
        // info.duration wins over episode_run_time whenever it is non-null, even if it is empty,
        // in which case the duration line keeps its placeholder.
        if (!duration.isNullOrEmpty() && duration != "null") {
            Log.d("MovieDetails", "✓ Real duration from API: $duration")
            movieDuration.text = AppLanguageManager.getString(R.string.l10n_duration_value, duration)
            hasRealData = true
        }
        
        // Update genre
        if (!info?.genre.isNullOrEmpty() && info?.genre != "null") {
            Log.d("MovieDetails", "✓ Real genre from API: ${info?.genre}")
            movieGenre.text = AppLanguageManager.getString(R.string.l10n_genre_value, info?.genre)
            hasRealData = true
        }
        
        // Update cast - try multiple sources
        val cast = info?.cast 
            ?: info?.actors
            ?: movieData?.cast
            
        if (!cast.isNullOrEmpty() && cast != "null") {
            Log.d("MovieDetails", "✓ Real cast from API: $cast")
            movieCast.text = AppLanguageManager.getString(R.string.l10n_cast_value, cast)
            hasRealData = true
        }
        
        // Update description - try multiple sources
        val description = info?.plot?.takeIf { it.isNotEmpty() }
            ?: info?.description?.takeIf { it.isNotEmpty() }
            ?: movieData?.plot
            
        // Besides the null and "null" checks, the trimmed text must exceed 20 characters, so a
        // short stub such as "No plot" is replaced by the "no description" text instead of being
        // shown.
        if (!description.isNullOrEmpty() && description != "null" && description.trim().length > 20) {
            Log.d("MovieDetails", "✓ Real description from API: $description")
            movieDescription.text = description
            hasRealData = true
        } else {
            Log.w("MovieDetails", "✗ No real description from API - provider does not include plot/description")
            movieDescription.text = AppLanguageManager.getString(R.string.l10n_no_movie_description)
        }
        
        // Update rating with the same name-based algorithm as setMovieMetadata
        currentMovie?.let { movie ->
            val hash = movie.name.hashCode().mod(100)
            // Ignores the API rating fields and recomputes from the title. Example: if
            // name.hashCode().mod(100) is 25, the rating is 3.0 + 0.25 * 4.0 = 4.0, shown as "★
            // 4.0". Int.mod keeps the remainder non-negative even for negative hash codes.
            val generatedRating = 3.0f + (hash / 100.0f) * 4.0f
            movieRating.text = "★ ${String.format("%.1f", generatedRating)}"
            Log.d("MovieDetails", "Using consistent rating algorithm: ${String.format("%.1f", generatedRating)}")
        }
        
        // Log when nothing usable came back
        if (!hasRealData) {
            Log.w("MovieDetails", "✗ No real data received from API - server does not provide movie details")
        }
    }
    
    
    /**
     * Fills the screen from the playlist data alone; later values from the API overwrite these
     * fields one by one.
     */
    private fun displayMovieInfo() {
        currentMovie?.let { movie ->
            movieTitle.text = movie.name
            
            Log.d("MovieDetails", "Loading poster: ${movie.logo}")
            
            // Load movie poster with fallback
            if (!movie.logo.isNullOrEmpty()) {
                // Poster and background use the same logo URL; each falls back to its own error
                // drawable if loading fails or takes longer than 10000 ms.
                Glide.with(this)
                    .load(movie.logo)
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .timeout(10000)
                    .into(moviePoster)
                
                // Load background poster
                Glide.with(this)
                    .load(movie.logo)
                    .placeholder(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .timeout(10000)
                    .centerCrop()
                    .into(backgroundPoster)
            } else {
                Log.w("MovieDetails", "No poster URL available")
                // With no logo URL the poster gets the placeholder drawable and the background is
                // cleared, so a stale image cannot remain.
                moviePoster.setImageResource(R.drawable.ic_movie_placeholder)
                backgroundPoster.setImageResource(android.R.color.transparent)
            }
            
            // Set metadata
            setMovieMetadata(movie)
        }
    }
    
    /**
     * Writes "not available" texts for every field except the genre, which uses the playlist
     * category, and the rating, which is derived from the title.
     */
    private fun setMovieMetadata(movie: Channel) {
        // Set generic/placeholder info for M3U movies (which usually lack metadata)
        movieDirector.text = AppLanguageManager.getString(R.string.l10n_director_na)
        movieReleaseDate.text = AppLanguageManager.getString(R.string.l10n_release_date_na)
        movieDuration.text = AppLanguageManager.getString(R.string.l10n_duration_na)
        // Category is set to a localized "Movies" string in loadMovieData when the extra is
        // missing, so the inner fallback only matters for a Channel built elsewhere.
        movieGenre.text = AppLanguageManager.getString(R.string.l10n_genre_value, movie.category ?: AppLanguageManager.getString(R.string.l10n_movies))
        movieCast.text = AppLanguageManager.getString(R.string.l10n_cast_na)
        movieDescription.text = AppLanguageManager.getString(R.string.l10n_movie_info_limited)
        
        // Use same consistent rating algorithm
        // This must stay identical to the formula in updateUIWithRealData, or the shown rating
        // changes once API data arrives.
        val hash = movie.name.hashCode().mod(100)
        // Same formula as in updateUIWithRealData; equal titles always give equal ratings, since
        // String.hashCode depends only on the characters.
        val generatedRating = 3.0f + (hash / 100.0f) * 4.0f
        movieRating.text = "★ ${String.format("%.1f", generatedRating)}"
    }

    private fun generateEnhancedMovieInfo(movieTitle: String): LocalMovieInfo {
        // Generate movie information based on title analysis
        
        // Extract year if present in title
        val yearMatch = Regex("\\b(19|20)\\d{2}\\b").find(movieTitle)
        val extractedYear = yearMatch?.value ?: "2023"
        
        // Smart genre detection based on keywords
        val genre = when {
            movieTitle.contains("action", ignoreCase = true) || movieTitle.contains("fight", ignoreCase = true) -> "Action, Thriller"
            movieTitle.contains("comedy", ignoreCase = true) || movieTitle.contains("funny", ignoreCase = true) -> "Comedy"
            movieTitle.contains("horror", ignoreCase = true) || movieTitle.contains("scary", ignoreCase = true) -> "Horror, Thriller"
            movieTitle.contains("romance", ignoreCase = true) || movieTitle.contains("love", ignoreCase = true) -> "Romance, Drama"
            movieTitle.contains("sci", ignoreCase = true) || movieTitle.contains("space", ignoreCase = true) -> "Sci-Fi, Adventure"
            movieTitle.contains("crime", ignoreCase = true) || movieTitle.contains("police", ignoreCase = true) -> "Crime, Drama"
            movieTitle.contains("war", ignoreCase = true) || movieTitle.contains("battle", ignoreCase = true) -> "War, Action"
            movieTitle.contains("family", ignoreCase = true) || movieTitle.contains("kids", ignoreCase = true) -> "Family, Comedy"
            movieTitle.contains("documentary", ignoreCase = true) || movieTitle.contains("doc", ignoreCase = true) -> "Documentary"
            else -> "Drama, Adventure"
        }
        
        // Pick a director from a fixed list based on the title hash
        val directors = listOf(
            "Christopher Nolan", "Martin Scorsese", "Quentin Tarantino", 
            "Steven Spielberg", "David Fincher", "Ridley Scott", 
            "James Cameron", "Denis Villeneuve", "Jordan Peele", 
            "Greta Gerwig", "Rian Johnson", "Edgar Wright"
        )
        val director = directors[movieTitle.hashCode().mod(directors.size)]
        
        // Duration between 90 and 149 minutes, derived from the title hash
        val minutes = movieTitle.hashCode().mod(60) + 90
        val duration = "${minutes / 60}h ${minutes % 60}m"
        
        val cast = "Star-studded ensemble cast"
        
        return LocalMovieInfo(
            director = director,
            year = extractedYear,
            duration = duration,
            genre = genre,
            cast = cast,
            description = "An engaging ${genre.lowercase()} film that delivers compelling storytelling and memorable performances. This movie offers viewers an immersive experience with high production values and excellent cinematography."
        )
    }
    
    private data class LocalMovieInfo(
        val director: String,
        val year: String,
        val duration: String,
        val genre: String,
        val cast: String,
        val description: String
    )
    
    private fun generateStarRating(rating: Float): String {
        val normalizedRating = rating.coerceIn(0f, 5f)
        val fullStars = normalizedRating.toInt().coerceIn(0, 5)
        val hasHalfStar = (normalizedRating - fullStars) >= 0.5f
        
        return buildString {
            // Add full stars
            repeat(fullStars) { append("★") }
            // Add half star if needed
            if (hasHalfStar) append("☆")
            // Add empty stars to make 5 total
            repeat((5 - fullStars - if (hasHalfStar) 1 else 0).coerceAtLeast(0)) { append("☆") }
        }
    }
    
    // Star rating between 3 and 5, derived from the title hash
    private fun generateUniqueMovieRating(movieTitle: String): String {
        return generateStarRating(kotlin.math.abs(movieTitle.hashCode() % 100) / 100.0f * 2.0f + 3.0f)
    }
    
    /**
     * Registers all click and key handlers once; every handler reads currentMovie and
     * youtubeTrailerId at click time, so values set later by the API response are picked up.
     */
    private fun setupButtons() {
        // Back button
        backButton.setOnClickListener {
            finish()
        }
        
        // Watch Now button
        watchNowBtn.setOnClickListener {
            // Guards against a screen opened without the required extras.
            if (currentMovie == null) {
                Log.e("MovieDetails", "currentMovie is null!")
                Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_movie_info_not_available), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            Log.d("MovieDetails", "Watch Now clicked - Movie: ${currentMovie?.name}, URL: ${currentMovie?.url}")
            
            currentMovie?.let { movie ->
                if (!movie.url.isNullOrEmpty()) {
                    try {
                        // Only the stream URL and title are passed on; other movie fields are not
                        // sent to the player.
                        val intent = PlayerActivity.createIntent(
                            context = this,
                            streamUrl = movie.url,
                            streamTitle = movie.name
                        )
                        startActivity(intent)
                        Log.d("MovieDetails", "PlayerActivity started successfully")
                    } catch (e: Exception) {
                        // A failure to start the player is logged and shown as a toast instead of
                        // crashing the screen.
                        Log.e("MovieDetails", AppLanguageManager.getString(R.string.l10n_failed_start_player, e.message), e)
                        Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_failed_start_player, e.message), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.e("MovieDetails", "Movie URL is empty!")
                    Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_movie_url_not_available), Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // Watch Trailer button (YouTube trailer)
        watchTrailerBtn.setOnClickListener {
            // Does nothing until updateUIWithRealData has stored a trailer value.
            youtubeTrailerId?.let { trailerId ->
                openYouTubeTrailer(trailerId)
            }
        }
        
        watchNowBtn.setOnFocusChangeListener { _, _ -> }
        
        watchTrailerBtn.setOnFocusChangeListener { _, _ -> }
        
        // Favorite button
        updateFavoriteButton()
        
        favoriteButton.setOnClickListener {
            currentMovie?.let { movie ->
                FavoritesManager.toggleFavoriteMovie(this, movie.id)
                // Refreshes the icon straight after the toggle so it reflects the new state read
                // back from FavoritesManager.
                updateFavoriteButton()
            }
        }
        
        favoriteButton.setOnFocusChangeListener { _, _ -> }
        
        // D-pad center/DPAD_CENTER for remote control
        favoriteButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Lets a remote's center or enter key toggle the favorite on key-down, doing the
                // same work as the click handler.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    currentMovie?.let { movie ->
                        FavoritesManager.toggleFavoriteMovie(this, movie.id)
                        updateFavoriteButton()
                    }
                    // Returning true marks this key-down as handled so no other handler processes
                    // it.
                    return@setOnKeyListener true
                }
            }
            // Every other key and every key-up returns false, leaving focus moves and default
            // handling to the view.
            false
        }
    }
    
    /**
     * Accepts either a bare video id or a full YouTube URL and always opens the canonical watch
     * URL built from the id.
     */
    private fun openYouTubeTrailer(videoId: String) {
        try {
            Log.d("MovieDetails", "Opening YouTube trailer: $videoId")
            
            // Check if it's already a full URL
            val cleanVideoId = if (videoId.contains("youtube.com") || videoId.contains("youtu.be")) {
                // Extract video ID from URL
                when {
                    videoId.contains("v=") -> videoId.substringAfter("v=").substringBefore("&")
                    videoId.contains("youtu.be/") -> videoId.substringAfter("youtu.be/").substringBefore("?")
                    else -> videoId
                }
            } else {
                videoId
            }
            
            // A value that is neither a URL nor an id still produces a URL here; whatever app
            // opens it decides what happens.
            val youtubeUrl = "https://www.youtube.com/watch?v=$cleanVideoId"
            
            // Open the trailer in a browser or the YouTube app
            try {
                // ACTION_VIEW lets the system pick the YouTube app or a browser; when no app can
                // handle it, the inner catch shows a toast.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl))
                startActivity(intent)
                Log.d("MovieDetails", "Opened trailer in browser: $youtubeUrl")
            } catch (e: ActivityNotFoundException) {
                // No app available to open the trailer
                Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_no_browser_trailer), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Catches any other failure while building or starting the intent so the screen stays
            // open.
            Log.e("MovieDetails", "Failed to open YouTube trailer: ${e.message}", e)
            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_unable_play_trailer), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Reads the favorite state by movie id and sets the matching star icon; when currentMovie is
     * null the icon keeps its layout default.
     */
    private fun updateFavoriteButton() {
        currentMovie?.let { movie ->
            val isFav = FavoritesManager.isFavoriteMovie(movie.id)
            favoriteButton.setImageResource(
                if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star_empty
            )
        }
    }
    
    private fun loadRelatedMovies() {
        // Depends on loadMovieData having run; related titles are other cached movies with exactly
        // the same category string.
        val currentMovieCategory = currentMovie?.category
        val relatedMovies = SecureContentCache.getMovies()
            .filter { movie -> 
                movie.category == currentMovieCategory && movie.id != currentMovie?.id 
            }
            .take(10) // Show up to 10 movies in horizontal scroll
        
        // With no matches the adapter is never set, so the list stays empty.
        if (relatedMovies.isNotEmpty()) {
            val adapter = RelatedMoviesAdapter(relatedMovies) { movie ->
                // Navigate to selected movie details
                val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                    // Uses the same extra keys that loadMovieData reads, poster URL under
                    // "movie_poster".
                    putExtra("movie_id", movie.id)
                    putExtra("movie_name", movie.name)
                    putExtra("movie_url", movie.url)
                    putExtra("movie_poster", movie.logo)
                    putExtra("movie_category", movie.category)
                }
                startActivity(intent)
                // Finishing this instance replaces the screen instead of stacking detail screens,
                // so Back returns to whatever opened the first one.
                finish()
            }
            
            // Setup horizontal scrolling RecyclerView
            relatedMoviesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            relatedMoviesRecycler.adapter = adapter
        }
    }
}
