package com.cybevio.player.ui.player

import android.util.Log
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager

/**
 * Listener for trying catchup URLs one by one.
 * All access is via [activity] (exoPlayer, playerView, tryNextCatchupUrl, runOnUiThread).
 */
internal class CatchupUrlListener(
    private val index: Int,
    private val activity: PlayerActivity,
    private val catchupUrls: List<String>,
    private val catchupUrl: String
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                Log.d("PlayerActivity", "✅ Catchup URL ${index + 1} successful: $catchupUrl")
                // The listener detaches once this URL plays, so later state changes no longer
                // trigger the toast.
                activity.exoPlayer?.removeListener(this)
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        AppLanguageManager.getString(R.string.l10n_playing_catchup_content),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerActivity", "Catchup URL ${index + 1} failed: ${error.message}")
        // The listener detaches before scheduling the next attempt, so it does not react to errors
        // from later URLs. The next index is tried after 1 s.
        activity.exoPlayer?.removeListener(this)
        activity.playerView.postDelayed({
            activity.tryNextCatchupUrl(catchupUrls, index + 1)
        }, 1000L)
    }
}
