package com.cybevio.player.ui.player

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Listener for trying timeshift fallback URLs one by one. All access is via [activity]
 * (exoPlayer, playerView, currentStreamUrl, isRetryingTimeshift, tryNextTimeshiftFallback, showLiveFallbackMessage,
 * showCatchupPlayingMessage, showServerErrorMessage).
 */
internal class TimeshiftFallbackListener(
    private val index: Int,
    private val activity: PlayerActivity,
    private val fallbackUrls: List<String>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                Log.d("PlayerActivity", "Timeshift fallback ${index + 1} successful!")
                activity.currentStreamUrl = fallbackUrls[index]
                activity.exoPlayer?.removeListener(this)
                activity.isRetryingTimeshift = false
                // Indexes 6 and 7 are the live-stream fallbacks, so success there shows the live
                // message instead of the catchup one.
                if (index == 6 || index == 7) {
                    activity.showLiveFallbackMessage()
                } else {
                    activity.showCatchupPlayingMessage()
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerActivity", "Timeshift fallback ${index + 1} failed: ${error.message}")
        activity.exoPlayer?.removeListener(this)
        activity.isRetryingTimeshift = false
        // Failure at index 7, the second live fallback, ends the chain with a server error; no
        // further index is tried.
        if (index == 7) {
            Log.e("PlayerActivity", "Even live stream fallback failed - server may be down")
            activity.showServerErrorMessage()
            return
        }
        // Earlier indexes move on to the next URL after 1.5 s.
        activity.playerView.postDelayed({
            activity.tryNextTimeshiftFallback(fallbackUrls, index + 1)
        }, 1500L)
    }
}
