/*
 * Looks up the stored watch-history entry for contentId and, when a resume point is worth
 * offering, asks on the main thread whether to seek there or start over.
 */
package com.cybevio.player.ui.player

import android.app.AlertDialog
import com.cybevio.player.R
import com.cybevio.player.data.model.WatchHistory
import com.cybevio.player.di.DatabaseModule
import com.cybevio.player.utils.AppLanguageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks watch history for stored playback position and shows a dialog
 * to resume or start over. The player (exoPlayer) is accessed from the
 * [activity]; the dialog is shown on Main.
 */
internal class ResumePromptChecker(
    private val activity: PlayerActivity,
    private val contentId: String
) {

    /**
     * Any database failure ends the check silently, as does any failure while building or showing
     * the dialog.
     */
    suspend fun checkResumePosition() {
        val history: WatchHistory? = try {
            DatabaseModule.getDatabase(activity).watchHistoryDao().getByContentId(contentId)
        } catch (_: Exception) {
            return
        }
        // Offers resume only when the saved position is past 0 and more than 30 s before the end;
        // for a 600000 ms duration that means positions 1 to 569999.
        if (history != null && history.position > 0 && history.position < history.duration - 30000) {
            try {
                val position = history.position
                val posSec = position / 1000
                withContext(Dispatchers.Main) {
                    val m = posSec / 60
                    // Formats whole seconds as minutes:seconds, so 125000 ms gives 2:05; minutes
                    // are not wrapped into hours. Start over only closes the dialog and leaves the
                    // player where it is.
                    val s = (posSec % 60).toString().padStart(2, '0')
                    AlertDialog.Builder(activity)
                        .setTitle(AppLanguageManager.getString(R.string.l10n_resume_playing))
                        .setMessage(AppLanguageManager.getString(R.string.l10n_resume_from_question, "$m:$s"))
                        .setPositiveButton(AppLanguageManager.getString(R.string.l10n_resume)) { _, _ ->
                            activity.exoPlayer?.seekTo(position)
                        }
                        .setNegativeButton(AppLanguageManager.getString(R.string.l10n_start_over)) { _, _ -> }
                        .show()
                }
            } catch (_: Exception) {
            }
        }
    }
}
