/*
 * Lists channels for catch-up viewing. Each row shows the channel's logo, its name, a count line
 * and a horizontal list of its archived programmes. Programmes are looked up by channel id in
 * epgData, and a channel with no entry is treated as having none. A programme click inside the
 * nested CatchupProgramAdapter is forwarded to onProgramClick together with the channel that owns
 * it. All texts come from AppLanguageManager.
 */
package com.cybevio.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.EpgProgram
import com.cybevio.player.utils.AppLanguageManager

/**
 * Adapter for displaying catchup/replay channels with their EPG programs
 * Layout with channel box and program boxes side by side
 */
class CatchupChannelAdapter(
    private val channels: List<Channel>,
    private val epgData: Map<String, List<EpgProgram>>,
    private val onProgramClick: (Channel, EpgProgram) -> Unit
) : RecyclerView.Adapter<CatchupChannelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_catchup_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(channels[position])
    }

    override fun getItemCount(): Int = channels.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val channelLogo: ImageView = view.findViewById(R.id.channel_logo)
        private val channelName: TextView = view.findViewById(R.id.channel_name)
        private val channelNow: TextView = view.findViewById(R.id.channel_now)
        private val programsRecycler: RecyclerView = view.findViewById(R.id.programs_recycler)
        private val noProgramsText: TextView = view.findViewById(R.id.no_programs_text)

        fun bind(channel: Channel) {
            // Channel info
            channelName.text = channel.name

            // Load logo
            if (!channel.logo.isNullOrEmpty()) {
                // Glide shows the category icon while loading and on error. With no logo the icon
                // is set directly, so a recycled row never keeps the previous channel's logo.
                Glide.with(itemView.context)
                    .load(channel.logo)
                    .placeholder(R.drawable.ic_tv_category)
                    .error(R.drawable.ic_tv_category)
                    .into(channelLogo)
            } else {
                channelLogo.setImageResource(R.drawable.ic_tv_category)
            }

            // Get programs for this channel
            val programs = epgData[channel.id] ?: emptyList()

            // With programmes, the count fills the format argument, e.g. 5 programmes passes 5.
            channelNow.text = if (programs.isEmpty()) {
                AppLanguageManager.getString(R.string.l10n_no_archive_for_day)
            } else {
                AppLanguageManager.getString(R.string.l10n_programmes_count, programs.size)
            }

            // Both views are switched on every bind because rows are recycled. A row that showed a
            // programme list before must hide it for a channel without programmes.
            if (programs.isEmpty()) {
                programsRecycler.visibility = View.GONE
                noProgramsText.visibility = View.VISIBLE
                noProgramsText.text = AppLanguageManager.getString(R.string.l10n_no_archived_programmes_for_this_day)
            } else {
                programsRecycler.visibility = View.VISIBLE
                noProgramsText.visibility = View.GONE
                
                // Setup programs recycler
                programsRecycler.layoutManager = LinearLayoutManager(
                    itemView.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                // A new layout manager and adapter are made on each bind. The lambda captures this
                // channel, so each programme click is paired with the right channel.
                programsRecycler.adapter = CatchupProgramAdapter(programs) { program ->
                    onProgramClick.invoke(channel, program)
                }
            }
        }
    }
}
