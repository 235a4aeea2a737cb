/*
 * Shows episodes as rows with a thumbnail, title, optional duration and rating, and reports the
 * chosen episode through onEpisodeClick. Each Channel in the fixed episodes list is bound by
 * position. bind fills the views, then either starts a Glide load for the thumbnail or clears it,
 * and installs click, D-pad and focus listeners that capture that episode. Because holders are
 * recycled, the duration and the thumbnail are set in both branches, so a reused row does not keep
 * the previous episode's values.
 */
package com.cybevio.player.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel

class SeriesEpisodeAdapter(
    private val episodes: List<Channel>,
    private val onEpisodeClick: (Channel) -> Unit
) : RecyclerView.Adapter<SeriesEpisodeAdapter.EpisodeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(episodes[position])
    }

    override fun getItemCount() = episodes.size

    inner class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val episodeThumbnail: ImageView = view.findViewById(R.id.episode_thumbnail)
        private val episodeTitle: TextView = view.findViewById(R.id.episode_title)
        private val episodeRating: TextView = view.findViewById(R.id.episode_rating)
        private val episodeDuration: TextView = view.findViewById(R.id.episode_duration)

        fun bind(episode: Channel) {
            episodeTitle.text = episode.name

            // Set duration if available
            if (!episode.duration.isNullOrEmpty()) {
                // A value such as "45 min" is shown exactly as stored. A null or empty duration
                // takes the other branch.
                episodeDuration.text = episode.duration
                episodeDuration.visibility = View.VISIBLE
            } else {
                // GONE hides the view and frees its layout space, so rows without a duration
                // collapse instead of leaving a blank gap.
                episodeDuration.visibility = View.GONE
            }

            // Set thumbnail at a reduced size and RGB_565 quality
            if (!episode.logo.isNullOrEmpty()) {
                // The thumbnail is decoded at 150 by 225 pixels in RGB_565, which uses 2 bytes per
                // pixel. That is 150 × 225 × 2 = 67,500 bytes per bitmap, against 135,000 with
                // 4-byte ARGB_8888. DiskCacheStrategy.ALL keeps both the fetched and the resized
                // data on disk. The placeholder shows while loading and also when the load fails.
                Glide.with(itemView.context)
                    .load(episode.logo)
                    .override(150, 225)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_series_placeholder)
                    .error(R.drawable.ic_series_placeholder)
                    .into(episodeThumbnail)
            } else {
                // Rows without a logo show the placeholder directly, without starting a load; a
                // load still pending from the row's earlier episode is cancelled first.
                Glide.with(itemView.context).clear(episodeThumbnail)
                episodeThumbnail.setImageResource(R.drawable.ic_series_placeholder)
            }

            // Set a fixed rating
            episodeRating.text = "★★★★★" // 5 stars as default

            // Make the item focusable and clickable
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.isClickable = true

            // Handle click events
            itemView.setOnClickListener {
                // The listener is replaced on each bind, so a recycled row reports its current
                // episode rather than one it showed earlier.
                onEpisodeClick(episode)
            }

            // Handle key events for D-pad navigation
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only key down of D-pad center or Enter selects, and it returns true to
                    // consume the press. Key up and other keys return false, so the D-pad can
                    // still move focus between rows.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            onEpisodeClick(episode)
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }

            // Handle focus changes
            itemView.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // Change text color to white when focused
                    episodeTitle.setTextColor(android.graphics.Color.WHITE)
                    episodeRating.setTextColor(android.graphics.Color.parseColor("#42A5F5"))
                } else {
                    // Return to default colors when not focused
                    episodeTitle.setTextColor(android.graphics.Color.WHITE)
                    episodeRating.setTextColor(android.graphics.Color.parseColor("#42A5F5"))
                }
            }
        }
    }
}
