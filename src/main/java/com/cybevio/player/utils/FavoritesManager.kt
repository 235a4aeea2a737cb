/*
 * Keeps three in-memory sets of favorite IDs, for live channels, movies and series, and mirrors
 * them to three JSON files in a favorites folder under the app's files directory. The sets start
 * empty, and initialize fills them from the saved files. Each add, remove, toggle or clear changes
 * one set and then rewrites all three files. The getters store no objects of their own: they
 * filter the lists held by SecureContentCache down to entries whose id is in the matching set, so
 * their results depend on what that cache holds at the time.
 */
package com.cybevio.player.utils

import android.content.Context
import android.util.Log
import com.cybevio.player.data.model.Channel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object FavoritesManager {

    private const val FAVORITES_DIR = "favorites"
    private const val CHANNELS_FILE = "favorite_channels.json"
    private const val MOVIES_FILE = "favorite_movies.json"
    private const val SERIES_FILE = "favorite_series.json"

    /**
     * One shared Gson instance serves both reading and writing, and each set is stored as a plain
     * JSON array of strings.
     */
    private val gson = Gson()

    /**
     * Sets drop duplicates, so adding an ID twice still stores it once. These are var because
     * loading replaces each set with a new one rather than filling the existing one.
     */
    private var favoriteChannels = mutableSetOf<String>()
    private var favoriteMovies   = mutableSetOf<String>()
    private var favoriteSeries   = mutableSetOf<String>()

    /* ───── Initialization ───── */

    fun initialize(context: Context) {
        loadFromDisk(context)
    }

    /**
     * A missing folder leaves all three sets untouched, and a missing single file leaves only its
     * own set untouched. Gson yields null for an empty file, which the elvis turns into an empty
     * set. Files are read in the order channels, movies, series, so an exception on one, such as
     * malformed JSON, keeps the sets already replaced and skips the rest, and the error is only
     * logged.
     */
    private fun loadFromDisk(context: Context) {
        try {
            val dir = File(context.filesDir, FAVORITES_DIR)
            if (!dir.exists()) {
                Log.d("FavoritesManager", "No favorites directory found")
                return
            }

            // The TypeToken carries the generic List<String> type, which Gson needs to build a
            // list of strings instead of a raw list.
            val typeToken = object : TypeToken<List<String>>() {}.type

            File(dir, CHANNELS_FILE).let { if (it.exists()) favoriteChannels = (gson.fromJson<List<String>>(it.readText(), typeToken) ?: emptyList()).toMutableSet() }
            File(dir, MOVIES_FILE).let   { if (it.exists()) favoriteMovies   = (gson.fromJson<List<String>>(it.readText(), typeToken) ?: emptyList()).toMutableSet() }
            File(dir, SERIES_FILE).let   { if (it.exists()) favoriteSeries   = (gson.fromJson<List<String>>(it.readText(), typeToken) ?: emptyList()).toMutableSet() }

            Log.d("FavoritesManager", "📂 Favorites loaded from disk: ${favoriteChannels.size} channels, ${favoriteMovies.size} movies, ${favoriteSeries.size} series")

        } catch (e: Exception) {
            Log.e("FavoritesManager", "Failed to load favorites from disk", e)
        }
    }

    /**
     * Rewrites all three files on every call, even when only one set changed. On failure the error
     * is logged and the in-memory sets stay as they are, so memory and disk can differ until the
     * next successful save.
     */
    private fun saveToDisk(context: Context) {
        try {
            val dir = File(context.filesDir, FAVORITES_DIR)
            if (!dir.exists()) dir.mkdirs()

            // Sets are turned into lists so Gson writes a JSON array, the same shape loadFromDisk
            // reads back.
            File(dir, CHANNELS_FILE).writeText(gson.toJson(favoriteChannels.toList()))
            File(dir, MOVIES_FILE).writeText(gson.toJson(favoriteMovies.toList()))
            File(dir, SERIES_FILE).writeText(gson.toJson(favoriteSeries.toList()))

            Log.d("FavoritesManager", "💾 Favorites saved to disk: ${favoriteChannels.size} channels, ${favoriteMovies.size} movies, ${favoriteSeries.size} series")
        } catch (e: Exception) {
            Log.e("FavoritesManager", "Failed to save favorites to disk", e)
        }
    }

    /* ───── Favorites I/O ───── */

    fun addFavoriteChannel(context: Context, channelId: String) {
        // Adding an ID that is already present leaves the set unchanged, but the files are still
        // rewritten.
        favoriteChannels.add(channelId)
        saveToDisk(context)
        Log.d("FavoritesManager", "✅ Added channel to favorites: $channelId")
    }

    fun addFavoriteMovie(context: Context, movieId: String) {
        favoriteMovies.add(movieId)
        saveToDisk(context)
        Log.d("FavoritesManager", "✅ Added movie to favorites: $movieId")
    }

    fun addFavoriteSeries(context: Context, seriesId: String) {
        favoriteSeries.add(seriesId)
        saveToDisk(context)
        Log.d("FavoritesManager", "✅ Added series to favorites: $seriesId")
    }

    fun removeFavoriteChannel(context: Context, channelId: String) {
        // Removing an ID that is not present leaves the set unchanged, but the files are still
        // rewritten.
        favoriteChannels.remove(channelId)
        saveToDisk(context)
        Log.d("FavoritesManager", "❌ Removed channel from favorites: $channelId")
    }

    fun removeFavoriteMovie(context: Context, movieId: String) {
        favoriteMovies.remove(movieId)
        saveToDisk(context)
        Log.d("FavoritesManager", "❌ Removed movie from favorites: $movieId")
    }

    fun removeFavoriteSeries(context: Context, seriesId: String) {
        favoriteSeries.remove(seriesId)
        saveToDisk(context)
        Log.d("FavoritesManager", "❌ Removed series from favorites: $seriesId")
    }

    fun isFavoriteChannel(channelId: String): Boolean {
        return favoriteChannels.contains(channelId)
    }

    fun isFavoriteMovie(movieId: String): Boolean {
        return favoriteMovies.contains(movieId)
    }

    fun isFavoriteSeries(seriesId: String): Boolean {
        return favoriteSeries.contains(seriesId)
    }

    /**
     * Returns the new state: false when the channel was a favorite and has been removed, true when
     * it has been added.
     */
    fun toggleFavoriteChannel(context: Context, channelId: String): Boolean {
        return if (isFavoriteChannel(channelId)) {
            removeFavoriteChannel(context, channelId)
            false
        } else {
            addFavoriteChannel(context, channelId)
            true
        }
    }

    fun toggleFavoriteMovie(context: Context, movieId: String): Boolean {
        return if (isFavoriteMovie(movieId)) {
            removeFavoriteMovie(context, movieId)
            false
        } else {
            addFavoriteMovie(context, movieId)
            true
        }
    }

    fun toggleFavoriteSeries(context: Context, seriesId: String): Boolean {
        return if (isFavoriteSeries(seriesId)) {
            removeFavoriteSeries(context, seriesId)
            false
        } else {
            addFavoriteSeries(context, seriesId)
            true
        }
    }

    /* ───── Convenience getters ───── */

    fun getFavoriteChannels(): List<Channel> {
        Log.d("FavoritesManager", "📺 Getting favorite channels...")
        Log.d("FavoritesManager", "   Favorite IDs: ${favoriteChannels.toList()}")
        Log.d("FavoritesManager", "   SecureContentCache has ${SecureContentCache.liveChannels.size} channels")
        
        // filter keeps the cache's order, so favorites come back in catalog order, not the order
        // they were added. IDs saved in the set but absent from the cache are left out of the
        // result, yet they stay in the set.
        val result = SecureContentCache.liveChannels.filter { channel ->
            val isFavorite = favoriteChannels.contains(channel.id)
            if (isFavorite) {
                Log.d("FavoritesManager", "   ✅ Found favorite: ${channel.name} (${channel.id})")
            }
            isFavorite
        }
        
        Log.d("FavoritesManager", "📺 Returning ${result.size} favorite channels")
        return result
    }

    fun getFavoriteMovies(): List<Channel> {
        Log.d("FavoritesManager", "🎬 Getting favorite movies...")
        Log.d("FavoritesManager", "   Favorite IDs: ${favoriteMovies.toList()}")
        Log.d("FavoritesManager", "   SecureContentCache has ${SecureContentCache.movies.size} movies")
        
        // Movies are looked up in the cache's movies list and returned as Channel objects, matched
        // by id in the same way as channels.
        val result = SecureContentCache.movies.filter { movie ->
            val isFavorite = favoriteMovies.contains(movie.id)
            if (isFavorite) {
                Log.d("FavoritesManager", "   ✅ Found favorite: ${movie.name} (${movie.id})")
            }
            isFavorite
        }
        
        Log.d("FavoritesManager", "🎬 Returning ${result.size} favorite movies")
        return result
    }

    fun getFavoriteSeries(): List<Channel> {
        Log.d("FavoritesManager", "📺 Getting favorite series...")
        Log.d("FavoritesManager", "   Favorite IDs: ${favoriteSeries.toList()}")
        Log.d("FavoritesManager", "   SecureContentCache has ${SecureContentCache.series.size} series")
        
        // Series come from the cache's series list, also as Channel objects matched by id.
        val result = SecureContentCache.series.filter { series ->
            val isFavorite = favoriteSeries.contains(series.id)
            if (isFavorite) {
                Log.d("FavoritesManager", "   ✅ Found favorite: ${series.name} (${series.id})")
            }
            isFavorite
        }
        
        Log.d("FavoritesManager", "📺 Returning ${result.size} favorite series")
        return result
    }

    /* ───── Optional helpers ───── */

    fun getAllFavoritesCount(): Int = favoriteChannels.size + favoriteMovies.size + favoriteSeries.size

    /**
     * Empties all three sets and then writes three empty JSON arrays, so a later initialize loads
     * nothing back.
     */
    fun clearAllFavorites(context: Context) {
        favoriteChannels.clear()
        favoriteMovies.clear()
        favoriteSeries.clear()
        saveToDisk(context)
        Log.d("FavoritesManager", "🗑️ All favorites cleared")
    }
}
