/*
 * Shows a sidebar of (name, count) category pairs and keeps one row highlighted, starting with the
 * first. A click moves the selection and rebinds the old and new rows, so their selected state and
 * count colour swap. It then passes the clicked category's name to the callback.
 */
package com.cybevio.player.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R

class CatchupCategorySidebarAdapter(
    private val categories: List<Pair<String, Int>>,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<CatchupCategorySidebarAdapter.ViewHolder>() {

    /**
     * Index of the highlighted row. It starts at 0, so the first category looks selected before
     * any click.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_sidebar, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categories[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = categories.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val categoryName: TextView = view.findViewById(R.id.category_name)
        private val categoryCount: TextView = view.findViewById(R.id.category_count)

        fun bind(category: Pair<String, Int>, isSelected: Boolean) {
            categoryName.text = category.first
            // The count is shown in parentheses, e.g. ("News", 12) shows "(12)".
            categoryCount.text = "(${category.second})"

            // Make item focusable and clickable
            itemView.isFocusable = true
            itemView.isClickable = true

            // Highlight selected item
            itemView.isSelected = isSelected

            // Set text color based on selection
            categoryName.setTextColor(Color.WHITE) // Texto sempre branco
            // The selected row's count turns white; the others keep the light blue.
            categoryCount.setTextColor(if (isSelected) Color.WHITE else Color.parseColor("#7FB3D3"))

            // Click listener
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so the index is current even if rows
                // moved after binding. Clicking the already selected row notifies the same index
                // twice.
                val oldPos = selectedPosition
                selectedPosition = adapterPosition
                notifyItemChanged(oldPos)
                notifyItemChanged(selectedPosition)
                // The name passed on is the one captured when this row was last bound.
                onCategoryClick(category.first)
            }
        }
    }
}
