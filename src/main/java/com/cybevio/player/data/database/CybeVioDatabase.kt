/*
 * Room database at schema version 1 over the Channel, Category and WatchHistory tables, using
 * Converters for column types. Room generates the implementation, and each abstract method returns
 * one of its four DAOs.
 */
package com.cybevio.player.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.cybevio.player.data.model.Category
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.WatchHistory

@Database(entities = [Channel::class, Category::class, WatchHistory::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class CybeVioDatabase : RoomDatabase() {

    abstract fun watchHistoryDao(): WatchHistoryDao

    abstract fun channelDao(): ChannelDao

    abstract fun categoryDao(): CategoryDao

    abstract fun playlistDao(): PlaylistDao
}
