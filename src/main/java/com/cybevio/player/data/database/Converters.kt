/*
 * Lets Room store PlaylistType as its constant name; valueOf throws on any unrecognised name.
 */
package com.cybevio.player.data.database

import androidx.room.TypeConverter
import com.cybevio.player.data.model.PlaylistType

class Converters {

    @TypeConverter
    fun fromPlaylistType(type: PlaylistType): String {
        return type.name
    }

    @TypeConverter
    fun toPlaylistType(type: String): PlaylistType {
        return PlaylistType.valueOf(type)
    }
}
