/*
 * Builds and runs the main home screen for a TV-style player. It wires focus, click and remote-key
 * handlers to the content cards and header icons, and fills the clock, account and last-updated
 * labels. Live TV, movies and series follow one path: if SecureContentCache already holds that
 * kind of content, the screen opens at once. Otherwise a loading overlay is shown, saved
 * credentials are read, the list is fetched (M3U or Xtream), written into the shared cache and to
 * disk, and then the category screen opens. Back, the Back key and the power icon all lead to one
 * exit dialog, which is held in a single field.
 */
package com.cybevio.player.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cybevio.player.R
import com.cybevio.player.data.model.Playlist
import com.cybevio.player.data.model.PlaylistType
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.M3uPlaylistParser
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardActivity : AppCompatActivity() {

    /**
     * Holds the one exit dialog that may be open. Every dismiss path sets it back to null, so a
     * non-null value means a dialog is still attached.
     */
    private var exitDialog: AlertDialog? = null

    /**
     * Builds a new manager on each call and wraps any failure in an unchecked RuntimeException, so
     * callers see one exception type. Callers that read several values either call this again or
     * keep the returned instance.
     */
    private fun securePrefs(context: Context): SecurePreferencesManager = try {
        SecurePreferencesManager(context)
    } catch (e: Exception) {
        throw RuntimeException(e)
    }

    /**
     * Reads the watch-history row count on the IO dispatcher and switches to Main only to touch
     * views. The card is changed only when the count is above zero; otherwise it keeps the
     * visibility set in the layout. Any database error is swallowed, so the dashboard still opens
     * when history cannot be read.
     */
    private fun loadContinueWatching() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val dao = DatabaseModule.getDatabase(this@DashboardActivity).watchHistoryDao()
                val count = dao.count()
                if (count > 0) {
                    withContext(Dispatchers.Main) {
                        findViewById<LinearLayout>(R.id.continue_watching_card).visibility = View.VISIBLE
                        // Pluralises on the count: 1 gives "1 item" and 3 gives "3 items".
                        findViewById<TextView>(R.id.continue_watching_count).text = "$count item${if (count > 1) "s" else ""}"
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Opens the live TV categories screen directly and does not go through the cache check in
     * openLiveTV.
     */
    private fun openContinueWatching() {
        startActivity(Intent(this, LiveTvCategoriesActivity::class.java))
    }

    private fun openEpg() {
        startActivity(Intent(this, CatchupActivity::class.java))
    }

    /**
     * Must run after setContentView, because every lookup below expects these ids to exist in the
     * inflated dashboard layout.
     */
    private fun setupCards() {
        val liveTvCard = findViewById<FrameLayout>(R.id.live_tv_card)
        val moviesCard = findViewById<FrameLayout>(R.id.movies_card)
        val seriesCard = findViewById<FrameLayout>(R.id.series_card)
        val catchupCard = findViewById<LinearLayout>(R.id.catchup_card)
        val playlistsCard = findViewById<LinearLayout>(R.id.playlists_card)
        val continueWatchingCard = findViewById<LinearLayout>(R.id.continue_watching_card)
        
        val refreshIcon = findViewById<ImageView>(R.id.refresh_icon)
        val settingsIcon = findViewById<ImageView>(R.id.settings_icon)
        val userIcon = findViewById<ImageView>(R.id.user_icon)
        val powerIcon = findViewById<ImageView>(R.id.power_icon)
        
        val liveTvIcon = findViewById<ImageView>(R.id.live_tv_icon)
        val moviesIcon = findViewById<ImageView>(R.id.movies_icon)
        val seriesIcon = findViewById<ImageView>(R.id.series_icon)
        val catchupIcon = findViewById<ImageView>(R.id.catchup_icon)
        val playlistsIcon = findViewById<ImageView>(R.id.playlists_icon)
        val continueWatchingIcon = findViewById<ImageView>(R.id.continue_watching_icon)
        
        // Only the four header icons change tint with focus. They take the highlight color when
        // focused and return to white when focus leaves.
        val navigationIcons = listOf(refreshIcon, settingsIcon, userIcon, powerIcon)
        
        navigationIcons.forEach { icon ->
            icon.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    icon.setColorFilter(Color.parseColor("#2196F3"))
                } else {
                    icon.setColorFilter(Color.WHITE)
                }
            }
        }
        
        // Each card's focus listener re-applies the card background and a white icon tint on every
        // focus change, whichever way focus moves.
        liveTvCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                liveTvCard.setBackgroundResource(R.drawable.bg_vp_card)
                liveTvIcon.setColorFilter(Color.WHITE)
            } else {
                liveTvCard.setBackgroundResource(R.drawable.bg_vp_card)
                liveTvIcon.setColorFilter(Color.WHITE)
            }
        }

        moviesCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                moviesCard.setBackgroundResource(R.drawable.bg_vp_card)
                moviesIcon.setColorFilter(Color.WHITE)
            } else {
                moviesCard.setBackgroundResource(R.drawable.bg_vp_card)
                moviesIcon.setColorFilter(Color.WHITE)
            }
        }

        seriesCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                seriesCard.setBackgroundResource(R.drawable.bg_vp_card)
                seriesIcon.setColorFilter(Color.WHITE)
            } else {
                seriesCard.setBackgroundResource(R.drawable.bg_vp_card)
                seriesIcon.setColorFilter(Color.WHITE)
            }
        }
        
        catchupCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                catchupCard.setBackgroundResource(R.drawable.bg_vp_card)
                catchupIcon.setColorFilter(Color.WHITE)
            } else {
                catchupCard.setBackgroundResource(R.drawable.bg_vp_card)
                catchupIcon.setColorFilter(Color.WHITE)
            }
        }
        
        playlistsCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                playlistsCard.setBackgroundResource(R.drawable.bg_vp_card)
                playlistsIcon.setColorFilter(Color.WHITE)
            } else {
                playlistsCard.setBackgroundResource(R.drawable.bg_vp_card)
                playlistsIcon.setColorFilter(Color.WHITE)
            }
        }
        
        continueWatchingCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                continueWatchingCard.setBackgroundResource(R.drawable.bg_vp_card)
                continueWatchingIcon.setColorFilter(Color.WHITE)
            } else {
                continueWatchingCard.setBackgroundResource(R.drawable.bg_vp_card)
                continueWatchingIcon.setColorFilter(Color.WHITE)
            }
        }
        
        // Each card's click handler logs the click and goes to its own open method. Loading,
        // caching and navigation all happen in those methods.
        liveTvCard.setOnClickListener {
            Log.d("DashboardActivity", "Live TV card clicked")
            openLiveTV()
        }
        moviesCard.setOnClickListener {
            Log.d("DashboardActivity", "Movies card clicked")
            openMovies()
        }
        seriesCard.setOnClickListener {
            Log.d("DashboardActivity", "Series card clicked")
            openSeries()
        }
        catchupCard.setOnClickListener {
            Log.d("DashboardActivity", "Catchup card clicked")
            openEpg()
        }
        playlistsCard.setOnClickListener {
            Log.d("DashboardActivity", "Accounts card clicked - navigating to PlaylistManagementActivity")
            openPlaylists()
        }
        continueWatchingCard.setOnClickListener {
            openContinueWatching()
        }
        // Handles remote confirmation on the accounts card separately from its click listener.
        // Only ACTION_DOWN with DPAD_CENTER or ENTER opens playlists and returns true to consume
        // the event. Key-up events and every other key return false and fall through to default
        // handling.
        playlistsCard.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                false
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                Log.d("DashboardActivity", "Accounts card activated via remote - navigating to PlaylistManagementActivity")
                openPlaylists()
                true
            } else {
                false
            }
        }
        
        // Refresh re-reads only the account line and the clock. It does not reload or clear any
        // cached content.
        refreshIcon.setOnClickListener {
            updatePlaylistInfo()
            updateTimeAndDate()
        }
        settingsIcon.setOnClickListener {
            openSettings()
        }
        userIcon.setOnClickListener {
            openPlaylists()
        }
        powerIcon.setOnClickListener {
            showExitConfirmationDialog()
        }
        
    }
    
    /**
     * The cache acts as the gate. With a non-empty channel list the screen opens with no network
     * call. With an empty list the overlay is shown and the load runs inside lifecycleScope, on
     * the main dispatcher, so the view changes inside the coroutine are on the UI thread.
     */
    private fun openLiveTV() {
        if (SecureContentCache.liveChannels.isNotEmpty()) {
            startActivity(Intent(this, LiveTvCategoriesActivity::class.java))
            return
        }
        val liveTvLoading = findViewById<LinearLayout>(R.id.live_tv_loading)
        val liveTvLoadingText = findViewById<TextView>(R.id.live_tv_loading_text)
        liveTvLoading.visibility = View.VISIBLE
        liveTvLoadingText.text = AppLanguageManager.getString(R.string.l10n_loading_channels)
        lifecycleScope.launch {
            // Destructures the saved credentials into url, user and password. All three must be
            // non-null before any loading is tried.
            val (serverUrl, username, password) = SecurePreferencesManager(this@DashboardActivity).getSavedCredentials()
            if (serverUrl != null && username != null && password != null) {
                val usingM3u = securePrefs(this@DashboardActivity).isActivePlaylistM3u()
                val playlistParser = PlaylistParser()
                // Builds a fixed "Current" XTREAM playlist from the saved credentials. It is only
                // used when the active source is not M3U.
                val playlist = Playlist(
                    id = 1, name = "Current", url = serverUrl,
                    type = PlaylistType.XTREAM, username = username,
                    password = password, isActive = true
                )
                Log.d("DashboardActivity", if (usingM3u) "Loading M3U live channels..." else "Loading live channels...")
                val liveChannels = if (usingM3u) {
                    // Hands the raw continuation to M3uPlaylistParser.loadAsync. The parser either
                    // returns the channel list at once or suspends this coroutine until it resumes
                    // the continuation.
                    suspendCoroutineUninterceptedOrReturn { M3uPlaylistParser.loadAsync(serverUrl, it) }
                } else {
                    playlistParser.parseXtreamLiveChannels(playlist)
                }
                try {
                    Log.d("DashboardActivity", "Loaded ${liveChannels.size} live channels")
                    // Passes the cached movies and series back unchanged, so only the live-channel
                    // slot is replaced. The cache is then saved to disk and the shown timestamps
                    // are refreshed before navigation.
                    SecureContentCache.cacheContent(liveChannels, SecureContentCache.movies, SecureContentCache.series)
                    SecureContentCache.saveToDisk(this@DashboardActivity)
                    updateLastUpdatedTime()
                    liveTvLoading.visibility = View.GONE
                    startActivity(Intent(this@DashboardActivity, LiveTvCategoriesActivity::class.java))
                } catch (e: Exception) {
                    liveTvLoading.visibility = View.GONE
                    Log.e("DashboardActivity", "Error loading live TV: ${e.message}", e)
                    Toast.makeText(this@DashboardActivity, AppLanguageManager.getString(R.string.l10n_failed_live_tv), Toast.LENGTH_SHORT).show()
                }
            } else {
                // With incomplete credentials nothing is fetched. The overlay is hidden and the
                // no-credentials message is shown.
                liveTvLoading.visibility = View.GONE
                Toast.makeText(this@DashboardActivity, AppLanguageManager.getString(R.string.l10n_no_credentials), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Follows the same cache-then-load flow as openLiveTV, but checks the movie list size.
     */
    private fun openMovies() {
        Log.d("DashboardActivity", "openMovies() called")
        val moviesCount = SecureContentCache.movies.size
        Log.d("DashboardActivity", "Movies in cache: $moviesCount")
        if (moviesCount > 0) {
            Log.d("DashboardActivity", "Movies already loaded, navigating to MovieCategoriesActivity")
            startActivity(Intent(this, MovieCategoriesActivity::class.java))
            return
        }
        val moviesLoading = findViewById<LinearLayout>(R.id.movies_loading)
        val moviesLoadingText = findViewById<TextView>(R.id.movies_loading_text)
        moviesLoading.visibility = View.VISIBLE
        moviesLoadingText.text = AppLanguageManager.getString(R.string.l10n_loading_movies)
        lifecycleScope.launch {
            val (serverUrl, username, password) = securePrefs(this@DashboardActivity).getSavedCredentials()
            if (serverUrl != null && username != null && password != null) {
                val usingM3u = securePrefs(this@DashboardActivity).isActivePlaylistM3u()
                // An M3U source stores an empty movie list. The cache stays empty, so the next
                // click takes this loading path again and opens an empty movie screen.
                val movies = if (usingM3u) {
                    Log.d("DashboardActivity", "M3U source: no separate movie list")
                    emptyList()
                } else {
                    val playlistParser = PlaylistParser()
                    val playlist = Playlist(
                        id = 1, name = "Current", url = serverUrl,
                        type = PlaylistType.XTREAM, username = username,
                        password = password, isActive = true
                    )
                    Log.d("DashboardActivity", "Loading movies...")
                    playlistParser.parseXtreamMovies(playlist)
                }
                try {
                    Log.d("DashboardActivity", "Loaded ${movies.size} movies")
                    // Keeps the current live channels and series and replaces only the movie list
                    // before saving.
                    SecureContentCache.cacheContent(SecureContentCache.liveChannels, movies, SecureContentCache.series)
                    SecureContentCache.saveToDisk(this@DashboardActivity)
                    updateLastUpdatedTime()
                    moviesLoading.visibility = View.GONE
                    startActivity(Intent(this@DashboardActivity, MovieCategoriesActivity::class.java))
                } catch (e: Exception) {
                    moviesLoading.visibility = View.GONE
                    Log.e("DashboardActivity", "Error loading movies: ${e.message}", e)
                    Toast.makeText(this@DashboardActivity, AppLanguageManager.getString(R.string.l10n_failed_movies), Toast.LENGTH_SHORT).show()
                }
            } else {
                moviesLoading.visibility = View.GONE
                Toast.makeText(this@DashboardActivity, AppLanguageManager.getString(R.string.l10n_no_credentials), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Follows the same cache-then-load flow for series. An M3U source again caches an empty list,
     * so every later click reloads.
     */
    private fun openSeries() {
        if (SecureContentCache.series.isNotEmpty()) {
            startActivity(Intent(this, SeriesCategoriesActivity::class.java))
            return
        }
        val seriesLoading = findViewById<LinearLayout>(R.id.series_loading)
        val seriesLoadingText = findViewById<TextView>(R.id.series_loading_text)
        seriesLoading.visibility = View.VISIBLE
        seriesLoadingText.text = AppLanguageManager.getString(R.string.l10n_loading_series)
        lifecycleScope.launch {
            val (serverUrl, username, password) = securePrefs(this@DashboardActivity).getSavedCredentials()
            if (serverUrl != null && username != null && password != null) {
                val usingM3u = securePrefs(this@DashboardActivity).isActivePlaylistM3u()
                val series = if (usingM3u) {
                    Log.d("DashboardActivity", "M3U source: no separate series list")
                    emptyList()
                } else {
                    val playlistParser = PlaylistParser()
                    val playlist = Playlist(
                        id = 1, name = "Current", url = serverUrl,
                        type = PlaylistType.XTREAM, username = username,
                        password = password, isActive = true
                    )
                    Log.d("DashboardActivity", "Loading series...")
                    playlistParser.parseXtreamSeries(playlist)
                }
                try {
                    Log.d("DashboardActivity", "Loaded ${series.size} series")
                    // Keeps the current live channels and movies and replaces only the series
                    // list.
                    SecureContentCache.cacheContent(SecureContentCache.liveChannels, SecureContentCache.movies, series)
                    SecureContentCache.saveToDisk(this@DashboardActivity)
                    updateLastUpdatedTime()
                    seriesLoading.visibility = View.GONE
                    startActivity(Intent(this@DashboardActivity, SeriesCategoriesActivity::class.java))
                } catch (e: Exception) {
                    seriesLoading.visibility = View.GONE
                    Log.e("DashboardActivity", "Error loading series: ${e.message}", e)
                    Toast.makeText(this@DashboardActivity, AppLanguageManager.getString(R.string.l10n_failed_series), Toast.LENGTH_SHORT).show()
                }
            } else {
                seriesLoading.visibility = View.GONE
                Toast.makeText(this@DashboardActivity, AppLanguageManager.getString(R.string.l10n_no_credentials), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Starts playlist management with "skip_auto_login" set to true. Any exception from
     * startActivity is logged and shown in a toast that includes the exception message.
     */
    private fun openPlaylists() {
        Log.d("DashboardActivity", "openPlaylists() called - starting PlaylistManagementActivity")
        try {
            val intent = Intent(this, PlaylistManagementActivity::class.java).apply {
                putExtra("skip_auto_login", true)
            }
            startActivity(intent)
            Log.d("DashboardActivity", "PlaylistManagementActivity started successfully")
        } catch (e: Exception) {
            Log.e("DashboardActivity", "Error opening playlists: ${e.message}", e)
            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_error_opening_playlists, e.message), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Opens settings with no extras.
     */
    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Dismisses any existing dialog first, so repeated Back presses replace the dialog instead of
     * stacking them.
     */
    private fun showExitConfirmationDialog() {
        exitDialog?.dismiss()
        exitDialog = AlertDialog.Builder(this)
            .setTitle(AppLanguageManager.getString(R.string.l10n_exit_app))
            .setMessage(AppLanguageManager.getString(R.string.l10n_quit_app_confirm))
            .setPositiveButton(AppLanguageManager.getString(R.string.l10n_yes)) { _, _ ->
                exitDialog = null
                // Closes this activity and every activity below it in the same task, which ends
                // the app's visible stack.
                finishAffinity()
            }
            .setNegativeButton(AppLanguageManager.getString(R.string.l10n_no)) { dialog, _ ->
                exitDialog = null
                dialog.dismiss()
            }
            .setCancelable(true)
            .setOnDismissListener { exitDialog = null }
            .create()

        // Shows the dialog only while the activity is alive. This avoids attaching a dialog window
        // to an activity that is finishing or destroyed.
        if (!isFinishing && !isDestroyed) {
            exitDialog?.show()
        }
    }

    /**
     * Public so other code can refresh the labels. It writes one timestamp string from
     * SecureContentCache into all four labels: the header label uses the "last updated" format and
     * the three card labels use the shorter "updated" format.
     */
    fun updateLastUpdatedTime() {
        val lastUpdatedTextView = findViewById<TextView>(R.id.last_updated)
        val liveTvLastUpdated = findViewById<TextView>(R.id.live_tv_last_updated)
        val moviesLastUpdated = findViewById<TextView>(R.id.movies_last_updated)
        val seriesLastUpdated = findViewById<TextView>(R.id.series_last_updated)
        
        val lastUpdatedTime = SecureContentCache.getLastUpdatedTime()
        lastUpdatedTextView.text = AppLanguageManager.getString(R.string.l10n_last_updated_value, lastUpdatedTime)
        liveTvLastUpdated.text = AppLanguageManager.getString(R.string.l10n_updated_value, lastUpdatedTime)
        moviesLastUpdated.text = AppLanguageManager.getString(R.string.l10n_updated_value, lastUpdatedTime)
        seriesLastUpdated.text = AppLanguageManager.getString(R.string.l10n_updated_value, lastUpdatedTime)
    }
    
    /**
     * Writes the account line in two stages. The M3U case is filled at once from the stored
     * playlist name. The Xtream case first shows a loading text, then replaces it once user info
     * comes back from the server.
     */
    private fun updatePlaylistInfo() {
        val securePrefsManager = securePrefs(this)
        val (serverUrl, username, _) = securePrefsManager.getSavedCredentials()
        
        val playlistInfoText = findViewById<TextView>(R.id.playlist_info)
        
        if (securePrefsManager.isActivePlaylistM3u()) {
            val activePl = securePrefsManager.getActivePlaylist()
            // Falls back to the literal "M3U" when there is no active playlist or its name is
            // empty. The expiry part is always the unlimited label in this branch.
            val displayName = activePl?.name?.takeIf { it.isNotEmpty() } ?: "M3U"
            playlistInfoText.text = AppLanguageManager.getString(
                R.string.l10n_playlist_info,
                displayName,
                AppLanguageManager.getString(R.string.l10n_account_unlimited)
            )
            return
        }
        
        // Shown until the request finishes. With no saved username the demo-content label is used.
        // If the url or username is null, the coroutine below does nothing, so this loading text
        // stays.
        playlistInfoText.text = AppLanguageManager.getString(
            R.string.l10n_playlist_info_loading,
            username ?: AppLanguageManager.getString(R.string.l10n_demo_content)
        )
        
        lifecycleScope.launch {
            if (serverUrl != null && username != null) {
                try {
                    val playlistParser = PlaylistParser()
                    val playlistToSave = Playlist(
                        name = "Current",
                        url = serverUrl,
                        type = PlaylistType.XTREAM,
                        username = username,
                        password = securePrefsManager.getSavedCredentials().third
                    )
                    
                    val userInfo = playlistParser.getXtreamUserInfo(playlistToSave)
                    
                    if (userInfo != null) {
                        Log.d("DashboardActivity", "User info received")
                        
                        val expDate = userInfo.optString("exp_date", "")
                        val expiryText = AppLanguageManager.getString(R.string.l10n_account_unlimited)
                        
                        Log.d("DashboardActivity", "Expiry timestamp: '$expDate'")
                        
                        // Treats an empty string, the literal "null" and "0" as no expiry. For
                        // example, exp_date "0" goes straight to the unlimited label.
                        if (expDate.isNotEmpty() && expDate != "null" && expDate != "0") {
                            try {
                                // A non-numeric value such as "abc" gives null here. A negative
                                // number fails the check below. Both cases show the unlimited
                                // label.
                                val timestamp = expDate.toLongOrNull()
                                if (timestamp != null && timestamp > 0) {
                                    // exp_date is read as seconds and multiplied by 1000 to get
                                    // the milliseconds that Date expects, so 86400 becomes
                                    // 86,400,000.
                                    val expiryDate = Date(timestamp * 1000)
                                    // Formats as two-digit month, day and year in the app's chosen
                                    // locale.
                                    val expiryFormat = SimpleDateFormat("MM-dd-yy", AppLanguageManager.getLocale())
                                    val formattedExpiry = expiryFormat.format(expiryDate)
                                    
                                    Log.d("DashboardActivity", "Formatted expiry date: $formattedExpiry")
                                    
                                    playlistInfoText.text = AppLanguageManager.getString(
                                        R.string.l10n_playlist_info,
                                        username,
                                        formattedExpiry
                                    )
                                } else {
                                    Log.d("DashboardActivity", "Invalid expiry timestamp, showing Unlimited")
                                    playlistInfoText.text = AppLanguageManager.getString(
                                        R.string.l10n_playlist_info,
                                        username,
                                        expiryText
                                    )
                                }
                            } catch (e: Exception) {
                                Log.e("DashboardActivity", "Error parsing expiry date: ${e.message}")
                                playlistInfoText.text = AppLanguageManager.getString(
                                    R.string.l10n_playlist_info,
                                    username,
                                    expiryText
                                )
                            }
                        } else {
                            Log.d("DashboardActivity", "Empty or null expiry, showing Unlimited")
                            playlistInfoText.text = AppLanguageManager.getString(
                                R.string.l10n_playlist_info,
                                username,
                                expiryText
                            )
                        }
                    } else {
                        // A null response still replaces the loading text, here with the unlimited
                        // label.
                        Log.w("DashboardActivity", "User info is null")
                        playlistInfoText.text = AppLanguageManager.getString(
                            R.string.l10n_playlist_info,
                            username,
                            AppLanguageManager.getString(R.string.l10n_account_unlimited)
                        )
                    }
                    
                } catch (e: Exception) {
                    // Exceptions from the request only log. The loading text set above stays on
                    // screen.
                    Log.e("DashboardActivity", "Error updating playlist info: ${e.message}", e)
                }
            }
        }
    }
    
    /**
     * Sets the clock and date once, using 24-hour time and the full weekday name in the app
     * locale. It runs only at creation and on refresh, so the shown time does not tick.
     */
    private fun updateTimeAndDate() {
        val currentTimeTextView = findViewById<TextView>(R.id.current_time)
        val currentDateTextView = findViewById<TextView>(R.id.current_date)
        
        val calendar = Calendar.getInstance()
        val timeFormat = SimpleDateFormat("HH:mm", AppLanguageManager.getLocale(this))
        val dateFormat = SimpleDateFormat("EEEE, MMM dd, yyyy", AppLanguageManager.getLocale(this))
        
        currentTimeTextView.text = timeFormat.format(calendar.time)
        currentDateTextView.text = dateFormat.format(calendar.time)
    }

    /**
     * Both the deprecated back callback and onKeyDown send Back to the exit dialog instead of
     * finishing the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showExitConfirmationDialog()
    }

    /**
     * If the active playlist is a device line ("line-" id) that has expired, returns to the
     * activation screen. Returns true when the device must leave this screen.
     */
    private fun redirectIfDeviceExpired(): Boolean {
        return try {
            val prefs = securePrefs(this)
            val activePlaylist = prefs.getActivePlaylist()
            // A missing active playlist, or an id without the "line-" prefix, skips the expiry
            // check and keeps the dashboard.
            if (activePlaylist?.id?.startsWith("line-") != true) return false

            if (prefs.isLineExpired()) {
                Log.d("DashboardActivity", "Device trial expired - returning to activation screen")
                startActivity(Intent(this, PlaylistManagementActivity::class.java))
                // Finishes the dashboard after starting the activation screen, so Back from there
                // does not return here.
                finish()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // If the expiry check itself fails, the user stays on the dashboard.
            Log.e("DashboardActivity", "Could not verify device expiry", e)
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so an expired device line never inflates or wires the
        // dashboard views.
        if (redirectIfDeviceExpired()) return

        // The layout must be set before the setup calls below, because each of them looks up views
        // by id.
        setContentView(R.layout.activity_dashboard)
        findViewById<TextView>(R.id.version_text).text = "v1.2.5"
        setupCards()
        updateTimeAndDate()
        updatePlaylistInfo()
        updateLastUpdatedTime()
        // Started last and runs in the background. Its database read does not delay the first
        // draw.
        loadContinueWatching()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any open dialog while the activity is destroyed, so its window is not left
        // attached, and drops the reference.
        exitDialog?.dismiss()
        exitDialog = null
    }

    /**
     * Handle Back key (remote or keyboard): show exit confirmation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirmationDialog()
            return true
        }
        // Every key except Back gets the default activity handling.
        return super.onKeyDown(keyCode, event)
    }
}
