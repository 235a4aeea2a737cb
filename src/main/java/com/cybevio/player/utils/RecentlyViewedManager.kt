/*
 * Keeps three most-recent-first lists of viewed ids (channels, movies, series) in memory and
 * mirrors them to JSON files in the app's private files directory. Reads turn the stored ids back
 * into Channel objects by looking them up in SecureContentCache. initialize should run before any
 * add or read; until it does, the lists start empty. Each add or clear changes the in-memory lists
 * and then rewrites all three files. All state lives in this singleton object.
 */
package com.cybevio.player.utils

import android.content.Context
import android.util.Log
import com.cybevio.player.data.model.Channel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object RecentlyViewedManager {
    private const val RECENT_DIR = "recently_viewed"
    private const val CHANNELS_FILE = "recent_channels.json"
    private const val MOVIES_FILE = "recent_movies.json"
    private const val SERIES_FILE = "recent_series.json"
    /**
     * Cap for each list on its own. For example, a list holding 20 ids grows to 21 when a new id
     * is added, and is then cut back to 20 by dropping the oldest, last entry.
     */
    private const val MAX_RECENT_ITEMS = 20
    
    /**
     * Position in the list, not timestamp, decides recency; nothing here sorts by or reads the
     * timestamp, it is only stored with the id.
     */
    data class RecentItem(
        val id: String,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * These are var because loading and trimming swap in new list objects rather than changing the
     * current ones.
     */
    private var recentChannels: MutableList<RecentItem> = mutableListOf()
    private var recentMovies: MutableList<RecentItem> = mutableListOf()
    private var recentSeries: MutableList<RecentItem> = mutableListOf()
    
    private val gson = Gson()
    
    /**
     * If this is skipped, the next add saves lists holding only new items, and that replaces
     * whatever the files held from earlier sessions.
     */
    fun initialize(context: Context) {
        loadFromDisk(context)
    }
    
    private fun loadFromDisk(context: Context) {
        try {
            val dir = File(context.filesDir, RECENT_DIR)
            
            // A missing directory means nothing was ever saved, so the lists keep their current
            // contents.
            if (!dir.exists()) {
                Log.d("RecentlyViewedManager", "No recent items directory found")
                return
            }
            
            // The TypeToken keeps the generic element type, so Gson builds RecentItem objects
            // instead of generic maps.
            val listType = object : TypeToken<List<RecentItem>>() {}.type
            
            val channelsFile = File(dir, CHANNELS_FILE)
            if (channelsFile.exists()) {
                val json = FileIo.readText(channelsFile)
                // Gson returns null for empty JSON, so this falls back to an empty list; it is
                // copied into a mutable list so later adds can change it.
                recentChannels = (gson.fromJson<List<RecentItem>>(json, listType) ?: emptyList()).toMutableList()
            }
            
            val moviesFile = File(dir, MOVIES_FILE)
            if (moviesFile.exists()) {
                val json = FileIo.readText(moviesFile)
                recentMovies = (gson.fromJson<List<RecentItem>>(json, listType) ?: emptyList()).toMutableList()
            }
            
            val seriesFile = File(dir, SERIES_FILE)
            if (seriesFile.exists()) {
                val json = FileIo.readText(seriesFile)
                recentSeries = (gson.fromJson<List<RecentItem>>(json, listType) ?: emptyList()).toMutableList()
            }
            
            Log.d("RecentlyViewedManager", "📂 Recent items loaded from disk: ${recentChannels.size} channels, ${recentMovies.size} movies, ${recentSeries.size} series")
            
        } catch (e: Exception) {
            // Files are read one after another, so if a read or parse fails, lists loaded earlier
            // keep their new contents and later ones keep their previous contents.
            Log.e("RecentlyViewedManager", "Failed to load recent items from disk", e)
        }
    }
    
    /**
     * All three files are rewritten on every call, even when only one list changed.
     */
    private fun saveToDisk(context: Context) {
        try {
            val dir = File(context.filesDir, RECENT_DIR)
            // The directory is created on the first save.
            if (!dir.exists()) {
                dir.mkdirs()
            }
            
            File(dir, CHANNELS_FILE).apply {
                FileIo.writeText(this, gson.toJson(recentChannels))
            }
            
            File(dir, MOVIES_FILE).apply {
                FileIo.writeText(this, gson.toJson(recentMovies))
            }
            
            File(dir, SERIES_FILE).apply {
                FileIo.writeText(this, gson.toJson(recentSeries))
            }
            
            Log.d("RecentlyViewedManager", "💾 Recent items saved to disk: ${recentChannels.size} channels, ${recentMovies.size} movies, ${recentSeries.size} series")
            
        } catch (e: Exception) {
            Log.e("RecentlyViewedManager", "Failed to save recent items to disk", e)
        }
    }
    
    fun addRecentChannel(context: Context, channelId: String) {
        // Removing any existing entry first keeps ids unique and moves a repeat to the front. For
        // example, [a, b, c] with b added becomes [b, a, c].
        recentChannels.removeAll { it.id == channelId }
        recentChannels.add(0, RecentItem(channelId))
        if (recentChannels.size > MAX_RECENT_ITEMS) {
            recentChannels = recentChannels.take(MAX_RECENT_ITEMS).toMutableList()
        }
        // The write runs on the calling thread, after the list is already updated.
        saveToDisk(context)
        Log.d("RecentlyViewedManager", "✅ Added channel to recent: $channelId")
    }
    
    /**
     * Same dedupe, prepend, trim and save steps as addRecentChannel, applied to the movie list.
     */
    fun addRecentMovie(context: Context, movieId: String) {
        recentMovies.removeAll { it.id == movieId }
        recentMovies.add(0, RecentItem(movieId))
        if (recentMovies.size > MAX_RECENT_ITEMS) {
            recentMovies = recentMovies.take(MAX_RECENT_ITEMS).toMutableList()
        }
        saveToDisk(context)
        Log.d("RecentlyViewedManager", "✅ Added movie to recent: $movieId")
    }
    
    /**
     * Same steps as addRecentChannel, applied to the series list.
     */
    fun addRecentSeries(context: Context, seriesId: String) {
        recentSeries.removeAll { it.id == seriesId }
        recentSeries.add(0, RecentItem(seriesId))
        if (recentSeries.size > MAX_RECENT_ITEMS) {
            recentSeries = recentSeries.take(MAX_RECENT_ITEMS).toMutableList()
        }
        saveToDisk(context)
        Log.d("RecentlyViewedManager", "✅ Added series to recent: $seriesId")
    }
    
    fun clearAllRecent(context: Context) {
        recentChannels.clear()
        recentMovies.clear()
        recentSeries.clear()
        // Saving emptied lists leaves each file holding an empty JSON array; the files are not
        // deleted.
        saveToDisk(context)
        Log.d("RecentlyViewedManager", "🗑️ All recent items cleared")
    }
    
    fun getAllRecentCount(): Int {
        // Counts stored ids, including ones missing from the cache, so this can be larger than the
        // combined results of the getRecent methods.
        return recentChannels.size + recentMovies.size + recentSeries.size
    }
    
    fun getRecentChannels(): List<Channel> {
        Log.d("RecentlyViewedManager", "📺 Getting recent channels...")
        Log.d("RecentlyViewedManager", "   Recent IDs: ${recentChannels.map { it.id }}")
        Log.d("RecentlyViewedManager", "   SecureContentCache has ${SecureContentCache.getLiveChannels().size} channels")
        
        // Keeps recency order. Each id is found by a linear search of the cache list. Ids not in
        // the cache are skipped in the result but stay stored.
        val channels = recentChannels.mapNotNull { item ->
            val found = SecureContentCache.getLiveChannels().find { it.id == item.id }
            if (found != null) {
                Log.d("RecentlyViewedManager", "   ✅ Found recent: ${found.name} (${found.id})")
            }
            found
        }
        
        Log.d("RecentlyViewedManager", "📺 Returning ${channels.size} recent channels")
        return channels
    }
    
    fun getRecentMovies(): List<Channel> {
        Log.d("RecentlyViewedManager", "🎬 Getting recent movies...")
        Log.d("RecentlyViewedManager", "   Recent IDs: ${recentMovies.map { it.id }}")
        Log.d("RecentlyViewedManager", "   SecureContentCache has ${SecureContentCache.getMovies().size} movies")
        
        // Same lookup as getRecentChannels, against the movie cache.
        val movies = recentMovies.mapNotNull { item ->
            val found = SecureContentCache.getMovies().find { it.id == item.id }
            if (found != null) {
                Log.d("RecentlyViewedManager", "   ✅ Found recent: ${found.name} (${found.id})")
            }
            found
        }
        
        Log.d("RecentlyViewedManager", "🎬 Returning ${movies.size} recent movies")
        return movies
    }
    
    fun getRecentSeries(): List<Channel> {
        Log.d("RecentlyViewedManager", "📺 Getting recent series...")
        Log.d("RecentlyViewedManager", "   Recent IDs: ${recentSeries.map { it.id }}")
        Log.d("RecentlyViewedManager", "   SecureContentCache has ${SecureContentCache.getSeries().size} series")
        
        // Same lookup, against the series cache; each method returns Channel objects.
        val series = recentSeries.mapNotNull { item ->
            val found = SecureContentCache.getSeries().find { it.id == item.id }
            if (found != null) {
                Log.d("RecentlyViewedManager", "   ✅ Found recent: ${found.name} (${found.id})")
            }
            found
        }
        
        Log.d("RecentlyViewedManager", "📺 Returning ${series.size} recent series")
        return series
    }
}
