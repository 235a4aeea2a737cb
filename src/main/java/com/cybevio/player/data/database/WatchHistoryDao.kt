/*
 * Room access to the watch_history table. The two recent-list queries return Flows sorted newest
 * first by lastWatchedAt and cut to the given limit. Lookups, writes and the count are suspend
 * calls.
 */
package com.cybevio.player.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cybevio.player.data.model.WatchHistory

import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    
    @Query("SELECT * FROM watch_history ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecent(limit: Int = 20): Flow<List<WatchHistory>>
    
    @Query("SELECT * FROM watch_history WHERE contentId = :contentId")
    suspend fun getByContentId(contentId: String): WatchHistory?
    
    @Query("SELECT * FROM watch_history WHERE contentType = :type ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecentByType(type: String, limit: Int = 10): Flow<List<WatchHistory>>
    
    /**
     * REPLACE makes an insert that conflicts with an existing row overwrite it, so this one call
     * both adds and updates entries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(watchHistory: WatchHistory)
    
    @Query("DELETE FROM watch_history WHERE contentId = :contentId")
    suspend fun delete(contentId: String)
    
    @Query("DELETE FROM watch_history")
    suspend fun deleteAll()
    
    @Query("SELECT COUNT(*) FROM watch_history")
    suspend fun count(): Int
}
