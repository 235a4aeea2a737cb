package com.cybevio.player.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel

/**
 * Lightweight adapter for row-based channel display.
 * Supports fast D-pad navigation and channel switching
 */
class ChannelRowAdapter(
    private var channels: List<Channel>,
    private val favoriteChannelIds: Set<String>,
    private val onChannelClick: (Channel, Int) -> Unit
) : RecyclerView.Adapter<ChannelRowAdapter.ViewHolder>() {

    /**
     * -1 means no row is selected, and notifyItemChanged is skipped for it.
     */
    private var selectedPosition = -1

    // ── PERF TUNING ──────────────────────────────────────────────────
    // When fast D-pad scrolling, we skip Glide loads entirely and show
    // just a placeholder image. Logos are only loaded while not scrolling.
    @Volatile
    private var scrolling = false

    /**
     * This only affects later binds. Rows already bound during a scroll keep the placeholder until
     * they are rebound.
     */
    fun setScrolling(value: Boolean) { scrolling = value }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(channels[position], position, position == selectedPosition)
    }

    override fun getItemCount(): Int = channels.size

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        try {
            // Any failure from Glide is swallowed so recycling never throws, for example when the
            // context is no longer valid.
            Glide.with(holder.channelLogo.context).clear(holder.channelLogo)
        } catch (_: Exception) {}
        // Without this reset, rebinding the same URL would match lastLogoUrl and skip the load,
        // leaving the cleared view blank.
        holder.lastLogoUrl = null
    }

    fun setChannels(channels: List<Channel>) {
        this.channels = channels
        // Old indexes have no meaning in the new list, so the selection is dropped.
        selectedPosition = -1
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position

        // Only redraw the two rows that changed color — not the whole list
        if (previous >= 0) notifyItemChanged(previous)
        if (position >= 0) notifyItemChanged(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val channelNumber: TextView = itemView.findViewById(R.id.channel_number)
        val channelLogo: ImageView = itemView.findViewById(R.id.channel_logo)
        private val channelName: TextView = itemView.findViewById(R.id.channel_name)
        private val favoriteStar: ImageView = itemView.findViewById(R.id.favorite_star)
        private val playIcon: ImageView = itemView.findViewById(R.id.play_icon)

        // Track which logo URL this VH is showing to skip reloading the same logo
        var lastLogoUrl: String? = null
        private var currentChannel: Channel? = null
        private var selected = false

        // Cache drawable objects — avoid new allocation per focus change
        private val bgFocused = android.graphics.drawable.ColorDrawable(COLOR_FOCUSED)
        private val bgSelected = android.graphics.drawable.ColorDrawable(COLOR_SELECTED)
        private val bgDefault = android.graphics.drawable.ColorDrawable(COLOR_DEFAULT)

        init {
            itemView.setOnClickListener {
                // No click callback before the first bind. The position passed on may be
                // NO_POSITION (-1) if the item was removed.
                currentChannel?.let { ch ->
                    onChannelClick(ch, bindingAdapterPosition)
                }
            }
            itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = bgFocused
                } else {
                    // On focus loss, the row falls back to the selection state from the last bind.
                    v.background = if (selected) bgSelected else bgDefault
                }
            }
        }

        /**
         * The displayed number is position + 1, so position 0 shows "1".
         */
        fun bind(channel: Channel, position: Int, isSelected: Boolean) {
            currentChannel = channel
            selected = isSelected
            // channel number
            channelNumber.text = (position + 1).toString()
            // channel name
            channelName.text = channel.name

            // channel logo
            val logoUrl = channel.logo
            if (logoUrl.isNullOrEmpty()) {
                // No logo: clear and show placeholder
                lastLogoUrl = null
                channelLogo.setImageDrawable(null)
                channelLogo.setImageResource(R.drawable.ic_dashboard_live_tv)
            } else if (logoUrl != lastLogoUrl) {
                // Logo URL changed — decide whether to load or just show placeholder
                if (scrolling) {
                    // FAST SCROLL: skip Glide entirely, show placeholder only
                    lastLogoUrl = null
                    // lastLogoUrl stays null here, so the first bind after scrolling stops sees a
                    // changed URL and loads the logo.
                    channelLogo.setImageDrawable(null)
                    channelLogo.setImageResource(R.drawable.ic_dashboard_live_tv)
                } else {
                    // STOPPED: load logo via Glide with disk cache
                    lastLogoUrl = logoUrl
                    // Converts 48dp to pixels so Glide decodes at display size. For example,
                    // density 2.0 gives 96px and density 1.5 gives 72px.
                    val sizePx = (48 * channelLogo.resources.displayMetrics.density).toInt()
                    Glide.with(channelLogo.context)
                        .load(logoUrl)
                        .placeholder(R.drawable.ic_dashboard_live_tv)
                        .error(R.drawable.ic_dashboard_live_tv)
                        .override(sizePx, sizePx)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(channelLogo)
                }
            }
            // else: same URL already loaded — don't touch
            // favorite star
            favoriteStar.visibility = if (favoriteChannelIds.contains(channel.id))
                View.VISIBLE else View.GONE
            playIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            // row background
            when {
                // Focus outranks selection, which matches the focus listener. A selected row shows
                // the focused color while it holds focus.
                itemView.isFocused -> {
                    itemView.background = bgFocused
                }
                isSelected -> {
                    itemView.background = bgSelected
                }
                else -> {
                    itemView.background = bgDefault
                }
            }
        }
    }

    companion object {
        // Pre-parse colors ONCE — avoid Color.parseColor() on every focus event
        private val COLOR_FOCUSED = Color.parseColor("#2196F3")
        private val COLOR_SELECTED = Color.parseColor("#1A3A52")
        private val COLOR_DEFAULT = Color.parseColor("#0A1929")
    }
}
