/*
 * Nullable movie metadata carried under info in MovieInfo. Every field may be absent,
 * backdrop_path is a list of strings, and all the others except video and audio are strings.
 */
package com.cybevio.player.data.model

import com.google.gson.annotations.SerializedName

data class MovieDetails(
    val tmdb_id: String?,
    val name: String?,
    val o_name: String?,
    val cover_big: String?,
    val movie_image: String?,
    @SerializedName(value = "releasedate", alternate = ["releaseDate"])
    val releasedate: String?,
    val episode_run_time: String?,
    val youtube_trailer: String?,
    val director: String?,
    val actors: String?,
    val cast: String?,
    val description: String?,
    val plot: String?,
    val age: String?,
    val mpaa_rating: String?,
    val rating_5based: String?,
    val rating: String?,
    val country: String?,
    val genre: String?,
    val backdrop_path: List<String>?,
    val duration_secs: String?,
    val duration: String?,
    val video: Any?,
    val audio: Any?
)
