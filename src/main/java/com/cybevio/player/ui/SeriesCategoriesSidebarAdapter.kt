/*
 * Lists category names with their item counts for a sidebar and marks one name as selected. The
 * caller owns the selection. A click only passes the name to onCategoryClick, and the highlight
 * moves only when updateSelectedCategory is called. Both update methods replace state and call
 * notifyDataSetChanged, so every visible row is bound again and recomputes its colors from the
 * current categories and selectedCategory.
 */
package com.cybevio.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cybevio.player.R

class SeriesCategoriesSidebarAdapter(
    private var categories: List<Pair<String, Int>>,
    private var selectedCategory: String,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<SeriesCategoriesSidebarAdapter.CategoryViewHolder>() {

    fun updateCategories(newCategories: List<Pair<String, Int>>) {
        categories = newCategories
        // notifyDataSetChanged rebinds all rows without item animations. It is needed here because
        // the new list may differ in length and content from the old one.
        notifyDataSetChanged()
    }

    fun updateSelectedCategory(category: String) {
        selectedCategory = category
        // Only two rows change look, but notifying the whole set rebinds them all, so the old and
        // the new selected rows both pick up the change.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_sidebar, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    override fun getItemCount() = categories.size

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val categoryName: TextView = view.findViewById(R.id.category_name)
        private val categoryCount: TextView = view.findViewById(R.id.category_count)

        fun bind(categoryPair: Pair<String, Int>) {
            // Each pair is a name and a count; for example, the pair ("Drama", 12) shows "Drama"
            // and "(12)".
            val (name, count) = categoryPair
            categoryName.text = name
            categoryCount.text = "($count)"

            itemView.isFocusable = true
            itemView.isClickable = true

            // Visual highlight for selected category
            if (name == selectedCategory) {
                itemView.setBackgroundColor(android.graphics.Color.parseColor("#2196F3"))
                categoryName.setTextColor(android.graphics.Color.WHITE)
                categoryCount.setTextColor(android.graphics.Color.WHITE)
            } else {
                itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                categoryName.setTextColor(android.graphics.Color.WHITE)
                categoryCount.setTextColor(android.graphics.Color.parseColor("#2196F3"))
            }

            itemView.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    itemView.setBackgroundColor(android.graphics.Color.parseColor("#2196F3"))
                    categoryName.setTextColor(android.graphics.Color.WHITE)
                    categoryCount.setTextColor(android.graphics.Color.WHITE)
                } else {
                    // When the selected row loses focus it keeps its highlight, because its
                    // focused and selected colors are the same. Any other row goes back to the
                    // plain look.
                    if (name != selectedCategory) {
                        itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        categoryName.setTextColor(android.graphics.Color.WHITE)
                        categoryCount.setTextColor(android.graphics.Color.parseColor("#2196F3"))
                    }
                }
            }

            itemView.setOnClickListener {
                // The row only reports the name. The highlight stays where it was until the caller
                // passes that name back through updateSelectedCategory.
                onCategoryClick(name)
            }
        }
    }
}
