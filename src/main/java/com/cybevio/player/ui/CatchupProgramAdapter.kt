/*
 * Shows one channel's programmes as horizontal tiles, each with its start–end time and title. A
 * tile's width grows with the programme's length, within fixed bounds. Clicking a tile passes its
 * programme to the callback.
 */
package com.cybevio.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.data.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class CatchupProgramAdapter(
    private val programs: List<EpgProgram>,
    private val onProgramClick: (EpgProgram) -> Unit
) : RecyclerView.Adapter<CatchupProgramAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_catchup_program, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(programs[position])
    }

    override fun getItemCount(): Int = programs.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val programTime: TextView = view.findViewById(R.id.program_time)
        private val programTitle: TextView = view.findViewById(R.id.program_title)

        fun bind(program: EpgProgram) {
            // Date reads startTime and endTime as epoch milliseconds. They are formatted as
            // 24-hour times in the device's default time zone.
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            programTime.text = "${timeFormat.format(Date(program.startTime))} – ${timeFormat.format(Date(program.endTime))}"
            programTitle.text = program.title

            // Whole minutes, rounded down and at least 1, so a zero or negative span still gets a
            // width.
            val durationMinutes = max(
                1L,
                (program.endTime - program.startTime) / 60000L
            )
            val metrics = itemView.resources.displayMetrics
            // The width is 2 dp per minute, clamped to 96–320 dp. For example, 30 min gives 60 dp,
            // raised to 96. 90 min gives 180 dp, or 360 px at density 2. 3 h gives 360 dp, cut to
            // 320.
            val proportionalWidth = Math.round(durationMinutes * 2f * metrics.density)
            val minWidth = Math.round(96f * metrics.density)
            val maxWidth = Math.round(320f * metrics.density)
            val widthPx = max(minWidth, min(maxWidth, proportionalWidth))
            // Layout params exist because the view was inflated with its parent. Assigning them
            // back makes the new width take effect.
            itemView.layoutParams = itemView.layoutParams.apply {
                width = widthPx
            }

            itemView.isFocusable = true
            itemView.isClickable = true
            // Screen readers announce the title followed by the formatted time range.
            itemView.contentDescription = "${program.title}, ${programTime.text}"
            itemView.setOnClickListener {
                onProgramClick(program)
            }
        }
    }
}
