/*
 * Holds one playlist source's address, type and optional login, with update time defaulting to
 * creation time.
 */
package com.cybevio.player.data.model

data class Playlist(
    val id: Long = 0,
    val name: String,
    val url: String,
    val type: PlaylistType,
    val username: String? = null,
    val password: String? = null,
    val isActive: Boolean = true,
    val lastUpdated: Long = System.currentTimeMillis(),
    val channelCount: Int = 0
)
