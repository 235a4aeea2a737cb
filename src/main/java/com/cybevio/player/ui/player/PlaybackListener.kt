/*
 * Reacts to the main player's events for streamUrl: ready resets the retry state, ended shows the
 * controls, and track or size changes are only logged. Errors pass a fixed order of checks: 458 or
 * 429 shows the limit message, errors during a fallback chain are ignored, a 401 on live HLS
 * starts one alternate-route chain, catchup content walks its URL list, 502-style messages stop,
 * and anything else gets three delayed reloads before one fallback-format attempt or the error
 * screen. Counters and flags live on the activity and are shared with the fallback listeners.
 */
package com.cybevio.player.ui.player

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

/**
 * ExoPlayer listener for playback state changes, errors, tracks, and video size.
 * Player state (trackSelector, safeHandler, retryCount, trackController) is accessed
 * from the [activity]. HTTP 458/429 responses are reported as a provider connection limit.
 */
internal class PlaybackListener(
    private val activity: PlayerActivity,
    private val player: ExoPlayer,
    private val streamUrl: String
) : Player.Listener {

    // HTTP, missing-file and live-window errors also try the alternate URL formats, any URL.
    private val fallbackErrorCodes = setOf(
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
    )

    /**
     * Walks the cause chain up to 12 levels deep, looking for an HTTP status exception; returns 0
     * when none is found, which matches none of the status checks in onPlayerError. The depth cap
     * also stops a cyclic cause chain from looping forever.
     */
    private fun extractHttpResponseCode(error: Throwable?): Int {
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < 12) {
            if (current is HttpDataSource.InvalidResponseCodeException) return current.responseCode
            current = current.cause
            depth++
        }
        return 0
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        Log.d("PlayerActivity", "Playback state changed: $playbackState")
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                Log.d("PlayerActivity", "🔄 Buffering... Current bandwidth estimate: ${activity.trackSelector.parameters.maxVideoBitrate}")
                activity.trackController.logCurrentQuality()
            }
            Player.STATE_READY -> {
                // A successful start resets the retry budget, so a later error gets three fresh
                // reloads.
                activity.retryCount = 0
                activity.isRetrying = false
                activity.playerView.hideController()
                Log.d("PlayerActivity", "✅ Ready to play - Video format: ${player.videoFormat}")
                activity.trackController.logCurrentQuality()
                activity.trackController.logAvailableQualities()
                if (activity.isCatchupContent) activity.showCatchupPlayingMessage()
            }
            Player.STATE_ENDED -> {
                Log.d("PlayerActivity", "Playback ended")
                activity.playerView.showController()
                activity.showControls()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerActivity", "Playback error: ${error.message}")
        Log.e("PlayerActivity", "Failed URL: $streamUrl")
        val statusCode = extractHttpResponseCode(error)
        // Checked before the retry flags, so the limit message shows even in the middle of a
        // fallback chain.
        if (statusCode == 458 || statusCode == 429) {
            Log.e("PlayerActivity", "Provider connection limit reached (HTTP $statusCode)")
            activity.showConnectionLimitMessage()
            return
        }
        // An attempt of a fallback chain is handled by that chain's own listener.
        if (activity.isRetrying || activity.isRetryingTimeshift) return
        if (statusCode == 401) {
            val urlStr = activity.currentStreamUrl
            var isLiveHls = activity.intent.getBooleanExtra("is_live", false)
            // The intent flag wins; otherwise a URL whose path contains /live/ and ends in .m3u8
            // is also treated as live HLS.
            if (!isLiveHls && urlStr.contains("/live/") && urlStr.endsWith(".m3u8")) {
                isLiveHls = true
            }
            if (isLiveHls) {
                // liveFallbackStarted makes the alternate routes a one-time attempt; a second 401
                // goes straight to the limit message.
                if (activity.liveFallbackStarted) {
                    activity.showConnectionLimitMessage()
                    return
                }
                activity.liveFallbackStarted = true
                Log.d("PlayerActivity", "🔄 HTTP 401 on live HLS: trying alternate routes")
                activity.safeHandler.post {
                    val list = mutableListOf<String>()
                    // Builds at most one alternate: a URL with :8080/ loses that port, so
                    // host:8080/live/a.m3u8 becomes host/live/a.m3u8; any other URL keeps its
                    // scheme and path but gets port 2095 on the bare host, so host:80/live/a.m3u8
                    // becomes host:2095/live/a.m3u8.
                    if (urlStr.contains(":8080/")) {
                        list.add(urlStr.replace(":8080/", "/"))
                    }
                    if (!urlStr.contains(":8080/") && urlStr.contains("://")) {
                        val parts = urlStr.split("://", limit = 2)
                        if (parts.size == 2) {
                            val proto = parts[0]
                            val rest = parts[1]
                            val slash = rest.indexOf('/')
                            // slash > 0 needs both a non-empty authority and a path; a URL with
                            // nothing after the host adds no alternate and falls through to the
                            // limit message.
                            if (slash > 0) {
                                val authority = rest.substring(0, slash)
                                val path = rest.substring(slash)
                                val hostOnly = authority.split(":", limit = 2).first()
                                list.add("${proto}://${hostOnly}:2095${path}")
                            }
                        }
                    }
                    if (list.isNotEmpty()) {
                        Log.d("PlayerActivity", "Live 401 alternates: ${list.size}")
                        activity.tryNextFallback(list, 0)
                        return@post
                    }
                    activity.showConnectionLimitMessage()
                }
            } else {
                activity.showConnectionLimitMessage()
            }
            return
        }
        val catchupUrls = activity.intent.getStringArrayExtra("catchup_urls")?.toList()
        val isCatchupContent = activity.intent.getBooleanExtra("is_catchup", false)
        // This check reads the message text, not the status code extracted above.
        val is502Error = error.message?.contains("502") == true ||
            error.message?.contains("513") == true ||
            error.message?.contains("Bad Gateway") == true
        // Catchup content takes priority over retries. Each error advances to the next URL, capped
        // at the smaller of 8 and the list size (for example, 5 URLs allow 5 attempts; none, none).
        if (isCatchupContent) {
            val maxAttempts = minOf(8, catchupUrls?.size ?: 0)
            if (activity.catchupAttempts < maxAttempts) {
                // catchupAttempts is incremented before the call, so the first error passes 1; the
                // !! is only reached when maxAttempts is above 0, which needs a non-null list.
                activity.catchupAttempts++
                activity.tryNextCatchupUrl(catchupUrls!!, activity.catchupAttempts)
            } else {
                activity.showCatchupPlaybackNotSupportedMessage()
            }
            return
        }
        if (is502Error) {
            activity.showCatchupNotAvailableMessage()
            return
        }
        // Each of the three retries reloads the same streamUrl after 3 s through safeHandler;
        // retryCount drops back to 0 only on STATE_READY.
        if (activity.retryCount < 3) {
            activity.retryCount++
            val retryUrl = streamUrl
            Log.d("PlayerActivity", "Auto-retry ${activity.retryCount}/3 in 3s...")
            activity.safeHandler.postDelayed({
                activity.exoPlayer?.apply {
                    stop()
                    clearMediaItems()
                    setMediaItem(activity.createMediaItem(retryUrl))
                    prepare()
                    playWhenReady = true
                }
            }, 3000)
        } else if (!activity.liveFallbackStarted && (streamUrl.contains("/live/") || error.errorCode in fallbackErrorCodes)) {
            // liveFallbackStarted is shared with the 401 path, so whichever runs first blocks the
            // other, and fallback formats are tried at most once.
            activity.liveFallbackStarted = true
            Log.d("PlayerActivity", "Trying fallback URL formats...")
            activity.tryFallbackStrategies(streamUrl)
        } else {
            activity.showErrorMessage()
            // Show controls on error so user can navigate back
            activity.showControls()
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        Log.d("PlayerActivity", "🔄 Available tracks changed")
        activity.trackController.logAvailableQualities()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        Log.d("PlayerActivity", "📺 Video size changed: ${videoSize.width}x${videoSize.height}")
        // Classifies by width only, so 1280x544 logs as 720p.
        if (videoSize.width >= 3840) {
            Log.d("PlayerActivity", "🎬 4K/UHD content detected (${videoSize.width}x${videoSize.height})")
        } else if (videoSize.width >= 1920) {
            Log.d("PlayerActivity", "🎬 1080p content detected (${videoSize.width}x${videoSize.height})")
        } else if (videoSize.width >= 1280) {
            Log.d("PlayerActivity", "🎬 720p content detected (${videoSize.width}x${videoSize.height})")
        } else {
            Log.d("PlayerActivity", "🎬 SD content detected (${videoSize.width}x${videoSize.height})")
        }
    }
}
