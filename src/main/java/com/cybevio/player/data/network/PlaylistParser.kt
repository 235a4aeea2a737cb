/*
 * Fetches live channels, movies, series and episodes from a server's player_api.php endpoint and
 * turns each entry into a Channel whose playback URL is built from the base URL, username and
 * password. Public suspend methods build a query URL and, where they use withContext, move to the
 * IO dispatcher. They then read either a whole response string through XtreamApiClient or an
 * HttpURLConnection stream, and pass it to a parser method. Category ids are turned into names
 * through a map loaded from the matching categories action before the main list is requested.
 * Exceptions are caught, logged and turned into empty or partial lists, null, false or a one-entry
 * category list. The series stream parser also fills a cache shared by all instances, which
 * getCachedSeriesMetadata reads, so that lookup finds a series only after a series list containing
 * it has been parsed.
 */
package com.cybevio.player.data.network

import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.MovieInfo
import com.cybevio.player.data.model.Playlist
import com.cybevio.player.data.model.PlaylistType
import com.cybevio.player.data.network.xtream.XtreamApiClient
import com.cybevio.player.data.network.xtream.XtreamAuthResponse
import com.cybevio.player.data.network.xtream.XtreamCategory
import com.cybevio.player.data.network.xtream.XtreamChannel
import com.cybevio.player.data.network.xtream.XtreamMovie
import com.cybevio.player.data.network.xtream.XtreamSeries
import com.cybevio.player.data.network.xtream.XtreamSeriesInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds no instance state. All per-call data travels through parameters, and the only shared state
 * is the series metadata cache in the companion object.
 */
class PlaylistParser {

    /**
     * Builds a category id to name map from one categories action, such as get_vod_categories or
     * get_series_categories. A failed request or unparseable body is logged and yields an empty
     * map rather than an exception. Callers then fall back to the per-item category_name or to a
     * fixed default.
     */
    private fun loadCategoryMap(baseUrl: String, username: String, password: String, action: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        try {
            val url = "$baseUrl/player_api.php?username=$username&password=$password&action=$action"
            val json = XtreamApiClient.makeHttpRequest(url, 3)
            val categories: List<XtreamCategory> = Gson().fromJson(json, object : TypeToken<List<XtreamCategory>>() {}.type)
            // Entries missing either the id or the name are dropped. If two entries share an id,
            // the later name overwrites the earlier one.
            categories.forEach { cat -> if (cat.category_id != null && cat.category_name != null) map[cat.category_id] = cat.category_name }
            android.util.Log.d("PlaylistParser", "Loaded ${map.size} categories for $action")
        } catch (e: Exception) {
            android.util.Log.w("PlaylistParser", "Failed to load categories for $action: ${e.message}")
        }
        return map
    }
    
    /**
     * Loads the category map first, then the full live stream list as one in-memory string, and
     * converts it with parseXtreamChannelsJson. Unlike movies and series, the response is not
     * streamed.
     */
    suspend fun parseXtreamLiveChannels(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        val baseUrl = playlist.url.removeSuffix("/")
        // A playlist without a username or password returns an empty list before any request is
        // made.
        val user = playlist.username ?: return@withContext emptyList()
        val pass = playlist.password ?: return@withContext emptyList()
        
        try {
            // FIRST: Load categories and build category map
            val categoryMap = mutableMapOf<String, String>()
            // Wrapped in its own try so that a failed category request only leaves the map empty.
            // It does not abort the channel request that follows, and channels then use their own
            // category_name or "General".
            try {
                val categoriesUrl = "$baseUrl/player_api.php?username=$user&password=$pass&action=get_live_categories"
                val catJson = XtreamApiClient.makeHttpRequest(categoriesUrl)
                val categories: List<XtreamCategory> = 
                    Gson().fromJson(catJson, object : TypeToken<List<XtreamCategory>>() {}.type)
                
                categories.forEach { cat ->
                    if (cat.category_id != null && cat.category_name != null) {
                        categoryMap[cat.category_id] = cat.category_name
                    }
                }
                android.util.Log.d("PlaylistParser", "Built category map with ${categoryMap.size} entries")
            } catch (e: Exception) {
                android.util.Log.w("PlaylistParser", "Failed to load category map: ${e.message}")
            }
            
            // SECOND: Get channels
            android.util.Log.d("PlaylistParser", "Requesting live channels...")
            // The credentials are placed in the query string unencoded, so they reach the server
            // exactly as stored on the playlist.
            val url = "$baseUrl/player_api.php?username=$user&password=$pass&action=get_live_streams"
            val jsonResponse = XtreamApiClient.makeHttpRequest(url)
            android.util.Log.d("PlaylistParser", "Live channels response: ${jsonResponse.length} chars")
            
            // The playlist id is passed through so that every Channel is tied back to its owning
            // playlist.
            parseXtreamChannelsJson(jsonResponse, playlist.id, baseUrl, user, pass, categoryMap)
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Live channels error: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Loads the VOD category map, then opens its own connection and streams the movie array
     * through parseXtreamMoviesStream. The whole body is never held in memory as a string.
     */
    suspend fun parseXtreamMovies(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        val baseUrl = playlist.url.removeSuffix("/")
        val user = playlist.username ?: return@withContext emptyList()
        val pass = playlist.password ?: return@withContext emptyList()
        
        try {
            // FIRST: Load categories and build category map
            val url = "$baseUrl/player_api.php?username=$user&password=$pass&action=get_vod_streams"
            android.util.Log.d("PlaylistParser", "\uD83C\uDFAC Requesting movies from: ${url.replace("password=$pass", "password=***")}")
            // Called before the connection is opened, so the categories request finishes before
            // the large movie response starts downloading.
            val categoryMap = loadCategoryMap(baseUrl, user, pass, "get_vod_categories")
            // SECOND: Establish HTTP connection and parse movies using streaming
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Allows 15 seconds to connect but 60 seconds between reads, because a large VOD list
            // may pause for long stretches while the server produces it.
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")
            
            val responseCode = connection.responseCode
            android.util.Log.d("PlaylistParser", "\uD83C\uDFAC Movies API HTTP Response: $responseCode for: ${url.replace("password=$pass", "password=***")}")
            
            // Any status other than exactly 200, including other 2xx codes and redirects that were
            // not followed, is treated as "no movies" and returns an empty list.
            if (responseCode != 200) {
                android.util.Log.w("PlaylistParser", "\uD83C\uDFAC Movies API returned HTTP $responseCode - no movies available")
                connection.disconnect()
                return@withContext emptyList()
            }
            
            // contentLength is -1 when the server sends no length, for example with chunked
            // encoding. In that case the megabyte figure in the log shows 0.
            val contentLength = connection.contentLength
            android.util.Log.d("PlaylistParser", "\uD83C\uDFAC Movies response content length: $contentLength bytes (${contentLength/1024/1024}MB)")
            
            // Only a log message. The streaming parser is used whatever the size, so a length
            // above 104857600 bytes changes nothing else.
            if (contentLength > 100 * 1024 * 1024) { // > 100MB
                android.util.Log.w("PlaylistParser", "\uD83C\uDFAC \u26A0\uFE0F Large response detected (${contentLength/1024/1024}MB) - using streaming parser")
            }
            
            // Use streaming parser
            val movies = parseXtreamMoviesStream(connection.inputStream, playlist.id, baseUrl, user, pass, categoryMap)
            
            android.util.Log.d("PlaylistParser", "\uD83C\uDFAC Movies parsing completed: ${movies.size} movies found")
            movies
            
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "\uD83C\uDFAC Movies loading failed: ${e.message}", e)
            android.util.Log.w("PlaylistParser", "\uD83C\uDFAC Returning empty movies list due to error")
            emptyList()
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Without
            // it, memory exhaustion during parsing would escape the coroutine instead of yielding
            // an empty list.
            android.util.Log.e("PlaylistParser", "\uD83C\uDFAC \uD83D\uDCA5 OutOfMemoryError: Playlist too large!")
            android.util.Log.e("PlaylistParser", "\uD83C\uDFAC This playlist has too many movies. Consider:")
            android.util.Log.e("PlaylistParser", "\uD83C\uDFAC 1. Using a smaller playlist")
            android.util.Log.e("PlaylistParser", "\uD83C\uDFAC 2. Implementing pagination")
            android.util.Log.e("PlaylistParser", "\uD83C\uDFAC 3. Filtering by category")
            emptyList()
        }
    }
    
    /**
     * Mirrors parseXtreamMovies for the get_series action. Each resulting Channel stands for a
     * whole series, not a playable episode, and parsing also fills the series metadata cache.
     */
    suspend fun parseXtreamSeries(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        val baseUrl = playlist.url.removeSuffix("/")
        val user = playlist.username ?: return@withContext emptyList()
        val pass = playlist.password ?: return@withContext emptyList()

        // Handle large responses with streaming
        try {
            val url = "$baseUrl/player_api.php?username=$user&password=$pass&action=get_series"
            android.util.Log.d("PlaylistParser", "Requesting series...")
            val categoryMap = loadCategoryMap(baseUrl, user, pass, "get_series_categories")
            
            // Use HttpURLConnection for streaming
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")
            
            val responseCode = connection.responseCode
            android.util.Log.d("PlaylistParser", "HTTP $responseCode for: ${url.replace("password=$pass", "password=***")}")
            
            // Unlike the movie path, a non-200 status is thrown here and turned into an empty list
            // by the catch below.
            if (responseCode != 200) {
                throw Exception("HTTP Error $responseCode")
            }
            
            // Integer division yields 0 for responses under 1 MiB and for an unknown length of -1.
            android.util.Log.d("PlaylistParser", "\uD83D\uDCFA Series response size: ${connection.contentLength / 1024 / 1024}MB")
            
            // Stream parsing instead of loading all into memory
            parseXtreamSeriesStream(connection.inputStream, playlist.id, baseUrl, user, pass, categoryMap)
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Series error: ${e.message}", e)
            emptyList()
        } catch (e: OutOfMemoryError) {
            android.util.Log.e("PlaylistParser", "\uD83D\uDCFA \uD83D\uDCA5 OutOfMemoryError: Series playlist too large!")
            android.util.Log.e("PlaylistParser", "\uD83D\uDCFA Consider using pagination or filtering by category")
            emptyList()
        }
    }
    
    /**
     * Fetches one series' get_series_info document and streams it through parseSeriesInfoResponse.
     * That method closes the input stream when it finishes.
     */
    suspend fun parseXtreamSeriesEpisodes(playlist: Playlist, seriesId: String): List<Channel> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = playlist.url.removeSuffix("/")
            // Unlike the other playlist-based methods, missing credentials become empty strings
            // instead of ending early, so a request is still sent.
            val user = playlist.username ?: ""
            val pass = playlist.password ?: ""
            
            val episodesUrl = "$baseUrl/player_api.php?username=$user&password=$pass&action=get_series_info&series_id=$seriesId"
            android.util.Log.d("PlaylistParser", "Fetching series episodes from: ${episodesUrl.replace("password=$pass", "password=***")}")
            
            // Use HttpURLConnection for streaming
            val connection = URL(episodesUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are 30 seconds because a single series info document is far smaller
            // than a full catalogue.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")
            
            val responseCode = connection.responseCode
            // A non-200 status returns an empty list and leaves the stream unread.
            if (responseCode != 200) {
                android.util.Log.e("PlaylistParser", "HTTP error $responseCode for series info")
                return@withContext emptyList()
            }
            
            // Parse the response
            parseSeriesInfoResponse(connection.inputStream, playlist.id, baseUrl, user, pass, seriesId).also { episodes ->
                android.util.Log.d("PlaylistParser", "Parsed ${episodes.size} episodes for series $seriesId")
            }
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Error fetching series episodes: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Only XTREAM playlists produce channels, and only live ones. Every other PlaylistType yields
     * an empty list without any network call.
     */
    suspend fun parsePlaylist(playlist: Playlist): List<Channel> {
        return when (playlist.type) {
            PlaylistType.XTREAM -> parseXtreamLiveChannels(playlist)
            else -> emptyList()
        }
    }

    
    /**
     * Runs on whatever thread calls it, and the run block only wraps the expression. Callers must
     * already be off the main thread, which the two suspend wrappers below ensure through
     * Dispatchers.IO.
     */
    private fun validateXtreamAuthBlocking(baseUrl: String, username: String, password: String): Boolean = run {
        val cleanUrl = baseUrl.removeSuffix("/")
        try {
            val authUrl = "$cleanUrl/player_api.php?username=$username&password=$password"
            android.util.Log.d("PlaylistParser", "Validating auth: ${authUrl.replace("password=$password", "password=***")}")
            val json = XtreamApiClient.makeHttpRequest(authUrl, 3)
            val response: XtreamAuthResponse? = Gson().fromJson(json, XtreamAuthResponse::class.java)
            // A server counts as valid only when user_info is present, its status is exactly
            // "Active" (compared case-sensitively), and server_info is present. A null Gson result
            // from an empty body gives false.
            val valid = response?.user_info != null && response.user_info.status == "Active" && response.server_info != null
            android.util.Log.d("PlaylistParser", "Auth valid: $valid")
            valid
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Auth validation failed for $cleanUrl: ${e.message}")
            false
        }
    }

    /**
     * Moves the blocking check to Dispatchers.IO so it can be called from the main thread.
     */
    suspend fun validateXtreamAuth(serverUrl: String, username: String, password: String): Boolean {
        return withContext(Dispatchers.IO) { validateXtreamAuthBlocking(serverUrl, username, password) }
    }

    
    /**
     * Tries the URLs strictly in list order and returns the first one that validates, paired with
     * true. If none do, it returns (false, null). Because the checks run one after another,
     * unreachable URLs add their full request time before the next is tried.
     */
    suspend fun validateXtreamAuthWithBackup(
        serverUrls: List<String>,
        username: String,
        password: String
    ): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        for (serverUrl in serverUrls) {
            // Empty entries are skipped without a request.
            if (serverUrl.isNullOrEmpty()) continue
            if (validateXtreamAuthBlocking(serverUrl, username, password)) {
                return@withContext Pair(true, serverUrl)
            }
        }
        Pair(false, null)
    }

    
    /**
     * Returns display names only, with "ALL" always first and the server's categories after it in
     * response order. Category ids are not returned, so callers can match only on names.
     */
    suspend fun getXtreamLiveCategories(playlist: Playlist): List<String> = withContext(Dispatchers.IO) {
        val baseUrl = playlist.url.removeSuffix("/")
        // Missing credentials give an empty list. A failed request gives listOf("ALL") instead, so
        // the two cases can be told apart.
        val username = playlist.username ?: return@withContext emptyList()
        val password = playlist.password ?: return@withContext emptyList()
        
        try {
            android.util.Log.d("PlaylistParser", "Requesting live categories...")
            val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_live_categories"
            val jsonResponse = XtreamApiClient.makeHttpRequest(url)
            android.util.Log.d("PlaylistParser", "Live categories response: ${jsonResponse.length} chars")
            
            val gson = Gson()
            val categories: List<XtreamCategory> = gson.fromJson(jsonResponse, object : TypeToken<List<XtreamCategory>>() {}.type)
            
            val categoryNames = mutableListOf<String>()
            // "ALL" is added unconditionally, so a successful reply with no categories still
            // yields a one-element list.
            categoryNames.add("ALL") // Always add ALL as first option
            
            // Blank or null names are dropped. Duplicate names are kept, so the list may repeat a
            // name.
            categories.forEach { cat ->
                if (!cat.category_name.isNullOrBlank()) {
                    categoryNames.add(cat.category_name)
                }
            }
            
            android.util.Log.d("PlaylistParser", "Loaded ${categoryNames.size} live categories: $categoryNames")
            categoryNames
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Live categories error: ${e.message}")
            // Falls back to just "ALL" so the UI always has at least one selectable category after
            // a failed request.
            listOf("ALL")
        }
    }
    
    /**
     * Same flow as getXtreamLiveCategories, using the get_series_categories action.
     */
    suspend fun getXtreamSeriesCategories(playlist: Playlist): List<String> = withContext(Dispatchers.IO) {
        val baseUrl = playlist.url.removeSuffix("/")
        val username = playlist.username ?: return@withContext emptyList()
        val password = playlist.password ?: return@withContext emptyList()
        
        try {
            android.util.Log.d("PlaylistParser", "Requesting series categories...")
            val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_categories"
            val jsonResponse = XtreamApiClient.makeHttpRequest(url)
            android.util.Log.d("PlaylistParser", "Series categories response: ${jsonResponse.length} chars")
            
            val gson = Gson()
            val categories: List<XtreamCategory> = gson.fromJson(jsonResponse, object : TypeToken<List<XtreamCategory>>() {}.type)
            
            val categoryNames = mutableListOf<String>()
            categoryNames.add("ALL") // Always add ALL as first option
            
            categories.forEach { cat ->
                if (!cat.category_name.isNullOrBlank()) {
                    categoryNames.add(cat.category_name)
                }
            }
            
            android.util.Log.d("PlaylistParser", "Loaded ${categoryNames.size} series categories: $categoryNames")
            categoryNames
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Series categories error: ${e.message}")
            listOf("ALL")
        }
    }
    
    /**
     * Calls the endpoint with no action, the same request used for auth validation, and returns
     * only the user_info sub-object, parsed with org.json rather than Gson.
     */
    suspend fun getXtreamUserInfo(playlist: Playlist): org.json.JSONObject? = withContext(Dispatchers.IO) {
        val baseUrl = playlist.url.removeSuffix("/")
        val username = playlist.username ?: ""
        val password = playlist.password ?: ""
        
        val url = "$baseUrl/player_api.php?username=$username&password=$password"
        
        try {
            android.util.Log.d("PlaylistParser", "Getting user info: ${url.replace("password=$password", "password=***")}")
            val jsonResponse = XtreamApiClient.makeHttpRequest(url)
            
            val jsonObject = org.json.JSONObject(jsonResponse)
            // optJSONObject returns null when user_info is absent or not an object, so the method
            // returns null in that case too.
            jsonObject.optJSONObject("user_info")
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Failed to get user info: ${e.message}", e)
            null
        }
    }
    /**
     * Not wrapped in withContext, so the request and the Thread.sleep below block whichever thread
     * or dispatcher the caller is on.
     */
    suspend fun getMovieInfo(baseUrl: String, username: String, password: String, vodId: String): MovieInfo? = run {
        try {
            val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_vod_info&vod_id=$vodId"
            android.util.Log.d("PlaylistParser", "Fetching movie info from: ${url.replace("password=$password", "password=***")}")
            
            // The response is retried once if it is shorter than 50 characters or contains the
            // exact text "info":[] with no spaces. The second response is used whatever it
            // contains.
            var jsonResponse = XtreamApiClient.makeHttpRequest(url)
            
            // Check for empty/failed response and retry once
            if (jsonResponse.length < 50 || jsonResponse.contains("\"info\":[]")) {
                android.util.Log.w("PlaylistParser", "Movie info response was empty, retrying once: $jsonResponse")
                // The 500 ms sleep blocks the current thread rather than suspending the coroutine.
                Thread.sleep(500) // Small delay before retry
                jsonResponse = XtreamApiClient.makeHttpRequest(url)
            }
            
            android.util.Log.d("PlaylistParser", "Movie info response length: ${jsonResponse.length} chars")
            android.util.Log.d("PlaylistParser", "Movie info response preview: ${jsonResponse.take(500)}")
            
            val gson = Gson()
            // Gson returns null for an empty body, which is logged and returned as null. Malformed
            // JSON throws and is caught below.
            val movieInfo = gson.fromJson(jsonResponse, MovieInfo::class.java)
            
            if (movieInfo == null) {
                android.util.Log.w("PlaylistParser", "Gson returned null - response may be empty or invalid JSON")
            } else {
                android.util.Log.d("PlaylistParser", "Successfully parsed MovieInfo object")
            }
            
            movieInfo
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Error getting movie info for $vodId: ${e.message}", e)
            null
        }
    }
    
    /**
     * Reuses the MovieInfo model for the get_series_info document, so only the fields MovieInfo
     * declares are kept. Unlike getMovieInfo, there is no retry.
     */
    suspend fun getSeriesInfo(baseUrl: String, username: String, password: String, seriesId: String): MovieInfo? = run {
        try {
            val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
            android.util.Log.d("PlaylistParser", "Fetching series info from: ${url.replace("password=$password", "password=***")}")
            
            val jsonResponse = XtreamApiClient.makeHttpRequest(url)
            android.util.Log.d("PlaylistParser", "Series info response length: ${jsonResponse.length} chars")
            android.util.Log.d("PlaylistParser", "Series info response preview: ${jsonResponse.take(500)}")
            
            val gson = Gson()
            // Fields of the series document that MovieInfo does not declare are ignored by Gson.
            val seriesInfo = gson.fromJson(jsonResponse, MovieInfo::class.java)
            
            if (seriesInfo == null) {
                android.util.Log.w("PlaylistParser", "Gson returned null for series $seriesId - response may be empty or invalid JSON")
            } else {
                android.util.Log.d("PlaylistParser", "Successfully parsed series info object: info=${seriesInfo.info != null}, movie_data=${seriesInfo.movie_data != null}")
            }
            
            seriesInfo
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Error getting series info for $seriesId: ${e.message}", e)
            null
        }
    }

    /**
     * Converts a full get_live_streams JSON array into live Channels. Gson parses the whole list
     * first, so a parse error yields an empty list. An exception during the loop returns the
     * channels added so far.
     */
    fun parseXtreamChannelsJson(json: String, playlistId: Long, baseUrl: String, username: String, password: String, categoryMap: Map<String, String>?): List<Channel> {
        val channels = mutableListOf<Channel>()
        try {
            val gson = Gson()
            android.util.Log.d("PlaylistParser", "Parsing live channels JSON...")
            // A null result, for example from an empty body, skips the loop and returns an empty
            // list.
            val xtreamChannels: List<XtreamChannel>? = gson.fromJson(json, object : TypeToken<List<XtreamChannel>>() {}.type)
            
            xtreamChannels?.let { list ->
                android.util.Log.d("PlaylistParser", "Parsed ${list.size} live channels")
                // The category is resolved in order: the map entry for the channel's category_id,
                // then the channel's own category_name, then "General". For example, category_id
                // "5" with map {"5" to "News"} gives "News". An id absent from the map with
                // category_name "Sports" gives "Sports".
                list.forEach { xc ->
                    val rawCat = if (!categoryMap.isNullOrEmpty() && xc.category_id != null) {
                        categoryMap[xc.category_id]
                    } else null
                    
                    // Fallback to xc.category_name if map lookup failed or map is empty
                    val category = rawCat ?: xc.category_name ?: "General"
                    
                    val channelName = xc.name ?: "Channel ${xc.stream_id}"
                    val streamUrl = "$baseUrl/live/$username/$password/${xc.stream_id}.ts"
                    
                    // The stream id becomes the Channel id, so ids are unique only within one
                    // playlist's live streams.
                    channels.add(Channel(
                        id = xc.stream_id.toString(),
                        name = channelName,
                        url = streamUrl,
                        logo = xc.stream_icon,
                        category = category,
                        groupTitle = null,
                        playlistId = playlistId,
                        epgId = xc.epg_channel_id,
                        isLive = true,
                        isFavorite = false,
                        lastWatched = 0L,
                        duration = null
                    ))
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Live channels JSON parsing failed", e)
        }
        return channels
    }
    
    /**
     * Reads a movie array from an in-memory string one element at a time. Unlike the stream
     * version, it stores the raw category_id as the category instead of a resolved name, and it
     * has no entry limit.
     */
    private fun parseXtreamMoviesJson(json: String, playlistId: Long, baseUrl: String, username: String, password: String): List<Channel> {
        val movies = mutableListOf<Channel>()
        try {
            val gson = Gson()
            // Use streaming parser for large JSON
            val reader = com.google.gson.stream.JsonReader(java.io.StringReader(json))
            
            // Expects the top-level JSON value to be an array. Any other shape throws on the first
            // call and the catch returns an empty list.
            reader.beginArray()
            while (reader.hasNext()) {
                try {
                    // Reading with the shared JsonReader advances it past exactly one array
                    // element per successful call.
                    val movie = gson.fromJson<XtreamMovie>(reader, XtreamMovie::class.java)
                    if (movie != null) {
                        val movieName = movie.name ?: "Movie ${movie.stream_id}"
                        // Movie URLs have the form base/movie/user/pass/streamId.ext, where ext is
                        // container_extension or "mp4" when that is missing.
                        val streamUrl = "$baseUrl/movie/$username/$password/${movie.stream_id}.${movie.container_extension ?: "mp4"}"
                        
                        movies.add(Channel(
                            id = movie.stream_id.toString(),
                            name = movieName,
                            url = streamUrl,
                            logo = movie.stream_icon ?: "",
                            category = movie.category_id ?: "Movies",
                            playlistId = playlistId,
                            isLive = false
                        ))
                    }
                } catch (e: Exception) {
                    // Skip malformed movie entries
                    android.util.Log.w("PlaylistParser", "Skipping malformed movie entry: ${e.message}")
                    // Moves the reader past the value at its current position so the loop can
                    // continue with the next element.
                    reader.skipValue()
                }
            }
            reader.close()
            
            android.util.Log.d("PlaylistParser", "Streaming parser loaded ${movies.size} movies")
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Movies JSON parsing failed", e)
        }
        return movies
    }
    
    /**
     * Streaming parser for large movie responses - processes directly from InputStream
     * without loading entire JSON into memory. Prevents OutOfMemoryError for large playlists.
     */
    fun parseXtreamMoviesStream(input: InputStream, playlistId: Long, baseUrl: String, username: String, password: String, categoryMap: Map<String, String>): List<Channel> {
        // Reads movies one element at a time from the open HTTP stream, so memory grows with the
        // number of Channels kept rather than with the response size.
        val movies = mutableListOf<Channel>()
        var reader: com.google.gson.stream.JsonReader? = null
        try {
            reader = com.google.gson.stream.JsonReader(java.io.InputStreamReader(input, Charsets.UTF_8))
            val gson = Gson()
            var count = 0
            // At most 20000 movies are returned. Further entries are left unread in the stream,
            // which is closed in the finally block.
            val maxMovies = 20000 // Safety limit
            
            reader.beginArray()
            while (reader.hasNext()) {
                // The limit check runs before reading each element, so exactly 20000 added movies
                // stop the loop even if more remain.
                if (count >= maxMovies) {
                    android.util.Log.w("PlaylistParser", "Movie limit reached, truncating at ${movies.size} entries")
                    break
                }
                try {
                    // A JSON null element deserializes to null and is skipped without counting
                    // toward the limit.
                    val movie = gson.fromJson<XtreamMovie>(reader, XtreamMovie::class.java)
                    if (movie != null) {
                        val movieName = movie.name ?: "Movie ${movie.stream_id}"
                        val streamUrl = "$baseUrl/movie/$username/$password/${movie.stream_id}.${movie.container_extension ?: "mp4"}"
                        
                        // The category is resolved in order: the movie's own category_name, then
                        // the map entry for its category_id, then "Movies". Empty strings count as
                        // missing at each step. For example, name "" with id "12" and map {"12" to
                        // "Action"} gives "Action".
                        var category = movie.category_name
                        if (category.isNullOrEmpty()) {
                            category = movie.category_id?.let { categoryMap[it] }
                        }
                        if (category.isNullOrEmpty()) {
                            category = "Movies"
                        }
                        
                        movies.add(Channel(
                            id = movie.stream_id.toString(),
                            name = movieName,
                            url = streamUrl,
                            logo = movie.stream_icon ?: "",
                            category = category,
                            playlistId = playlistId,
                            isLive = false
                        ))
                        // Only movies actually added are counted, so malformed or null entries do
                        // not use up the 20000 limit.
                        count++
                    }
                } catch (e: Exception) {
                    android.util.Log.w("PlaylistParser", "Skipping malformed movie entry: ${e.message}")
                    // If skipping the bad element also fails, the reader's position can no longer
                    // be trusted, so the loop ends and the movies collected so far are returned.
                    try { reader.skipValue() } catch(ignored: Exception) { break }
                }
            }
            android.util.Log.d("PlaylistParser", "Streaming parser loaded ${movies.size} movies")
        } catch (e: Exception) {
            // A broken connection or truncated body lands here. The movies parsed before the
            // failure are still returned rather than discarded.
            android.util.Log.e("PlaylistParser", "Movies stream parsing stopped after ${movies.size} movies", e)
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the connection's input
            // stream beneath it.
            reader?.close()
        }
        return movies
    }
    
    /**
     * Streaming parser for large series responses - processes directly from InputStream
     * without loading entire JSON into memory. Prevents OutOfMemoryError for large playlists.
     */
    fun parseXtreamSeriesStream(input: InputStream, playlistId: Long, baseUrl: String, username: String, password: String, categoryMap: Map<String, String>): List<Channel> {
        // Streams the series array the same way as parseXtreamMoviesStream, with a 20000 limit and
        // partial results on failure. It also records each parsed series in the shared metadata
        // cache.
        val series = mutableListOf<Channel>()
        var reader: com.google.gson.stream.JsonReader? = null
        try {
            reader = com.google.gson.stream.JsonReader(java.io.InputStreamReader(input, Charsets.UTF_8))
            val gson = Gson()
            var count = 0
            val maxSeries = 20000 // Safety limit
            
            reader.beginArray()
            while (reader.hasNext()) {
                if (count >= maxSeries) {
                    android.util.Log.w("PlaylistParser", "Series limit reached, truncating at ${series.size} entries")
                    break
                }
                try {
                    val xtreamSeries = gson.fromJson<XtreamSeries>(reader, XtreamSeries::class.java)
                    if (xtreamSeries != null) {
                        // Every parsed series is stored under its id as a string, overwriting any
                        // earlier entry for that id, including ones from other playlists. Nothing
                        // here removes entries, so the cache grows with each series list parsed.
                        seriesMetadataCache[xtreamSeries.series_id.toString()] = xtreamSeries
                        val title = xtreamSeries.name ?: "Series ${xtreamSeries.series_id}"
                        // The series URL has no file extension. It identifies the series rather
                        // than a playable file, and episodes are fetched separately through
                        // get_series_info.
                        val seriesUrl = "$baseUrl/series/$username/$password/${xtreamSeries.series_id}"
                        
                        // Same fallback order as movies: the series' own category_name, then the
                        // map by category_id, then "Series".
                        var group = xtreamSeries.category_name
                        if (group.isNullOrEmpty()) {
                            group = xtreamSeries.category_id?.let { categoryMap[it] }
                        }
                        if (group.isNullOrEmpty()) {
                            group = "Series"
                        }
                        
                        series.add(Channel(
                            id = xtreamSeries.series_id.toString(),
                            name = title,
                            url = seriesUrl,
                            logo = xtreamSeries.cover,
                            category = group,
                            playlistId = playlistId,
                            isLive = false
                        ))
                        count++
                    }
                } catch (e: Exception) {
                    android.util.Log.w("PlaylistParser", "Skipping malformed series entry: ${e.message}")
                    // Ends the loop if the reader cannot skip past a malformed entry, returning
                    // what has been collected so far.
                    try { reader.skipValue() } catch(ignored: Exception) { break }
                }
            }
            android.util.Log.d("PlaylistParser", "Streaming parser loaded ${series.size} series")
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Series stream parsing stopped after ${series.size} series", e)
        } finally {
            reader?.close()
        }
        return series
    }
    
    /**
     * Parses a whole series array held in a string and repairs a body that was cut off before its
     * closing bracket, with no entry limit and no category map.
     */
    private fun parseXtreamSeriesJson(json: String, playlistId: Long, baseUrl: String, username: String, password: String): List<Channel> {
        val series = mutableListOf<Channel>()
        try {
            android.util.Log.d("PlaylistParser", "Parsing series JSON...")
            
            // Handle potentially incomplete JSON
            val cleanedJson = if (json.endsWith("]")) {
                json
            } else {
                // Find the last complete object and close the array
                val lastObjectEnd = json.lastIndexOf("}")
                // If the body does not end in "]", it is cut after the last "}" and a "]" is
                // appended. For example, [{"a":1},{"b": becomes [{"a":1}], dropping the incomplete
                // entry. A body with "}" no later than index 0 becomes "[]". Trailing whitespace
                // after a complete array also takes this path and is simply trimmed off.
                if (lastObjectEnd > 0) {
                    json.substring(0, lastObjectEnd + 1) + "]"
                } else {
                    "[]"
                }
            }
            
            val gson = Gson()
            // A parse failure here, even after the repair, leaves the list empty and is logged in
            // the catch.
            val xtreamSeries: List<XtreamSeries> = gson.fromJson(cleanedJson, object : TypeToken<List<XtreamSeries>>() {}.type)
            
            android.util.Log.d("PlaylistParser", "Parsed ${xtreamSeries.size} series (may be partial)")
            
            // Load ALL series without limits
            android.util.Log.d("PlaylistParser", "Parsed ${xtreamSeries.size} series - loading all without limits")
            
            // Only the series' own category_name is used, falling back to "Series". category_id is
            // not consulted.
            xtreamSeries.forEach { xst ->
                // Use API format: {xtream_url}/series/{username}/{password}/{series_id}
                val title = xst.name ?: "Series ${xst.series_id}"
                val seriesUrl = "$baseUrl/series/$username/$password/${xst.series_id}"
                
                series.add(Channel(
                    id = xst.series_id.toString(),
                    name = title,
                    url = seriesUrl,
                    logo = xst.cover,
                    category = xst.category_name ?: "Series",
                    playlistId = playlistId,
                    isLive = false
                ))
            }
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Series JSON parsing failed", e)
        }
        return series
    }
    
    /**
     * Parses a complete get_series_info string through the XtreamSeriesInfo model. The episodes
     * field maps season keys to episode lists.
     */
    private fun parseXtreamEpisodesJson(json: String, playlistId: Long, baseUrl: String, username: String, password: String, seriesId: String): List<Channel> {
        val episodes = mutableListOf<Channel>()
        try {
            android.util.Log.d("PlaylistParser", "Parsing episodes JSON for series ${seriesId}...")
            
            // Use Gson to parse the complex JSON structure for series info
            val gson = Gson()
            val seriesInfo = gson.fromJson(json, XtreamSeriesInfo::class.java)
            
            // A document without episodes produces an empty list rather than an error.
            seriesInfo.episodes?.let { episodesMap ->
                for ((seasonKey, episodeList) in episodesMap) {
                    for (episode in episodeList) {
                        val episodeTitle = episode.title ?: "Episode ${episode.episode_num}"
                        // The season comes from the map key and the episode number from the entry.
                        // For example, season key "2", episode 5 and title "Pilot" give "Pilot
                        // (S2E5)".
                        val displayTitle = "$episodeTitle (S${seasonKey}E${episode.episode_num})"
                        val episodeId = episode.id
                        val extension = episode.container_extension ?: "mp4"
                        
                        val streamUrl = "$baseUrl/series/$username/$password/$episodeId.$extension"
                        
                        // Ids are prefixed with the series id, so episodes from different series
                        // cannot collide in this list.
                        episodes.add(Channel(
                            id = "${seriesId}_${episode.id}",
                            name = displayTitle,
                            url = streamUrl,
                            logo = episode.info?.movie_image,
                            category = "Episode",
                            playlistId = playlistId,
                            isLive = false
                        ))
                    }
                }
            }
            
            android.util.Log.d("PlaylistParser", "Parsed ${episodes.size} episodes for series $seriesId")
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Episodes JSON parsing failed", e)
        }
        return episodes
    }

    /**
     * Produces a stable fake duration from the episode id, so the same id always gives the same
     * text. The hour is always 00, minutes run from 20 to 60, and seconds from 0 to 59. For
     * example, "1" has hashCode 49: 49 % 41 = 8, so minutes are 28; 49 / 100 = 0, so seconds are
     * 0. The result is "00:28:00".
     */
    private fun generateUniqueEpisodeDuration(episodeId: String): String {
        val hash = Math.abs(episodeId.hashCode())
        // Minutes 20-60, derived from the hash
        val minutes = (hash % 41) + 20 
        // Seconds 0-59, derived from the hash
        val seconds = (hash / 100) % 60 
        // The fixed 0 hour field keeps the same HH:MM:SS shape as durations taken from the server.
        return String.format("%02d:%02d:%02d", 0, minutes, seconds)
    }

    /**
     * Streams a get_series_info object and extracts only its episodes, skipping every other
     * top-level key without building it in memory. The caller's input stream is always closed on
     * return, even on failure.
     */
    fun parseSeriesInfoResponse(
        inputStream: InputStream,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String,
        seriesId: String
    ): List<Channel> {
        val episodes = mutableListOf<Channel>()
        try {
            // Decodes the stream as UTF-8 whatever charset the server declares.
            val reader = com.google.gson.stream.JsonReader(java.io.InputStreamReader(inputStream, "UTF-8"))
            val gson = Gson()
            // Requires a JSON object at the top level. An array or empty body throws, and the
            // method returns an empty list.
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Only the "episodes" key is descended into. The order of keys does not matter
                // because every other value is skipped.
                if (name == "episodes") {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Each key inside episodes is a season number as a string, and its value
                        // must be an array of episode objects.
                        val seasonNumber = reader.nextName()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            try {
                                val episode = gson.fromJson<com.cybevio.player.data.network.xtream.XtreamEpisode>(reader, com.cybevio.player.data.network.xtream.XtreamEpisode::class.java)
                                // Episodes without an id are dropped, because the id is needed
                                // both for the Channel id and for the playback URL.
                                if (episode?.id != null) {
                                    val episodeTitle = "S${seasonNumber}E${episode.episode_num ?: "1"} - ${episode.title ?: "Episode ${episode.episode_num}"}"
                                    // Episode URLs have the form
                                    // base/series/user/pass/episodeId.ext, where ext defaults to
                                    // "mp4". For example, id 901 with container mkv gives
                                    // base/series/user/pass/901.mkv.
                                    val episodeUrl = baseUrl + "/series/" + username + "/" + password + "/" + episode.id + "." + (episode.container_extension ?: "mp4")

                                    // The bare episode id is used here, without the series prefix,
                                    // so ids match the server's episode ids directly.
                                    episodes.add(Channel(
                                        id = episode.id!!,
                                        name = episodeTitle,
                                        url = episodeUrl,
                                        logo = episode.info?.movie_image,
                                        category = "Episode",
                                        playlistId = playlistId,
                                        isLive = false
                                    ))
                                }
                            } catch (e: Exception) {
                                android.util.Log.w("PlaylistParser", "Error parsing episode: ${e.message}")
                                // Skips to the next value after a failed episode so the
                                // surrounding array loop can continue.
                                reader.skipValue()
                            }
                        }
                        reader.endArray()
                    }
                    reader.endObject()
                } else {
                    // Non-episode values such as info or seasons are skipped whole, whatever their
                    // type.
                    reader.skipValue()
                }
            }
            reader.endObject()
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Error parsing series info: ${e.message}")
        } finally {
            // Closes the caller's stream, so callers must not read it again afterwards.
            inputStream.close()
        }
        return episodes
    }
    
    /**
     * Fetches and parses get_series_info as a Gson JsonObject tree and returns one Channel per
     * episode. It differs from the other episode parsers: the name is the plain title, the
     * category is "Season N", playlistId is 0, and a duration is always filled. It runs on the
     * caller's dispatcher and does not trim a trailing slash from baseUrl.
     */
    suspend fun parseXtreamSeriesEpisodes(baseUrl: String, username: String, password: String, seriesId: String): List<Channel> = run {
        try {
            val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
            val seriesInfoResponse = XtreamApiClient.makeHttpRequest(url)
            
            val gson = Gson()
            // The whole document is held as a tree. A body that is not a JSON object throws, and
            // the catch returns an empty list.
            val seriesInfo = gson.fromJson(seriesInfoResponse, JsonObject::class.java)
            val episodes = mutableListOf<Channel>()
            
            // Parse episodes from the JSON structure:
            // Root: episodes -> "1" -> [ { ...episodeObject... } ]
            // episodeObject: { "id": "...", "title": "...", "container_extension": "...", "info": { ... } }
            
            if (seriesInfo.has("episodes")) {
                // Season keys come straight from the JSON and are used as-is in the "Season N"
                // category text.
                val episodesObj = seriesInfo.getAsJsonObject("episodes")
                
                for ((seasonNum, episodeArrayElement) in episodesObj.entrySet()) {
                    val episodeArray = episodeArrayElement.asJsonArray
                    for (episodeElement in episodeArray) {
                        val episode = episodeElement.asJsonObject
                        
                        // An info value that is present but not an object makes asJsonObject
                        // throw, which ends parsing for the whole series with an empty list.
                        val info = episode.get("info")?.asJsonObject
                        
                        val title = episode.get("title")?.asString ?: "Episode"
                        
                        val episodeId = episode.get("id")?.asString ?: ""
                        // The server's duration is preferred. When it is missing, a duration
                        // derived from the episode id is used, so every episode Channel carries a
                        // duration.
                        val duration = info?.get("duration")?.asString 
                            ?: generateUniqueEpisodeDuration(episodeId)
                        val streamId = episode.get("id")?.asString ?: ""
                        val extension = episode.get("container_extension")?.asString ?: "mp4"
                        
                        val streamUrl = "$baseUrl/series/$username/$password/$streamId.$extension"
                        
                        // Use the episode ID as the channel ID
                        val channelId = episodeId 
                        
                        val coverUrl = info?.get("movie_image")?.asString
                        
                        // A missing id gives an empty Channel id and a URL ending in /.ext,
                        // because the empty string is used in both places.
                        episodes.add(Channel(
                            id = channelId,
                            name = title,
                            url = streamUrl,
                            logo = coverUrl,
                            category = "Season $seasonNum",
                            playlistId = 0L,
                            isLive = false,
                            duration = duration
                        ))
                    }
                }
            }
            
            return@run episodes
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "Error parsing series episodes for $seriesId: ${e.message}")
            return@run emptyList()
        }
    }
    
    /**
     * A flat view of the descriptive fields of a cached series, with rating_5based turned into a
     * string.
     */
    data class SeriesMetadata(
        val plot: String?,
        val cast: String?,
        val director: String?,
        val genre: String?,
        val releaseDate: String?,
        val rating: String?,
        val rating_5based: String?,
        val episode_run_time: String?,
        val youtube_trailer: String?
    )
    
    // Cache for series metadata by seriesId
    companion object {
        /**
         * Shared by every PlaylistParser instance. A concurrent map is used because series lists
         * may be parsed on several IO threads at once.
         */
        private val seriesMetadataCache = ConcurrentHashMap<String, XtreamSeries>()
        
        /**
         * Returns null until parseXtreamSeriesStream has parsed a series with this id. The result
         * reflects the most recently parsed copy of that series.
         */
        fun getCachedSeriesMetadata(seriesId: String): SeriesMetadata? {
            // Keys are series ids converted with toString, so the lookup id must use the same text
            // form.
            val series = seriesMetadataCache[seriesId] ?: return null
            return SeriesMetadata(
                plot = series.plot,
                cast = series.cast,
                director = series.director,
                genre = series.genre,
                releaseDate = series.releaseDate,
                rating = series.rating,
                rating_5based = series.rating_5based?.toString(),
                episode_run_time = series.episode_run_time,
                youtube_trailer = series.youtube_trailer
            )
        }
    }
}
