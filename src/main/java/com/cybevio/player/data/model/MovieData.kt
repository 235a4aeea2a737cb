/*
 * Plain holder of nullable movie fields, all of them strings, as carried under movie_data in
 * MovieInfo.
 */
package com.cybevio.player.data.model

data class MovieData(
    val stream_id: String?,
    val name: String?,
    val title: String?,
    val year: String?,
    val releaseDate: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val cover: String?,
    val movie_image: String?,
    val rating: String?,
    val container_extension: String?
)
