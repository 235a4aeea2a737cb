/*
 * Shows one row per season, with a localized season title and episode count, and reports the
 * chosen season through onSeasonClick. onCreateViewHolder inflates the row layout once per holder,
 * and onBindViewHolder passes seasons[position] to bind. bind fills both texts and installs click,
 * key and focus listeners that capture that season. The list is fixed at construction, and the
 * adapter has no method to replace it.
 */
package com.cybevio.player.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager

class SeasonsOverlayAdapter(
    private val seasons: List<Season>,
    private val onSeasonClick: (Season) -> Unit
) : RecyclerView.Adapter<SeasonsOverlayAdapter.SeasonViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season_overlay, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        // RecyclerView only asks for positions below getItemCount, so this index stays within
        // seasons.
        holder.bind(seasons[position])
    }

    override fun getItemCount() = seasons.size

    inner class SeasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val seasonTitle: TextView = view.findViewById(R.id.season_title)
        private val seasonEpisodeCount: TextView = view.findViewById(R.id.season_episode_count)

        fun bind(season: Season) {
            seasonTitle.text = AppLanguageManager.getString(R.string.l10n_season_number, season.number)
            seasonEpisodeCount.text = AppLanguageManager.getString(R.string.l10n_episode_count_suffix, season.episodeCount)

            // Make the item focusable
            itemView.isFocusable = true
            itemView.isClickable = true

            // A View keeps only one listener of each kind, so rebinding a recycled row replaces
            // the previous season's closure, and a click reports the season the row now shows.
            itemView.setOnClickListener {
                onSeasonClick(season)
            }

            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // D-pad center and Enter select on key down and return true to consume the
                    // press. The matching key up and every other key return false, so focus
                    // movement and default handling still happen.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            onSeasonClick(season)
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }

            // Handle focus changes for visual feedback
            itemView.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // The colors change only on focus events, so the highlight follows focus from
                    // row to row. The row gaining focus takes the focused look, and the row losing
                    // it goes back to the unfocused look.
                    itemView.setBackgroundColor(android.graphics.Color.parseColor("#2196F3")) // Blue background when focused
                    seasonTitle.setTextColor(android.graphics.Color.WHITE)
                    seasonEpisodeCount.setTextColor(android.graphics.Color.WHITE)
                } else {
                    itemView.setBackgroundColor(android.graphics.Color.parseColor("#1E1E1E")) // Original background
                    seasonTitle.setTextColor(android.graphics.Color.WHITE)
                    seasonEpisodeCount.setTextColor(android.graphics.Color.parseColor("#CCCCCC"))
                }
            }
        }
    }
}
