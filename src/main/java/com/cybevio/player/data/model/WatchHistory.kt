package com.cybevio.player.data.model

/**
 * Position and duration start at 0, and lastWatched defaults to construction time.
 */
data class WatchHistory(
    val contentId: String,
    val contentType: String,
    val title: String,
    val posterUrl: String? = null,
    val position: Long = 0L,
    val duration: Long = 0L,
    val lastWatched: Long = System.currentTimeMillis()
)
