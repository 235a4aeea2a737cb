/*
 * A RecyclerView adapter that shows each Channel in movies as a poster tile with its name. Glide
 * loads the logo URL, with a placeholder drawable while loading, on error and when the logo is
 * null or empty. Each bind sets the click listener again, because holders are reused for other
 * positions.
 */
package com.cybevio.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel

/**
 * Grid of movie posters (item_movie_poster, as SeriesGridAdapter binds it); a click hands the
 * movie to onMovieClick.
 */
class MoviePosterGridAdapter(
    private val movies: List<Channel>,
    private val onMovieClick: (Channel) -> Unit
) : RecyclerView.Adapter<MoviePosterGridAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_movie_poster, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(movies[position])

    override fun getItemCount(): Int = movies.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val poster: ImageView = view.findViewById(R.id.movie_poster)
        private val title: TextView = view.findViewById(R.id.movie_title)
        private val rating: TextView = view.findViewById(R.id.movie_rating)

        fun bind(movie: Channel) {
            title.text = movie.name
            // The layout's rating view is never filled here, so it is hidden on every bind.
            rating.visibility = View.GONE
            // The tile is focusable, so key navigation can land on it.
            itemView.isFocusable = true
            if (movie.logo.isNullOrEmpty()) {
                // Set directly without Glide when there is no logo URL.
                poster.setImageResource(R.drawable.ic_movie_placeholder)
            } else {
                Glide.with(itemView.context).load(movie.logo)
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .into(poster)
            }
            itemView.setOnClickListener { onMovieClick(movie) }
        }
    }
}
