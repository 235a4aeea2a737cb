/*
 * Follows one fallback URL attempt, the entry at index in fallbackUrls, and hands the chain back
 * to the activity on either outcome: on ready it records that URL and ends the retry, on error it
 * moves on.
 */
package com.cybevio.player.ui.player

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Listener for trying fallback URLs one by one. All access is via [activity]
 * (exoPlayer, playerView, currentStreamUrl, isRetrying, tryNextFallback).
 */
internal class FallbackListener(
    private val index: Int,
    private val activity: PlayerActivity,
    private val fallbackUrls: List<String>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                Log.d("PlayerActivity", "Fallback ${index + 1} successful!")
                activity.currentStreamUrl = fallbackUrls[index]
                activity.exoPlayer?.removeListener(this)
                activity.isRetrying = false
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerActivity", "Fallback ${index + 1} failed: ${error.message}")
        activity.exoPlayer?.removeListener(this)
        activity.isRetrying = false
        // The next attempt is posted two seconds later on the player view's queue, after this
        // listener has detached, so it cannot react to that attempt's events; index + 1 can equal
        // the list size, and handling that is left to tryNextFallback.
        activity.playerView.postDelayed({
            activity.tryNextFallback(fallbackUrls, index + 1)
        }, 2000L)
    }
}
