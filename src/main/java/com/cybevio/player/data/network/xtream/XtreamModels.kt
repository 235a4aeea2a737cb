package com.cybevio.player.data.network.xtream

import com.google.gson.JsonObject

// Gson binds these by their property names, which are the server's own snake_case keys. Only
// the fields the app reads are declared; ids are strings, which also accept JSON numbers.

/** Reply to player_api.php with no action. A refused login comes back as user_info {"auth":0}. */
data class XtreamAuthResponse(val user_info: UserInfo?, val server_info: JsonObject?) {
    data class UserInfo(val status: String?)
}

data class XtreamCategory(val category_id: String?, val category_name: String?)

data class XtreamChannel(
    val stream_id: String?,
    val name: String?,
    val stream_icon: String?,
    val category_id: String?,
    val category_name: String?,
    val epg_channel_id: String?
)

data class XtreamMovie(
    val stream_id: String?,
    val name: String?,
    val stream_icon: String?,
    val category_id: String?,
    val category_name: String?,
    val container_extension: String?
)

data class XtreamSeries(
    val series_id: String?,
    val name: String?,
    val cover: String?,
    val category_id: String?,
    val category_name: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val rating_5based: String?,
    val episode_run_time: String?,
    val youtube_trailer: String?
)

/** get_series_info: episodes keyed by season number. */
data class XtreamSeriesInfo(val episodes: Map<String, List<XtreamEpisode>>?)

data class XtreamEpisode(
    val id: String?,
    val episode_num: String?,
    val title: String?,
    val container_extension: String?,
    val info: Info?
) {
    data class Info(val movie_image: String?)
}
