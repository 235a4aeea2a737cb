/*
 * Hands out one shared Room database, built lazily under a lock, and exposes its three DAOs
 * through getters that build it on first use. closeDatabase closes the instance and clears the
 * field, so the next getter call opens a fresh one.
 */
package com.cybevio.player.di

import android.content.Context
import androidx.room.Room
import com.cybevio.player.data.database.CategoryDao
import com.cybevio.player.data.database.ChannelDao
import com.cybevio.player.data.database.CybeVioDatabase
import com.cybevio.player.data.database.PlaylistDao

/**
 * Simple Dependency Injection Module
 */
object DatabaseModule {
    
    @Volatile
    private var databaseInstance: CybeVioDatabase? = null
    
    fun getDatabase(context: Context): CybeVioDatabase {
        return databaseInstance ?: synchronized(this) {
            // A thread that waited for the lock takes the instance built meanwhile.
            databaseInstance?.let { return it }
            // The application context keeps the database from holding on to an activity.
            // fallbackToDestructiveMigration drops and recreates the tables when the schema
            // version changes and no migration is given.
            val instance = Room.databaseBuilder(
                context.applicationContext,
                CybeVioDatabase::class.java,
                "fire_iptv_database"
            )
            .fallbackToDestructiveMigration()
            .build()
            
            databaseInstance = instance
            instance
        }
    }

    /**
     * After this, any getter call builds and opens a new instance.
     */
    fun closeDatabase() {
        databaseInstance?.close()
        databaseInstance = null
    }
    
    fun getChannelDao(context: Context): ChannelDao {
        return getDatabase(context).channelDao()
    }
    
    fun getCategoryDao(context: Context): CategoryDao {
        return getDatabase(context).categoryDao()
    }
    
    fun getPlaylistDao(context: Context): PlaylistDao {
        return getDatabase(context).playlistDao()
    }
}
