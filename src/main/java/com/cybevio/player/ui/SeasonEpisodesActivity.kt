/*
 * Shows the episodes of one season of a series, chosen from the intent extras, and starts the
 * player for the picked episode. onCreate binds the views, wires the back button and D-pad keys,
 * copies the extras into fields, then loads on an IO coroutine. With saved credentials it fetches
 * the series' episodes through PlaylistParser and keeps only those of the requested season.
 * Without them it builds a demo list. Every path, an exception included, hides the spinner and
 * calls setupEpisodesRecycler on the UI thread.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecurePreferencesManager
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SeasonEpisodesActivity : AppCompatActivity() {
    private lateinit var backButton: ImageView
    private lateinit var seasonTitle: TextView
    private lateinit var episodesRecycler: RecyclerView
    private lateinit var loadingIndicator: ProgressBar
    
    /**
     * Filled by loadSeasonData from the intent. Missing extras leave empty strings, and an empty
     * seriesId is still passed to the parser.
     */
    private var seriesId: String = ""
    private var seriesName: String = ""
    private var seriesUrl: String = ""
    /**
     * Also picks which episodes survive the season filter, and is the season that keeps episodes
     * with no season information.
     */
    private var seasonNumber: Int = 1
    /**
     * Replaced as a whole from the background coroutine. The UI is always built from the list
     * handed to setupEpisodesRecycler.
     */
    private var episodes: List<Channel> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_season_episodes)
        
        initViews()
        setupClickListeners()
        // loadSeasonData must run before loadEpisodes because the coroutine reads seriesId,
        // seasonNumber and seriesUrl. initViews must come first because loadSeasonData writes
        // seasonTitle.
        loadSeasonData()
        loadEpisodes()
    }
    
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        seasonTitle = findViewById(R.id.season_title)
        episodesRecycler = findViewById(R.id.episodes_recycler)
        loadingIndicator = findViewById(R.id.loading_indicator)
    }
    
    private fun loadSeasonData() {
        seriesId = intent.getStringExtra("series_id") ?: ""
        seriesName = intent.getStringExtra("series_name") ?: AppLanguageManager.getString(R.string.l10n_unknown_series)
        seriesUrl = intent.getStringExtra("series_url") ?: ""
        seasonNumber = intent.getIntExtra("season_number", 1)
        
        // The format string receives the series name and the season number, so season 2 of "Show"
        // fills both placeholders.
        seasonTitle.text = AppLanguageManager.getString(R.string.l10n_series_season_title, seriesName, seasonNumber)
    }
    
    private fun loadEpisodes() {
        // Shown here and hidden again by each branch below, including the catch branch.
        loadingIndicator.visibility = View.VISIBLE
        
        // IO dispatcher because reading credentials and parsing the server response block.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val securePrefs = SecurePreferencesManager(this@SeasonEpisodesActivity)
                val credentials = securePrefs.getSavedCredentials()
                val serverUrl = credentials.first
                val username = credentials.second
                val password = credentials.third

                // All three parts must be non-null; a single null sends the screen to the demo
                // list rather than the network.
                if (serverUrl != null && username != null && password != null) {
                    val playlistParser = PlaylistParser()
                    val allEpisodes = playlistParser.parseXtreamSeriesEpisodes(serverUrl, username, password, seriesId)
                    
                    // Filter episodes for this season
                    episodes = allEpisodes.filter { channel ->
                        // Try to extract season from category, then from episode name
                        val categoryMatch = channel.category?.let { category ->
                            val pattern = Pattern.compile("Season (\\d+)")
                            // Case-sensitive and takes the first hit, so a category "Drama Season
                            // 2" yields 2 while "season 2" yields no match.
                            val matcher = pattern.matcher(category)
                            if (matcher.find()) {
                                // categoryMatch is true or false when the category names a season,
                                // and null when there is no category or no "Season n" in it.
                                matcher.group(1)?.toIntOrNull() == seasonNumber
                            } else null
                        }
                        
                        // The name is consulted only when the category gave no answer. "S02E05 -
                        // Pilot" yields 2 from the first capital S followed by digits.
                        val nameMatch = if (categoryMatch == null) {
                            channel.name?.let { name ->
                                val pattern = Pattern.compile("S(\\d+)")
                                val matcher = pattern.matcher(name)
                                if (matcher.find()) {
                                    matcher.group(1)?.toIntOrNull() == seasonNumber
                                } else null
                            }
                        } else null
                        
                        // A false from the category wins over the name. With neither source, an
                        // episode is kept when season 1 was requested and dropped for season 2.
                        categoryMatch ?: nameMatch ?: (seasonNumber == 1) // Default to season 1 if no season info
                    }
                    
                    // setupEpisodesRecycler touches views, so it has to run on the main thread.
                    runOnUiThread {
                        loadingIndicator.visibility = View.GONE
                        setupEpisodesRecycler(episodes)
                    }
                } else {
                    // Demo mode - create sample episodes
                    episodes = createDemoEpisodesForSeason(seasonNumber)
                    runOnUiThread {
                        loadingIndicator.visibility = View.GONE
                        setupEpisodesRecycler(episodes)
                    }
                }
            } catch (e: Exception) {
                // A failure ends in the empty state, as an empty answer does, not in the demo list.
                Log.e("SeasonEpisodesActivity", "Error loading episodes: ${e.message}")
                episodes = emptyList()
                runOnUiThread {
                    loadingIndicator.visibility = View.GONE
                    setupEpisodesRecycler(episodes)
                }
            }
        }
    }
    
    /**
     * Demo episode counts are 6, 4 and 3 for seasons 1 to 3, and 5 for any other season.
     */
    private fun createDemoEpisodesForSeason(season: Int): List<Channel> {
        val episodeCount = when (season) {
            1 -> 6  // Season 1 has 6 episodes
            2 -> 4  // Season 2 has 4 episodes
            3 -> 3  // Season 3 has 3 episodes
            else -> 5
        }
        
        // For season 2, episode 3 this gives id "s2e3", a name starting "S02E03 - " and duration
        // "44:21" (35+9 minutes, 15+6 seconds). Every demo episode plays seriesUrl.
        return (1..episodeCount).map { episodeNum ->
            Channel(
                id = "s${season}e${episodeNum}",
                name = "S${season.toString().padStart(2, '0')}E${episodeNum.toString().padStart(2, '0')} - ${AppLanguageManager.getString(R.string.l10n_episode_number, episodeNum)}",
                url = seriesUrl,
                category = AppLanguageManager.getString(R.string.l10n_episode_label),
                playlistId = 0L,
                duration = "${35 + episodeNum * 3}:${(15 + episodeNum * 2).toString().padStart(2, '0')}"
            )
        }
    }
    
    /**
     * Builds a new layout manager and adapter on each call. A tap on an item goes to playEpisode.
     */
    private fun setupEpisodesRecycler(episodes: List<Channel>) {
        episodesRecycler.layoutManager = LinearLayoutManager(this)
        val adapter = SeriesEpisodeAdapter(episodes) { episode ->
            playEpisode(episode)
        }
        episodesRecycler.adapter = adapter
        
        // Show empty state if no episodes
        val emptyState = findViewById<View>(R.id.empty_state)
        // The safe calls mean nothing happens when the layout has no empty_state view.
        if (episodes.isEmpty()) {
            emptyState?.visibility = View.VISIBLE
        } else {
            emptyState?.visibility = View.GONE
        }
    }
    
    private fun playEpisode(episode: Channel) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("stream_url", episode.url)
            val name = episode.name ?: ""
            // Use the SxxEyy part of the name if present, otherwise avoid duplicating the series name
            val matcher = Pattern.compile("(S\\d+E\\d+.*)$", Pattern.CASE_INSENSITIVE).matcher(name)
            // The first SxxEyy match runs to the end of the name. With series "Show", "Show S01E02
            // - Pilot" becomes "Show - S01E02 - Pilot". A name already starting with the series
            // name is sent unchanged; any other name is prefixed with "Show - ".
            putExtra("channel_name", if (matcher.find()) {
                "$seriesName - ${matcher.group(1).trim()}"
            } else if (name.startsWith(seriesName)) {
                name
            } else {
                "$seriesName - $name"
            })
            // Tells PlayerActivity to start playback without further input.
            putExtra("auto_play", true)
        }
        startActivity(intent)
    }
    
    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }
        
        setupFireTVNavigation()
    }
    
    private fun setupFireTVNavigation() {
        val focusableViews = listOf(
            backButton,
            episodesRecycler
        )
        
        // Set up key listeners for Fire TV remote navigation
        focusableViews.forEach { view ->
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                
                // Only key-down events are handled; key-up and repeat-free release events return
                // false and fall through to default handling.
                when (keyCode) {
                    // On the back button, performClick runs the listener that finishes the
                    // activity.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        v.performClick()
                        true
                    }
                    // Returned true even when the focused view is the recycler, so this listener
                    // swallows DOWN there instead of letting the system move focus.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        when (v.id) {
                            R.id.back_button -> episodesRecycler.requestFocus()
                        }
                        true
                    }
                    // Mirrors the DOWN case: only the recycler sends focus up to the back button,
                    // and UP on the back button is swallowed.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        when (v.id) {
                            R.id.episodes_recycler -> backButton.requestFocus()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
        
        // Set focus change listeners for visual feedback
        focusableViews.forEach { view ->
            view.setOnFocusChangeListener { v, hasFocus ->
                v.isSelected = hasFocus
                // isSelected mirrors focus so selector drawables can show it; invalidate forces
                // the redraw.
                v.invalidate()
            }
        }
        
        // Set initial focus to episodes recycler after layout
        episodesRecycler.post {
            // Posted so the request runs after the current layout pass, once the recycler can take
            // focus.
            episodesRecycler.requestFocus()
        }
    }
}
