/*
 * Room categories row keyed by name alone, so category names are unique across playlists.
 */
package com.cybevio.player.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class Category(
    @PrimaryKey
    val name: String,
    val playlistId: Long,
    val channelCount: Int = 0,
    val icon: String? = null
)
