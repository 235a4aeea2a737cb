/*
 * Channel record that Room stores in the favorites table, keyed by id; an unset category defaults
 * to General and isLive to true.
 */
package com.cybevio.player.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Channel(
    @PrimaryKey
    val id: String,
    val name: String,
    val url: String,
    val logo: String? = null,
    val category: String = "General",
    val groupTitle: String? = null,
    val playlistId: Long,
    val epgId: String? = null,
    val isLive: Boolean = true,
    val isFavorite: Boolean = false,
    val lastWatched: Long = 0,
    val duration: String? = null
)
