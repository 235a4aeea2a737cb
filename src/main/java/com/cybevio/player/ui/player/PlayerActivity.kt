/*
 * Full-screen stream player: it reads a stream URL and title from its intent, optionally waits for
 * a parental PIN, then builds an ExoPlayer whose HTTP timeouts, buffer sizes and subtitle renderer
 * depend on catch-up mode and saved settings. tryFallbackStrategies and tryTimeshiftFallbacks
 * derive lists of alternate URLs from a failing one and walk them one index at a time. Each
 * attempt is tracked by an index and a retrying flag that are internal, so the listener classes in
 * this package can reach them. A one-second handler tick drives the seek bar and time labels and
 * writes watch progress to the database on every fifteenth tick, and also on stop and on destroy.
 * A custom controls overlay hides itself 5 s after its last use, and a slide-in settings panel
 * asks PlayerTrackController to load the available tracks.
 */
package com.cybevio.player.ui.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import com.cybevio.player.R
import com.cybevio.player.data.model.WatchHistory
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FocusAnimationHelper
import com.cybevio.player.utils.SafeHandler
import com.cybevio.player.utils.SecurePreferencesManager

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The opt-in annotation lets this class call media3 APIs that carry the unstable marker, such as
 * the track selector and load control builders used in initializePlayer.
 */
@UnstableApi
class PlayerActivity : FragmentActivity() {

    /**
     * Shared handler for every repeating or delayed task in this class: progress ticks, the
     * controls auto-hide and the sleep timer. onDestroy calls its cleanup() after stopping the
     * progress ticks.
     */
    internal val safeHandler = SafeHandler<PlayerActivity>(this)

    companion object {
        // Extra keys written by createIntent. onCreate also accepts the alternate keys
        // "channel_url" and "channel_name" when these are absent.
        private const val EXTRA_STREAM_URL = "stream_url"
        private const val EXTRA_STREAM_TITLE = "stream_title"
        private const val MSG_HIDE_CONTROLS = 1

        /** ExoPlayer's default renderers come as video, audio, text, ..., so text is the third. */
        internal const val TEXT_RENDERER_INDEX = 2

        // Builds the launch intent with only the URL and title; catch-up, transfer and channel-id
        // extras must be added by the caller when they are needed.
        fun createIntent(context: Context, streamUrl: String, streamTitle: String): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_STREAM_TITLE, streamTitle)
            }
        }
    }

    internal lateinit var playerView: PlayerView
    private lateinit var playPauseButton: Button
    private lateinit var rewindButton: Button
    private lateinit var forwardButton: Button
    private lateinit var backButton: Button
    private lateinit var settingsButton: Button
    private lateinit var progressBar: SeekBar
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private lateinit var channelNameText: TextView
    private lateinit var controlsOverlay: LinearLayout
    private lateinit var settingsMenuOverlay: FrameLayout
    private lateinit var settingsMenuContent: LinearLayout
    private lateinit var closeSettingsButton: Button
    /**
     * Rows of the settings panel for audio, subtitle and quality choices; internal visibility lets
     * other classes in this module fill them.
     */
    internal lateinit var audioTracksContainer: LinearLayout
    internal lateinit var subtitleTracksContainer: LinearLayout
    internal lateinit var qualityTracksContainer: LinearLayout

    /**
     * Stays null until initializePlayer finishes building the player, and again after onDestroy.
     * Every use goes through ?. or let, so calls made before setup or after release do nothing.
     */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Assigned inside initializePlayer; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var trackSelector: DefaultTrackSelector

    internal lateinit var trackController: PlayerTrackController

    /**
     * Tracks whether the controls overlay is showing; onKeyDown reads it to decide if centre/enter
     * should reveal the overlay or go to the focused button.
     */
    private var controlsVisible = true

    /**
     * Set as soon as the panel starts opening, but cleared only when the slide-out animation ends,
     * so the flag stays true during the 300 ms closing animation.
     */
    private var isSettingsMenuVisible = false

    /**
     * URL last passed to initializePlayer; fallback attempts load other URLs without changing it.
     */
    internal var currentStreamUrl: String = ""
    /**
     * Counts progress ticks for the whole life of the activity and is never reset, so saves keep
     * landing on multiples of 15 across stop/start cycles.
     */
    private var saveCounter = 0
    /**
     * Most recent database write, kept so the next save can cancel it before launching its own.
     */
    private var watchSaveJob: Job? = null
    /**
     * Key for watch history rows: the "channel_id" extra, or the decimal hash of the stream URL
     * when that extra is missing.
     */
    private var currentChannelId: String? = null
    private var currentChannelName: String? = null
    /**
     * Set from the "is_catchup" extra before the player is built; it selects the longer HTTP
     * timeouts in initializePlayer.
     */
    internal var isCatchupContent = false

    internal var catchupAttempts = 0


    fun createMediaItem(url: String): MediaItem {
        val mediaItemBuilder = MediaItem.Builder().setUri(url)


        when {
            // The when-branches are tested top to bottom and the first match wins, so ".m3u8"
            // anywhere in the URL beats every later rule, even a "4K" or ".mp4" substring.
            url.contains(".m3u8") -> {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                Log.d("PlayerActivity", "HLS playlist detected: $url")
            }
            url.endsWith(".ts") -> {

                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_UNKNOWN)
                Log.d("PlayerActivity", "Transport stream detected: $url")
            }
            // The extra !contains(".ts") keeps "/live/" URLs that carry ".ts" followed by more
            // text, such as a query string, from being forced to HLS.
            url.contains("/live/") && !url.contains(".ts") -> {

                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                Log.d("PlayerActivity", "Live HLS stream detected: $url")
            }
            url.contains(".mp4") -> {

                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP4)
                Log.d("PlayerActivity", "MP4 stream detected: $url")
            }
            url.contains(".mkv") || url.contains(".avi") -> {

                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_UNKNOWN)
                Log.d("PlayerActivity", "Container format detected: $url")
            }
            url.contains("4K") || url.contains("UHD") -> {

                if (url.endsWith(".ts")) {
                    mediaItemBuilder.setMimeType(MimeTypes.VIDEO_UNKNOWN)
                    Log.d("PlayerActivity", "4K/UHD transport stream detected: $url")
                } else {
                    mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                    Log.d("PlayerActivity", "4K/UHD HLS content detected: $url")
                }
            }
            else -> {

                Log.d("PlayerActivity", "Unknown format, using auto-detection for: $url")
            }
        }

        return mediaItemBuilder.build()
    }

    /**
     * Kept as one field so scheduleHideControls can remove exactly this instance before posting it
     * again.
     */
    private val hideControlsRunnable = Runnable {
        hideControls()
    }

    /**
     * Self-rescheduling ticker: each run updates the bar, counts a tick and posts itself again
     * 1000 ms later, so ticks 15, 30, 45 and so on each trigger a database save, roughly every 15
     * s of playback.
     */
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            updateProgressBar()
            // Auto-save watch progress every ~15 seconds
            saveCounter++
            if (saveCounter % 15 == 0) saveWatchProgress()
            // Re-posting through the shared handler means stopProgressUpdates can end the loop
            // with a single removeCallbacks call.
            safeHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Reads the launch extras, binds views, then starts playback, either straight away or after
     * the PIN dialog. initializePlayer, startProgressUpdates and startSleepTimer run in the same
     * order on both paths, so the player exists before the first tick reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // If neither URL extra is present, onCreate returns here, after the layout is set but
        // before any view lookup or player setup.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL)
            ?: intent.getStringExtra("channel_url")
            ?: return
        // Title falls back to the alternate key and then to a localized "unknown" string, so
        // currentChannelName is never null after this point.
        val streamTitle = intent.getStringExtra(EXTRA_STREAM_TITLE)
            ?: intent.getStringExtra("channel_name")
            ?: AppLanguageManager.getString(R.string.l10n_unknown)

        isCatchupContent = intent.getBooleanExtra("is_catchup", false)
        // In the code shown here the catch-up list is only logged; it is not passed to the player
        // or to tryNextCatchupUrl.
        val catchupUrls: List<String>? = intent.getStringArrayExtra("catchup_urls")?.toList()

        if (isCatchupContent && !catchupUrls.isNullOrEmpty()) {
            Log.d("PlayerActivity", "Catchup mode: Will try ${catchupUrls.size} URL formats")
            catchupUrls.forEachIndexed { index, url ->
                Log.d("PlayerActivity", "Catchup URL ${index + 1}: $url")
            }
        }


        // Transfer extras default to a cold start: not from preview, not seamless, position 0,
        // playing, state IDLE.
        val isFromPreview = intent.getBooleanExtra("from_preview", false)
        val isSeamlessTransfer = intent.getBooleanExtra("seamless_transfer", false)
        val transferPosition = intent.getLongExtra("transfer_position", 0L)
        val wasPlaying = intent.getBooleanExtra("was_playing", true)
        val transferPlaybackState = intent.getIntExtra("playback_state", Player.STATE_IDLE)

        Log.d("PlayerActivity", "Starting playback: $streamTitle - $streamUrl")
        Log.d("PlayerActivity", "Seamless transfer: $isSeamlessTransfer, Position: $transferPosition, Was playing: $wasPlaying, State: $transferPlaybackState")


        playerView = findViewById(R.id.player_view)
        playPauseButton = findViewById(R.id.play_pause_button)
        rewindButton = findViewById(R.id.rewind_button)
        forwardButton = findViewById(R.id.forward_button)
        backButton = findViewById(R.id.back_button)
        settingsButton = findViewById(R.id.settings_button)
        progressBar = findViewById(R.id.progress_bar)
        currentTimeText = findViewById(R.id.current_time)
        totalTimeText = findViewById(R.id.total_time)
        channelNameText = findViewById(R.id.channel_name)
        controlsOverlay = findViewById(R.id.player_controls_overlay)


        settingsMenuOverlay = findViewById(R.id.settings_menu_overlay)
        settingsMenuContent = findViewById(R.id.settings_menu_content)
        closeSettingsButton = findViewById(R.id.close_settings_button)
        audioTracksContainer = findViewById(R.id.audio_tracks_container)
        subtitleTracksContainer = findViewById(R.id.subtitle_tracks_container)
        qualityTracksContainer = findViewById(R.id.quality_tracks_container)


        // Created before setupControls so the settings panel listeners can call it.
        trackController = PlayerTrackController(this)

        currentChannelName = streamTitle
        // Derive a stable channel id from intent extras; fall back to URL hash
        currentChannelId = intent.getStringExtra("channel_id") ?: streamUrl.hashCode().toString()

        // Order matters: setupControls reads currentChannelName, which is assigned just above, to
        // label the overlay.
        setupControls()
        setupControlsVisibility()

        // Parental PIN gate: if enabled, ask for PIN before starting playback
        val secure = SecurePreferencesManager(this)
        // Both conditions are required: PIN protection enabled and a PIN actually stored.
        // Otherwise playback starts without a prompt.
        if (secure.isParentalEnabled() && secure.isParentalPinSet()) {
            showParentalPinGate { ok ->
                if (!ok) {
                    Toast.makeText(
                        this,
                        AppLanguageManager.getString(R.string.l10n_parental_pin_required),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    initializePlayer(streamUrl, isFromPreview, isSeamlessTransfer, transferPosition, wasPlaying)
                    startProgressUpdates()
                    startSleepTimer()
                }
            }
        } else {
            initializePlayer(streamUrl, isFromPreview, isSeamlessTransfer, transferPosition, wasPlaying)
            startProgressUpdates()
            startSleepTimer()
        }
    }

    /**
     * Index of the attempt in progress for the live and timeshift chains; both start at -1,
     * meaning no attempt has started.
     */
    private var currentFallbackIndex = -1
    private var currentTimeshiftFallbackIndex = -1
    /**
     * Set when a chain attempt starts and cleared by handleXtreamApiUrl. While it is true, a new
     * call to the matching tryNext method reports that every attempt failed instead of starting
     * another.
     */
    internal var isRetrying = false
    internal var isRetryingTimeshift = false


    /**
     * Builds a fresh ExoPlayer for one URL: HTTP data source, track selector, load control and
     * media item, then prepares it. exoPlayer is assigned only at the end, so any exception leaves
     * it unchanged and closes the activity.
     */
    fun initializePlayer(streamUrl: String, isFromPreview: Boolean, isSeamlessTransfer: Boolean, transferPosition: Long, wasPlaying: Boolean) {
        currentStreamUrl = streamUrl


        // Each new initialization allows the live fallback to be tried again.
        liveFallbackStarted = false

        Log.d("PlayerActivity", "Initializing player for URL: $streamUrl")
        Log.d("PlayerActivity", "Seamless mode: $isSeamlessTransfer, Fast startup: $isFromPreview")

        try {



            // Catch-up requests get a 30 s connect and 180 s read timeout, compared with 15 s and
            // 30 s for live streams.
            val connectTimeout = if (isCatchupContent) 30000 else 15000
            val readTimeout = if (isCatchupContent) 180000 else 30000


            // Cross-protocol redirects let an http URL redirect to https and back, and the 302
            // flag keeps a POST as POST across such redirects. The default headers are sent with
            // every request this factory makes.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("VLC/3.0.0 LibVLC/3.0.0")
                .setConnectTimeoutMs(connectTimeout)
                .setReadTimeoutMs(readTimeout)
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
                .setDefaultRequestProperties(mapOf(
                    "Accept" to "*/*",
                    "Accept-Language" to "en-US,en;q=0.9",
                    "Accept-Encoding" to "gzip, deflate",
                    "Connection" to "keep-alive",
                    "Cache-Control" to "no-cache"
                ))


            // Wrapping the HTTP factory in DefaultDataSource also lets file, content and asset
            // URIs play; only network URIs use the HTTP settings above.
            val defaultDataSourceFactory = DefaultDataSource.Factory(this, dataSourceFactory)

            trackSelector = DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())


            val secure = SecurePreferencesManager(this)
            // When subtitles are off in settings, the text renderer at TEXT_RENDERER_INDEX is
            // disabled, so no text track is selected.
            val disableText = !secure.isSubtitleEnabled()
            // Removes the size and bitrate caps and lists the preferred codecs in order; adaptive
            // selection still switches quality within what the device supports.
            trackSelector.setParameters(
                trackSelector.buildUponParameters()


                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)

                    .setMaxVideoBitrate(Int.MAX_VALUE)
                    .setPreferredVideoMimeTypes(
                        MimeTypes.VIDEO_H264,
                        MimeTypes.VIDEO_H265,
                        MimeTypes.VIDEO_VP9,
                        MimeTypes.VIDEO_AV1
                    )
                    .setForceLowestBitrate(false)
                    .setForceHighestSupportedBitrate(false)

                    .setRendererDisabled(TEXT_RENDERER_INDEX, disableText)
                    .build()
            )



            val bufferSize = secure.getBufferSize()
            // Each list holds, in order, min buffer, max buffer, buffer before playback and buffer
            // after a rebuffer, in ms. DefaultLoadControl requires the last two to be at most the
            // first and the first to be at most the second; every list here meets that. Example:
            // "small" starts playing after 1 s buffered, resumes after 2 s following a stall, and
            // buffers up to 15 s.
            val bufferDurations = if (isSeamlessTransfer) {
                // Seamless transfer
                listOf(500, 15000, 250, 500) // 0.5-15s buffer for instant transfer
            } else if (!isFromPreview) {
                // Use custom buffer size from settings
                when (bufferSize) {
                    "small" -> listOf(2000, 15000, 1000, 2000) // 2-15s buffer - low memory
                    "large" -> listOf(20000, 120000, 5000, 10000) // 20-120s buffer - memory intensive
                    "very_large" -> listOf(30000, 180000, 8000, 15000) // 30-180s buffer - high memory
                    else -> listOf(10000, 60000, 3000, 5000) // 10-60s buffer - medium memory
                }
            } else {
                // Preview mode - minimal buffers
                listOf(2000, 30000, 1000, 2000) // 2-30s buffer
            }

            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    bufferDurations[0], // minBufferMs
                    bufferDurations[1], // maxBufferMs
                    bufferDurations[2], // bufferForPlaybackMs
                    bufferDurations[3]  // bufferForPlaybackAfterRebufferMs
                )
                .build()


            // These increments apply only to seekBack/seekForward calls; the on-screen rewind and
            // forward buttons call seekTo with their own ±10 s.
            val player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(defaultDataSourceFactory))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(15000)
                .build()

            playerView.player = player
            // The built-in controller is turned off because this activity draws its own overlay
            // and handles keys itself.
            playerView.useController = false
            playerView.hideController()

            val mediaItem = createMediaItem(streamUrl)
            player.setMediaItem(mediaItem)

            // All three startup paths prepare the same way and differ only in whether playback
            // starts at once: transfers keep the caller's play state, while a normal launch always
            // plays.
            if (isSeamlessTransfer) {

                Log.d("PlayerActivity", "🚀 Ultra-fast seamless transfer - instant startup")


                player.prepare()
                player.playWhenReady = wasPlaying
            } else if (isFromPreview && transferPosition > 0) {
                // Fast startup from preview
                Log.d("PlayerActivity", "🚀 Fast preview transfer - seeking to live edge")
                player.prepare()
                player.playWhenReady = wasPlaying
            } else {
                // Normal startup
                player.prepare()
                player.playWhenReady = true
            }

            // The resume check runs on an IO coroutine with the same channel key that
            // saveWatchProgress writes under.
            val resumeChecker = ResumePromptChecker(this, currentChannelId ?: streamUrl.hashCode().toString())
            CoroutineScope(Dispatchers.IO).launch { resumeChecker.checkResumePosition() }

            playerView.hideController()
            playerView.controllerShowTimeoutMs = 1000

            // A playback listener is attached after prepare; it receives the player and the
            // original URL.
            player.addListener(PlaybackListener(this, player, streamUrl))


            // Only a SurfaceView backing has a holder to size; other view types are left alone.
            if (playerView.videoSurfaceView is SurfaceView) {
                (playerView.videoSurfaceView as SurfaceView).holder.apply {
                    setSizeFromLayout()
                }
            }

            val channelId = currentChannelId ?: streamUrl.hashCode().toString()
            CoroutineScope(Dispatchers.IO).launch {
                Log.d("PlayerActivity", "Playback started for channel: $channelId")
            }

            // Published last, so controls and ticks never see a half-built player.
            exoPlayer = player
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error initializing player: ${e.message}")
            finish()
        }
    }

    private fun handleXtreamApiUrl(apiUrl: String, urls: List<String>, index: Int, timeshift: Boolean) {
        Log.d("PlayerActivity", "Handling Xtream API timeshift URL: $apiUrl")


        if (apiUrl.contains("player_api.php") && apiUrl.contains("get_timeshift")) {


            try {
                val uri = Uri.parse(apiUrl)
                val username = uri.getQueryParameter("username")
                val password = uri.getQueryParameter("password")
                val streamId = uri.getQueryParameter("stream_id")
                val startTime = uri.getQueryParameter("start")
                val duration = uri.getQueryParameter("duration")


                // All five query parameters must be present, although only username, password and
                // stream_id go into the direct URL.
                if (username != null && password != null && streamId != null &&
                    startTime != null && duration != null) {

                    // Everything before "/player_api.php" is kept, so the scheme, host, port and
                    // any path prefix carry over.
                    val baseUrl = apiUrl.substringBefore("/player_api.php")
                    val directUrl = "$baseUrl/$username/$password/$streamId"

                    Log.d("PlayerActivity", "Converting API URL to direct stream: $directUrl")

                    val mediaItem = createMediaItem(directUrl)
                    exoPlayer?.setMediaItem(mediaItem)
                    exoPlayer?.prepare()

                    // Reset the retry flag of the chain this entry came from
                    if (timeshift) isRetryingTimeshift = false else isRetrying = false
                    // The direct URL is prepared without a chain listener and returns here, so
                    // this entry ends the chain walk.
                    return
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Error parsing API URL: ${e.message}")
            }
        }


        Log.d("PlayerActivity", "API handling failed, trying next fallback")

        // Parse failure or missing parameters moves on to the next index of the same chain after
        // 1 s.
        if (timeshift) isRetryingTimeshift = false else isRetrying = false
        // The flag is cleared first so the delayed call is not rejected as busy; posting on
        // playerView runs the retry on the main thread after 1 s.
        playerView.postDelayed({
            if (timeshift) tryNextTimeshiftFallback(urls, index + 1) else tryNextFallback(urls, index + 1)
        }, 1000)
    }

    /**
     * Runs one step of the live fallback chain. It stops with an error toast when the index passes
     * the end or another attempt is still marked in progress; otherwise it loads urls[index] and
     * prepares it.
     */
    fun tryNextFallback(urls: List<String>, index: Int) {
        if (index >= urls.size || isRetrying) {
            Log.e("PlayerActivity", "All fallback strategies failed")
            showErrorMessage()
            return
        }

        isRetrying = true
        currentFallbackIndex = index
        val url = urls[index]

        Log.d("PlayerActivity", "Trying fallback ${index + 1}: $url")


        // player_api.php entries are not played directly; they are rewritten by
        // handleXtreamApiUrl.
        if (url.contains("player_api.php")) {
            handleXtreamApiUrl(url, urls, index, false)
            return
        }

        val mediaItem = createMediaItem(url)

        exoPlayer?.setMediaItem(mediaItem)

        // The listener is built with this index and the whole list, and is added on top of any
        // listeners already on the player.
        exoPlayer?.addListener(FallbackListener(index, this, urls))

        exoPlayer?.prepare()
    }

    internal fun tryFallbackStrategies(originalUrl: String) {
        Log.d("PlayerActivity", "Trying fallback strategies for: $originalUrl")


        // Any of the three markers sends the URL to the timeshift chain, including a
        // player_api.php URL that only contains "get_timeshift".
        if (originalUrl.contains("/timeshift/") || originalUrl.contains("timeshift.php") || originalUrl.contains("get_timeshift")) {
            Log.d("PlayerActivity", "Timeshift URL detected - trying alternative timeshift formats")
            tryTimeshiftFallbacks(originalUrl)
            return
        }

        val fallbackUrls = mutableListOf<String>()


        val lastSlashIndex = originalUrl.lastIndexOf('/')
        // A slash must exist past index 0 and must not be the last character; a URL ending in "/"
        // has no stream part and shows the error toast.
        if (lastSlashIndex > 0 && lastSlashIndex < originalUrl.length - 1) {
            val baseUrl = originalUrl.substring(0, lastSlashIndex)
            val streamPart = originalUrl.substring(lastSlashIndex + 1)


            val dotIndex = streamPart.lastIndexOf('.')
            // A dot at index 0, as in ".hidden", is treated as no extension, so the whole segment
            // becomes the stream id.
            val streamId = if (dotIndex > 0) streamPart.substring(0, dotIndex) else streamPart
            val extension = if (dotIndex > 0) streamPart.substring(dotIndex + 1) else ""

            // Most common IPTV server issues - try alternative formats
            Log.d("PlayerActivity", "Server appears to be blocking requests. Trying alternative formats...")

            // Try HLS formats (most common for IPTV)
            fallbackUrls.add("$baseUrl/$streamId.m3u8")
            fallbackUrls.add("$baseUrl/$streamId.ts")

            // Try alternative server paths
            if (baseUrl.contains("/live/")) {
                // Only "/live/" segments before the last slash are swapped for "/hls/"; a base
                // without "/live/" adds no /hls/ entries.
                val hlsBaseUrl = baseUrl.replace("/live/", "/hls/")
                fallbackUrls.add("$hlsBaseUrl/$streamId.m3u8")
                fallbackUrls.add("$hlsBaseUrl/$streamId.ts")
            }


            // Re-adds the original extension unless it is m3u8 or empty; for ".ts" this repeats an
            // entry already in the list.
            if (extension.isNotEmpty() && extension != "m3u8") {
                fallbackUrls.add("$baseUrl/$streamId.$extension")
            }



            Log.d("PlayerActivity", "IPTV server may be blocking the original URL; trying alternates")
        } else {
            Log.e("PlayerActivity", "Invalid URL format: $originalUrl")
            showErrorMessage()
            return
        }

        Log.d("PlayerActivity", "Generated ${fallbackUrls.size} fallback URLs")
        fallbackUrls.forEach { url ->
            Log.d("PlayerActivity", "Fallback URL: $url")
        }

        tryNextFallback(fallbackUrls, 0)
    }


    /**
     * Builds alternate timeshift URLs from either a timeshift.php query URL or a /timeshift/ path
     * URL, starts a background diagnostic request to the original, then starts the chain at index
     * 0. A URL matching neither form, such as a bare player_api.php get_timeshift URL, yields an
     * empty list and the not-supported toast.
     */
    private fun tryTimeshiftFallbacks(originalUrl: String) {
        val timeshiftFallbacks = mutableListOf<String>()


        if (originalUrl.contains("timeshift.php")) {
            try {
                val uri = Uri.parse(originalUrl)
                // Scheme and authority are kept, so a port in the original URL carries into the
                // alternates.
                val baseUrl = "${uri.scheme}://${uri.encodedAuthority}"

                // Missing parameters become empty strings so the check below can reject them
                // without null handling.
                val username = uri.getQueryParameter("username") ?: ""
                val password = uri.getQueryParameter("password") ?: ""
                val stream = uri.getQueryParameter("stream") ?: ""
                val start = uri.getQueryParameter("start") ?: ""
                val duration = uri.getQueryParameter("duration") ?: ""

                Log.d("PlayerActivity", "PHP Timeshift params - streamId: $stream, duration: $duration, start: $start")

                // Username, password, stream and start are required, and duration is optional.
                // Full input gives 10 entries, with the original URL first; without a duration the
                // three duration-specific entries are skipped and 7 remain.
                if (username.isNotEmpty() && password.isNotEmpty() && stream.isNotEmpty() && start.isNotEmpty()) {

                    // The original comes first, so the chain retries the unchanged URL before any
                    // rewrite.
                    timeshiftFallbacks.add(originalUrl)

                    timeshiftFallbacks.add("$baseUrl/player_api.php?username=$username&password=$password&action=get_timeshift&stream_id=$stream&start=$start&duration=$duration")


                    if (duration.isNotEmpty()) {
                        timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$duration/$start/$stream.m3u8")
                        timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$duration/$start/$stream.ts")
                        timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$duration/$start/$stream")
                    }

                    timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$start/$stream.m3u8")
                    timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$start/$stream")


                    timeshiftFallbacks.add("$baseUrl/hls/timeshift/$username/$password/$duration/$start/$stream.m3u8")


                    timeshiftFallbacks.add("$baseUrl/$username/$password/$stream")
                    timeshiftFallbacks.add("$baseUrl/$username/$password/$stream.m3u8")
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Error parsing PHP timeshift URL: ${e.message}")
            }
        }

        else if (originalUrl.contains("/timeshift/")) {
            val parts = originalUrl.split("/")
            // Fewer than 9 segments leaves the list empty; the segment at index 3 is not checked
            // and is assumed to be "timeshift".
            if (parts.size >= 9) {
                val baseUrl = parts.take(3).joinToString("/")
                val username = parts[4]
                val password = parts[5]
                val duration = parts[6]
                val start = parts[7]
                // substringBeforeLast returns the whole segment when it has no dot, so an
                // extensionless stream id is kept as is.
                val streamId = parts[8].substringBeforeLast(".")

                Log.d("PlayerActivity", "Standard Timeshift params - streamId: $streamId, duration: $duration, start: $start")


                timeshiftFallbacks.add("$baseUrl/streaming/timeshift.php?username=$username&password=$password&stream=$streamId&start=$start&duration=$duration")


                timeshiftFallbacks.add("$baseUrl/player_api.php?username=$username&password=$password&action=get_timeshift&stream_id=$streamId&start=$start&duration=$duration")


                timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$start/$streamId.m3u8")
                timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$duration/$start/$streamId.m3u8")
                timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$duration/$start/$streamId")


                timeshiftFallbacks.add("$baseUrl/hls/timeshift/$username/$password/$duration/$start/$streamId.m3u8")


                timeshiftFallbacks.add("$baseUrl/$username/$password/$streamId")
                timeshiftFallbacks.add("$baseUrl/$username/$password/$streamId.m3u8")


                timeshiftFallbacks.add("$baseUrl/timeshift/$username/$password/$duration/$start/$streamId.ts")
            }
        }

        if (timeshiftFallbacks.isEmpty()) {
            Log.e("PlayerActivity", "Could not parse timeshift URL: $originalUrl")
            showCatchupNotSupportedMessage()
            return
        }

        Log.d("PlayerActivity", "Generated ${timeshiftFallbacks.size} timeshift fallback URLs")
        timeshiftFallbacks.forEach { url ->
            Log.d("PlayerActivity", "Timeshift Fallback URL: $url")
        }


        // The check runs on its own thread and only logs; the chain below starts at once without
        // waiting for its result.
        checkServerResponse(originalUrl)

        tryNextTimeshiftFallback(timeshiftFallbacks, 0)
    }


    /**
     * Timeshift version of tryNextFallback, with its own flag and index, so the live and timeshift
     * chains do not block each other. Running out of entries shows the catch-up not-supported
     * toast instead of the general error.
     */
    fun tryNextTimeshiftFallback(urls: List<String>, index: Int) {
        if (index >= urls.size || isRetryingTimeshift) {
            Log.e("PlayerActivity", "All timeshift fallback strategies failed")
            showCatchupNotSupportedMessage()
            return
        }

        isRetryingTimeshift = true
        currentTimeshiftFallbackIndex = index
        val url = urls[index]

        Log.d("PlayerActivity", "Trying timeshift fallback ${index + 1}: $url")


        if (url.contains("player_api.php")) {
            handleXtreamApiUrl(url, urls, index, true)
            return
        }

        val mediaItem = createMediaItem(url)

        exoPlayer?.setMediaItem(mediaItem)

        exoPlayer?.addListener(TimeshiftFallbackListener(index, this, urls))

        exoPlayer?.prepare()
    }


    internal var retryCount = 0

    /**
     * Diagnostic only: it sends one GET to the URL on a new plain thread and logs the status,
     * headers and a sample of the body, without touching the player or the chains.
     */
    private fun checkServerResponse(url: String) {
        Thread {
            try {
                Log.d("PlayerActivity", "🔍 Checking server response for: $url")

                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
                connection.setRequestProperty("Connection", "keep-alive")
                connection.setRequestProperty("Cache-Control", "no-cache")

                val responseCode = connection.responseCode
                val contentType = connection.contentType ?: "unknown"
                val contentLength = connection.contentLength

                Log.d("PlayerActivity", "🌐 Server Response:")
                Log.d("PlayerActivity", "   HTTP Status: $responseCode")
                Log.d("PlayerActivity", "   Content-Type: $contentType")
                Log.d("PlayerActivity", "   Content-Length: $contentLength")

                if (responseCode == 200) {

                    try {
                        val inputStream = connection.inputStream
                        val buffer = ByteArray(1024)
                        // A single read returns at most 1024 bytes and may return fewer; only that
                        // first chunk is classified.
                        val bytesRead = inputStream.read(buffer)
                        if (bytesRead > 0) {
                            val content = String(buffer, 0, bytesRead)
                            Log.d("PlayerActivity", "   First 1024 bytes: $content")


                            // The HTML/error test runs before the #EXTM3U test, so a playlist
                            // whose first chunk contains the word "error" is logged as an error
                            // page.
                            if (content.contains("<html>", ignoreCase = true) ||
                                content.contains("error", ignoreCase = true) ||
                                content.contains("not found", ignoreCase = true)) {
                                Log.e("PlayerActivity", "❌ Server returned HTML/error page instead of video content")
                            } else if (content.startsWith("#EXTM3U")) {
                                Log.d("PlayerActivity", "✅ Server returned M3U8 playlist - this looks good!")
                            } else {
                                Log.d("PlayerActivity", "📄 Server returned binary content - might be video stream")
                            }
                        }
                        inputStream.close()
                    } catch (e: Exception) {
                        Log.e("PlayerActivity", "Error reading response content: ${e.message}")
                    }
                } else {
                    Log.e("PlayerActivity", "❌ Server returned HTTP $responseCode - catchup content not available")


                    try {
                        // errorStream is null when the server sent no error body, hence the check.
                        val errorStream = connection.errorStream
                        if (errorStream != null) {
                            val errorContent = errorStream.bufferedReader().use { it.readText() }
                            Log.e("PlayerActivity", "   Error response: $errorContent")
                        }
                    } catch (e: Exception) {
                        Log.e("PlayerActivity", "Could not read error response: ${e.message}")
                    }
                }

                connection.disconnect()

            } catch (e: Exception) {
                Log.e("PlayerActivity", "❌ Error checking server response: ${e.message}")
            }
        }.start()
    }

    /**
     * Walks the catch-up URL list without a busy flag: only the bounds check stops it, and each
     * step adds a CatchupUrlListener that carries the index, the list and the URL being tried.
     */
    fun tryNextCatchupUrl(urls: List<String>, index: Int) {
        if (index >= urls.size) {
            Log.e("PlayerActivity", "All catchup URL formats failed")
            showCatchupNotSupportedMessage()
            return
        }

        val url = urls[index]
        Log.d("PlayerActivity", "Trying catchup URL ${index + 1}/${urls.size}: $url")


        val mediaItem = createMediaItem(url)

        exoPlayer?.setMediaItem(mediaItem)

        exoPlayer?.addListener(CatchupUrlListener(index, this, urls, url))
        exoPlayer?.prepare()
    }




    /**
     * Reset by every initializePlayer call; internal so other classes in this module can read and
     * set it.
     */
    internal var liveFallbackStarted = false

    /**
     * The toast helpers wrap their work in runOnUiThread, so background threads and listeners can
     * call them.
     */
    fun showLiveFallbackMessage() {
        runOnUiThread {
            Log.d("PlayerActivity", "Catchup not available - playing live stream instead")
            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_catchup_showing_live), Toast.LENGTH_LONG).show()
        }
    }

    private fun showCatchupNotSupportedMessage() {
        runOnUiThread {
            Log.e("PlayerActivity", "Catchup/Timeshift not supported by this server")

            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_catchup_not_supported), Toast.LENGTH_LONG).show()
        }
    }

    fun showCatchupNotAvailableMessage() {
        runOnUiThread {
            Log.e("PlayerActivity", "Catch-up not available for this channel")

            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_catchup_not_available_channel), Toast.LENGTH_LONG).show()
        }
    }

    fun showServerErrorMessage() {
        runOnUiThread {
            Log.e("PlayerActivity", "IPTV server is blocking requests. Check credentials or try different server.")

            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_server_error_check_credentials), Toast.LENGTH_LONG).show()
        }
    }

    fun showConnectionLimitMessage() {
        runOnUiThread {
            Log.e("PlayerActivity", "Provider connection limit reached - stream may be in use on another device.")

            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_connection_limit_reached), Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Shows a modal numeric PIN prompt and reports the outcome once through onResult: true only
     * for a PIN that verifyParentalPin accepts, false for a wrong PIN or Cancel.
     */
    private fun showParentalPinGate(onResult: (Boolean) -> Unit) {
        val input = EditText(this)
        // The number class with the password variation shows a digit keypad and masks what is
        // typed.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = AppLanguageManager.getString(R.string.l10n_enter_parental_pin)

        // The dialog cannot be dismissed with Back or an outside tap, so the callback always runs
        // through one of the two buttons.
        AlertDialog.Builder(this)
            .setTitle(AppLanguageManager.getString(R.string.l10n_parental_control_title))
            .setMessage(AppLanguageManager.getString(R.string.l10n_enter_pin_to_play))
            .setView(input)
            .setPositiveButton(AppLanguageManager.getString(R.string.l10n_ok)) { _, _ ->

                val secure = SecurePreferencesManager(this)
                // A fresh SecurePreferencesManager is created at click time to check the typed
                // text.
                val ok = secure.verifyParentalPin(input.text.toString())
                onResult(ok)
            }
            .setNegativeButton(AppLanguageManager.getString(R.string.l10n_cancel)) { _, _ ->

                onResult(false)
            }
            .setCancelable(false)
            .show()
    }


    fun showCatchupPlayingMessage() {
        runOnUiThread {
            Log.d("PlayerActivity", "Catchup content is now playing")




            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_playing_catchup_content), Toast.LENGTH_SHORT).show()
        }
    }

    fun showCatchupPlaybackNotSupportedMessage() {
        runOnUiThread {
            Log.e("PlayerActivity", "Server doesn't support catch-up video playback")


            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_catchup_unsupported_long), Toast.LENGTH_LONG).show()


            // The toast is shown first, then the activity closes 3 s later so the message can be
            // read.
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 3000)
        }
    }

    fun showErrorMessage() {
        runOnUiThread {
            Log.e("PlayerActivity", "Unable to play this content. Server may be unavailable.")

            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_unable_play_content), Toast.LENGTH_LONG).show()
        }
    }





    /**
     * Wires focus effects, click handlers and the seek bar, shows the overlay, and gives the
     * play/pause button initial focus. scheduleHideControls at the end starts the first 5 s
     * countdown.
     */
    private fun setupControls() {
        FocusAnimationHelper.applyFocusAnimation(playPauseButton)
        FocusAnimationHelper.applyFocusAnimation(rewindButton)
        FocusAnimationHelper.applyFocusAnimation(forwardButton)
        FocusAnimationHelper.applyFocusAnimation(backButton)
        FocusAnimationHelper.applyFocusAnimation(settingsButton)


        setupButtonFocusEffects()


        channelNameText.text = currentChannelName ?: AppLanguageManager.getString(R.string.l10n_unknown_channel)

        showControls()

        backButton.setOnClickListener {
            finish()
        }

        settingsButton.setOnClickListener {
            showSettingsMenu()
        }

        closeSettingsButton.setOnClickListener {
            hideSettingsMenu()
        }

        // A tap on the dimmed overlay outside the panel closes the settings menu, just like the
        // close button.
        settingsMenuOverlay.setOnClickListener {
            hideSettingsMenu()
        }

        playPauseButton.setOnClickListener {
            togglePlayPause()
        }

        rewindButton.setOnClickListener {
            exoPlayer?.let {
                // Clamped at 0 so a rewind near the start never seeks to a negative position.
                val newPosition = (it.currentPosition - 10000).coerceAtLeast(0)
                it.seekTo(newPosition)
            }
        }

        forwardButton.setOnClickListener {
            exoPlayer?.let {
                val newPosition = (it.currentPosition + 10000).coerceAtMost(it.duration)
                it.seekTo(newPosition)
            }
        }

        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    exoPlayer?.let { player ->
                        val duration = player.duration
                        if (duration > 0 && duration != C.TIME_UNSET) {
                            // The bar is treated as a percent scale. Example: progress 25 on a
                            // 3,600,000 ms stream seeks to 900,000 ms. Streams with an unknown or
                            // zero duration ignore drags.
                            val newPosition = (progress * duration) / 100
                            player.seekTo(newPosition)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                showControls()
                // Ticks are paused while dragging so updateProgressBar does not move the thumb
                // under the finger; stopping also saves progress.
                stopProgressUpdates()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                scheduleHideControls()
                startProgressUpdates()
            }
        })


        playPauseButton.requestFocus()


        scheduleHideControls()
    }

    /**
     * Handles key-down only: Back closes the activity, Menu shows the controls and consumes the
     * key, and any other key shows the controls but returns false so normal handling still runs.
     */
    private fun setupControlsVisibility() {
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        finish()
                        true
                    }
                    KeyEvent.KEYCODE_MENU -> {
                        showControls()
                        true
                    }
                    else -> {
                        showControls()
                        false
                    }
                }
            } else {
                false
            }
        }


        // The player view cannot take focus, so D-pad focus stays on the overlay buttons.
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false
    }

    /**
     * Each call restarts the hide countdown, so any use of the controls keeps them up for another
     * 5 s.
     */
    fun showControls() {
        controlsOverlay.visibility = View.VISIBLE
        controlsVisible = true
        scheduleHideControls()
    }

    private fun hideControls() {
        controlsOverlay.visibility = View.GONE
        controlsVisible = false
    }

    /**
     * Removing before posting leaves at most one pending hide, always 5 s after the latest call.
     */
    fun scheduleHideControls() {
        safeHandler.removeCallbacks(hideControlsRunnable)
        safeHandler.postDelayed(hideControlsRunnable, 5000)
    }

    /**
     * Focused buttons get white text and the rest black; the initial colours are set explicitly
     * because the listeners only fire on focus changes.
     */
    private fun setupButtonFocusEffects() {

        backButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                backButton.setTextColor(Color.WHITE)
            } else {
                backButton.setTextColor(Color.BLACK)
            }
        }


        settingsButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                settingsButton.setTextColor(Color.WHITE)
            } else {
                settingsButton.setTextColor(Color.BLACK)
            }
        }


        playPauseButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                playPauseButton.setTextColor(Color.WHITE)
            } else {
                playPauseButton.setTextColor(Color.BLACK)
            }
        }


        rewindButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                rewindButton.setTextColor(Color.WHITE)
            } else {
                rewindButton.setTextColor(Color.BLACK)
            }
        }

        forwardButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                forwardButton.setTextColor(Color.WHITE)
            } else {
                forwardButton.setTextColor(Color.BLACK)
            }
        }


        closeSettingsButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                closeSettingsButton.setTextColor(Color.WHITE)
            } else {
                closeSettingsButton.setTextColor(Color.BLACK)
            }
        }


        backButton.setTextColor(Color.BLACK)
        settingsButton.setTextColor(Color.BLACK)
        playPauseButton.setTextColor(Color.BLACK)
        rewindButton.setTextColor(Color.BLACK)
        forwardButton.setTextColor(Color.BLACK)
        closeSettingsButton.setTextColor(Color.BLACK)


        // Posted so the focus request runs after the current layout pass.
        playPauseButton.post {
            playPauseButton.requestFocus()
        }
    }

    /**
     * Posting the same runnable twice would start two separate tick loops; stopProgressUpdates
     * removes every pending copy.
     */
    fun startProgressUpdates() {
        safeHandler.post(updateProgressRunnable)
    }

    /**
     * Besides stopping ticks, this always saves progress, so each stop, seek drag and destroy
     * records the current position.
     */
    fun stopProgressUpdates() {
        safeHandler.removeCallbacks(updateProgressRunnable)
        // Persist progress
        saveWatchProgress()
    }
    /**
     * Writes the current position as a watch history row. It returns early if there is no player,
     * no channel id or name, or the position is 0 or less, so nothing is saved before playback
     * moves.
     */
    fun saveWatchProgress() {
        val player = exoPlayer ?: return
        val chId = currentChannelId ?: return
        val chName = currentChannelName ?: return
        val pos = player.currentPosition
        if (pos <= 0) return
        // The player may only be read on its application thread
        val dur = player.duration

        // The earlier job is cancelled first, so at most one save launched by this method is still
        // active.
        watchSaveJob?.cancel()
        watchSaveJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = DatabaseModule.getDatabase(this@PlayerActivity)
                val dao = db.watchHistoryDao()
                // Every row is written with the type "live", catch-up playback included.
                val type = "live"
                // Live streams report C.TIME_UNSET, so they are stored with duration 0 rather than
                // a negative sentinel.
                val safeDur = if (dur > 0 && dur != C.TIME_UNSET) dur else 0L
                val entry = WatchHistory(
                    chId,
                    type,
                    chName,
                    null,
                    pos,
                    safeDur,
                    System.currentTimeMillis()
                )
                dao.upsert(entry)
            } catch (e: Exception) {
                // Ignore save failures
            }
        }
    }
    /**
     * Reads the sleep timer in minutes; 0 or less disables it. Example: 30 posts a stop-and-finish
     * 1,800,000 ms later on the shared handler.
     */
    fun startSleepTimer() {

        val secure = SecurePreferencesManager(this)
        val minutes = secure.getSleepTimer()
        if (minutes > 0) {
            safeHandler.postDelayed({
                Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_sleep_timer_elapsed, minutes), Toast.LENGTH_SHORT).show()
                exoPlayer?.stop()
                finish()
            }, minutes * 60_000L)
        }
    }

    /**
     * Converts the position to a percent and formats both labels. Example: 90,000 ms of 360,000 ms
     * sets progress 25, "01:30" and "06:00". Unknown duration shows the live badge and resets the
     * bar to 0.
     */
    fun updateProgressBar() {
        exoPlayer?.let { player ->
            val duration = player.duration
            val currentPosition = player.currentPosition

            if (duration > 0 && duration != C.TIME_UNSET) {
                val progress = (currentPosition * 100 / duration).toInt()
                progressBar.progress = progress

                currentTimeText.text = formatTime(currentPosition)
                totalTimeText.text = formatTime(duration)
            } else {
                currentTimeText.text = formatTime(currentPosition)
                // Only C.TIME_UNSET counts as live; a duration of exactly 0 shows "00:00".
                totalTimeText.text = if (duration == C.TIME_UNSET) AppLanguageManager.getString(R.string.l10n_live_badge) else "00:00"
                progressBar.progress = 0
            }
        }
    }

    /**
     * Drops milliseconds and uses hours only when needed. Example: 3,725,000 ms is 3725 s, giving
     * "1:02:05"; 65,000 ms gives "01:05".
     */
    private fun formatTime(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60

        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format("%02d:%02d", minutes, remainingSeconds)
        }
    }

    private fun togglePlayPause() {
        exoPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                playPauseButton.text = "▶"
            } else {
                player.play()
                playPauseButton.text = "❚❚"
            }
        }
        showControls()
    }

    /**
     * Opens the panel at most once per open/close cycle: it hides the overlay, slides the content
     * in from 500 px to the left over 300 ms, loads the tracks and focuses the close button.
     */
    private fun showSettingsMenu() {
        if (isSettingsMenuVisible) return

        isSettingsMenuVisible = true
        hideControls()
        settingsMenuOverlay.visibility = View.VISIBLE


        val slideIn = ObjectAnimator.ofFloat(settingsMenuContent, "translationX", -500f, 0f)
        slideIn.duration = 300
        slideIn.interpolator = DecelerateInterpolator()
        slideIn.start()


        // Tracks are reloaded every time the panel opens, so the lists match the stream currently
        // playing.
        trackController.loadAvailableTracks()


        closeSettingsButton.requestFocus()
    }

    /**
     * The overlay is hidden, the flag cleared and focus returned to the settings button only in
     * onAnimationEnd, after the 300 ms slide-out.
     */
    private fun hideSettingsMenu() {
        if (!isSettingsMenuVisible) return


        val slideOut = ObjectAnimator.ofFloat(settingsMenuContent, "translationX", 0f, -500f)
        slideOut.duration = 300
        slideOut.interpolator = DecelerateInterpolator()
        slideOut.start()

        slideOut.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                settingsMenuOverlay.visibility = View.GONE
                isSettingsMenuVisible = false
                showControls()

                settingsButton.requestFocus()
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Resumes playback whenever the activity becomes visible; on the first start after a PIN
     * prompt the player may still be null, and this has no effect then.
     */
    override fun onStart() {
        super.onStart()
        exoPlayer?.playWhenReady = true
        startProgressUpdates()
    }

    /**
     * Pauses without releasing, so returning to the activity continues from the same player;
     * stopping the ticks also saves progress.
     */
    override fun onStop() {
        super.onStop()
        exoPlayer?.playWhenReady = false
        stopProgressUpdates()
    }

    /**
     * Centre and enter only reveal the controls when both the overlay and the settings panel are
     * hidden; otherwise the key goes to the focused view. Back closes the panel first and the
     * activity second.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (!controlsVisible && !isSettingsMenuVisible) {
                    showControls()
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                if (isSettingsMenuVisible) {
                    hideSettingsMenu()
                    true
                } else {
                    finish()
                    true
                }
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // Persist progress and release player resources
        saveWatchProgress()
        super.onDestroy()
        Log.d("PlayerActivity", "🔚 Releasing ExoPlayer resources")

        // This removes the ticks and saves again while the player still exists; the player is
        // stopped and released next and then detached from the view.
        stopProgressUpdates()
        safeHandler.cleanup()
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
        playerView.player = null
    }

    private fun setupFavoriteButton() {
    }

    private fun updateFavoriteButtonState() {
    }

    private fun toggleFavorite() {
    }

    private fun setupQualityButton() {
    }
}
