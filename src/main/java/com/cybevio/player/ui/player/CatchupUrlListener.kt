package com.cybevio.player.ui.player

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Listener for one catchup URL attempt. All access is via [activity] (exoPlayer); moving on to the
 * next URL, and the message once one plays, are the player's [PlaybackListener]'s.
 */
internal class CatchupUrlListener(
    private val index: Int,
    private val activity: PlayerActivity,
    private val catchupUrls: List<String>,
    private val catchupUrl: String
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY, Player.STATE_ENDED -> {
                Log.d("PlayerActivity", "✅ Catchup URL ${index + 1} successful: $catchupUrl")
                activity.exoPlayer?.removeListener(this)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerActivity", "Catchup URL ${index + 1} failed: ${error.message}")
        // The listener detaches, so it does not react to errors from later URLs.
        activity.exoPlayer?.removeListener(this)
    }
}
