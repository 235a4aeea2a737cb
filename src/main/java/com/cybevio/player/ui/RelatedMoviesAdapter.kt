/*
 * Binds a fixed list of Channel items to rows showing a poster and a title. Posters load through
 * Glide, and row clicks are passed to onMovieClick. The list is a constructor val with no update
 * method, so showing different movies needs a new adapter.
 */
package com.cybevio.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel

class RelatedMoviesAdapter(
    private val movies: List<Channel>,
    private val onMovieClick: (Channel) -> Unit
) : RecyclerView.Adapter<RelatedMoviesAdapter.MovieViewHolder>() {

    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val moviePoster: ImageView = view.findViewById(R.id.related_movie_poster)
        val movieTitle: TextView = view.findViewById(R.id.related_movie_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_related_movie, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        // The position indexes movies directly, since there is no header row.
        val movie = movies[position]

        holder.movieTitle.text = movie.name

        // Load movie poster with optimized Glide configuration
        if (!movie.logo.isNullOrEmpty()) {
            // The 150×225 target keeps a 2:3 poster shape. The placeholder shows while loading and
            // also replaces any failed or timed-out load, with the timeout given in milliseconds.
            Glide.with(holder.itemView.context)
                .load(movie.logo)
                .override(150, 225) // Smaller decode size
                .format(DecodeFormat.PREFER_RGB_565) // Use less memory
                .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache on disk
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .timeout(10000) // 10 second timeout
                .into(holder.moviePoster)
        } else {
            // Set placeholder if no logo
            holder.moviePoster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        // Set click listener
        holder.itemView.setOnClickListener {
            // Passes the Channel captured at bind time, which for a recycled row is the one it
            // currently shows.
            onMovieClick(movie)
        }

        // Make item focusable and clickable
        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
    }

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount() = movies.size
}
