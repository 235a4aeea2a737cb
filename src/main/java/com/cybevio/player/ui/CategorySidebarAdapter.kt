/*
 * A category sidebar with a replaceable list and focus-aware colours for D-pad navigation. The
 * selected index lives on the adapter. ViewHolder is a nested class, so it receives the adapter
 * explicitly and reads and writes its private categories and selectedPosition. A row that is
 * focused or selected gets the blue background with white text; any other row gets the dark
 * background with a blue count. bind applies this rule when data is rebound, and the focus
 * listener applies it when focus moves.
 */
package com.cybevio.player.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R

class CategorySidebarAdapter(
    private var categories: List<Pair<String, Int>>,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<CategorySidebarAdapter.ViewHolder>() {

    /**
     * Index of the selected row; setCategories resets it to 0.
     */
    private var selectedPosition = 0

    companion object {
        private val COLOR_FOCUSED = Color.parseColor("#2196F3")
        private val COLOR_DEFAULT = Color.parseColor("#0D1F2D")
        private val COLOR_TEXT_ACCENT = Color.parseColor("#2196F3")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_sidebar, parent, false)
        return ViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.bind(category, position == selectedPosition)
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Replacing the list moves the selection back to the first row and rebinds every visible row.
     */
    fun setCategories(newCategories: List<Pair<String, Int>>) {
        categories = newCategories
        selectedPosition = 0
        notifyDataSetChanged()
    }

    class ViewHolder(
        private val adapter: CategorySidebarAdapter,
        view: View
    ) : RecyclerView.ViewHolder(view) {
        private val categoryName: TextView = view.findViewById(R.id.category_name)
        private val categoryCount: TextView = view.findViewById(R.id.category_count)
        /**
         * Each holder creates its two background drawables once and reuses them on every bind and
         * focus change.
         */
        private val bgFocused = ColorDrawable(COLOR_FOCUSED)
        private val bgDefault = ColorDrawable(COLOR_DEFAULT)

        /**
         * Listeners are set once per holder, not on each bind. They read the position when they
         * fire, so they stay correct after the row is recycled.
         */
        init {
            // Click listener no ViewHolder (não em cada bind)
            view.setOnClickListener {
                val pos = bindingAdapterPosition
                // bindingAdapterPosition is -1 while the row is being removed or waits for layout.
                // The range check also keeps the list lookup below in bounds.
                if (pos < 0 || pos >= adapter.categories.size) return@setOnClickListener
                
                val oldPos = adapter.selectedPosition
                adapter.selectedPosition = pos
                
                // Atualizar visual da categoria anterior (se existir)
                if (oldPos >= 0 && oldPos != pos) {
                    adapter.notifyItemChanged(oldPos)
                }
                // Atualizar visual da categoria selecionada
                adapter.notifyItemChanged(pos)
                
                adapter.onCategoryClick(adapter.categories[pos].first)
            }
            
            // Focus listener with accent color
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = bgFocused
                    categoryName.setTextColor(Color.WHITE)
                    categoryCount.setTextColor(Color.WHITE)
                } else {
                    // When focus leaves, the row falls back to the selected look if it holds the
                    // adapter's selection, otherwise to the default look.
                    val isSelected = bindingAdapterPosition == adapter.selectedPosition
                    v.background = if (isSelected) bgFocused else bgDefault
                    categoryName.setTextColor(Color.WHITE)
                    categoryCount.setTextColor(if (isSelected) Color.WHITE else COLOR_TEXT_ACCENT)
                }
            }
        }

        fun bind(category: Pair<String, Int>, isSelected: Boolean) {
            categoryName.text = category.first
            categoryCount.text = "(${category.second})"

            // Focus is checked first, so a rebind while the row has focus keeps the focused look.
            // This happens with the notifyItemChanged right after a click.
            val hasFocus = itemView.isFocused
            if (hasFocus) {
                itemView.background = bgFocused
                categoryName.setTextColor(Color.WHITE)
                categoryCount.setTextColor(Color.WHITE)
            } else if (isSelected) {
                itemView.background = bgFocused
                categoryName.setTextColor(Color.WHITE)
                categoryCount.setTextColor(Color.WHITE)
            } else {
                itemView.background = bgDefault
                categoryName.setTextColor(Color.WHITE)
                categoryCount.setTextColor(COLOR_TEXT_ACCENT)
            }
        }
    }
}
