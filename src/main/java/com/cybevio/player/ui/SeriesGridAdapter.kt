package com.cybevio.player.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel

/**
 * Grid of series posters; a click or D-pad centre hands the item to onSeriesClick.
 */
class SeriesGridAdapter(
    private var series: List<Channel>,
    private val onSeriesClick: (Channel) -> Unit
) : RecyclerView.Adapter<SeriesGridAdapter.SeriesViewHolder>() {

    // Options de Glide avec cache et optimisations
    private val glideOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .override(150, 225)
        .centerCrop()
        .skipMemoryCache(false)
        .format(DecodeFormat.PREFER_RGB_565)

    override fun getItemCount(): Int = series.size

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val seriesItem = series[position]
        holder.bind(seriesItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_poster, parent, false)
        // The holder keeps the adapter for its shared Glide options and click callback.
        return SeriesViewHolder(this, view)
    }

    override fun onViewAttachedToWindow(holder: SeriesViewHolder) {
        super.onViewAttachedToWindow(holder)
        // A card reattached from the view cache is not rebound, so the poster cleared at its
        // detach is requested again here.
        val position = holder.bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) holder.bind(series[position])
    }

    override fun onViewDetachedFromWindow(holder: SeriesViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Nettoyer Glide quand l'item n'est plus visible
        Glide.with(holder.itemView.context).clear(holder.posterImage)
    }

    override fun onViewRecycled(holder: SeriesViewHolder) {
        super.onViewRecycled(holder)
        // Nettoyer Glide lors du recyclage
        Glide.with(holder.itemView.context).clear(holder.posterImage)
        // After clearing the request, drop the old bitmap so a reused holder never shows the
        // previous poster while the next one loads.
        holder.posterImage.setImageDrawable(null)
    }

    fun updateSeries(newSeries: List<Channel>) {
        series = newSeries
        // The new list may be shorter, longer or other than the old one, so every row is rebound.
        notifyDataSetChanged()
    }

    class SeriesViewHolder(
        private val adapter: SeriesGridAdapter,
        view: View
    ) : RecyclerView.ViewHolder(view) {

        val posterImage: ImageView = view.findViewById(R.id.movie_poster)
        private val titleText: TextView = view.findViewById(R.id.movie_title)

        fun bind(series: Channel) {
            titleText.text = series.name
            // Makes each card reachable and selectable with the D-pad.
            itemView.isFocusable = true
            itemView.isClickable = true
            
            // Afficher un badge de note (simulé)
            val ratingText: android.widget.TextView? = itemView.findViewById(R.id.movie_rating)
            // Stable pseudo-rating from the name hash: mod(100) is never negative here, so the
            // value runs from 3.0 to 6.96; a remainder of 50 gives 3.0 + 0.5 * 4.0 = 5.0.
            val rating = 3.0f + series.name.hashCode().mod(100) / 100f * 4.0f
            ratingText?.text = String.format("★ %.1f", rating)
            ratingText?.visibility = android.view.View.VISIBLE
            
            // Améliorer la visibilité du focus pour TV
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    itemView.setBackgroundColor(android.graphics.Color.parseColor("#2196F3"))
                    titleText.setTextColor(android.graphics.Color.WHITE)
                } else {
                    itemView.setBackgroundColor(android.graphics.Color.parseColor("#2C2C2C"))
                    titleText.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                }
            }
            
            // A null or empty logo skips the request and shows the placeholder directly.
            if (!series.logo.isNullOrEmpty()) {
                try {
                    Glide.with(itemView.context)
                        .load(series.logo)
                        .apply(adapter.glideOptions)
                        .placeholder(R.drawable.ic_series_placeholder)
                        .error(R.drawable.ic_series_placeholder)
                        .thumbnail(0.1f)
                        .into(posterImage)
                } catch (e: Exception) {
                    android.util.Log.w("SeriesGridAdapter", "Error loading image for ${series.name}", e)
                    posterImage.setImageResource(R.drawable.ic_series_placeholder)
                }
            } else {
                posterImage.setImageResource(R.drawable.ic_series_placeholder)
            }

            itemView.setOnClickListener { adapter.onSeriesClick(series) }

            // Handle DPAD Center/Enter key
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Only key-down is handled; other keys return false so focus navigation still
                // works.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    adapter.onSeriesClick(series)
                    true
                } else {
                    false
                }
            }
        }
    }
}
