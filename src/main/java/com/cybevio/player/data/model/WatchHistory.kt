/*
 * Room entity with one row per contentId, holding playback position, duration and the time the
 * content was last watched.
 */
package com.cybevio.player.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lastWatched is stored in the column lastWatchedAt, so queries must use that column name.
 */
@Entity(tableName = "watch_history")
data class WatchHistory(
    @PrimaryKey
    val contentId: String,
    val contentType: String,
    val title: String,
    val posterUrl: String? = null,
    val position: Long = 0L,
    val duration: Long = 0L,
    @ColumnInfo(name = "lastWatchedAt")
    val lastWatched: Long = System.currentTimeMillis()
)
