/*
 * Pairs the info details with the movie_data record, and either may be null.
 */
package com.cybevio.player.data.model

data class MovieInfo(
    val info: MovieDetails?,
    val movie_data: MovieData?
)
