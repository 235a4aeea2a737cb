/*
 * Gets programme guide entries for live streams from a server's player_api.php short-EPG action
 * and turns the JSON into EpgProgram lists. fetchEpgForChannel and fetchEpgForChannelSync send the
 * same request, need HTTP 200 and a body longer than 50 characters, then pass the text to
 * parseEpgResponse. fetchEpgForChannels runs the suspend fetch for each channel/stream pair and
 * keeps only non-empty results. Failures at any stage end in an empty list, not an exception.
 * generateRealisticEpg builds an invented 24-entry schedule that does not depend on the server.
 */
package com.cybevio.player.data.network

import android.util.Base64
import android.util.Log
import com.cybevio.player.data.model.EpgProgram
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EpgParser {

    private val gson = Gson()

    /**
     * Decode Base64 (UTF-8) string
     */
    private fun decodeBase64(value: String?): String? {
        // Null in gives null out; if decoding throws, the original text is returned unchanged.
        return try {
            value?.let {
                String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            value
        }
    }

    /**
     * Parse EPG response from Xtream API
     */
    fun parseEpgResponse(response: String, channelId: String, streamId: String): List<EpgProgram> {
        return try {
            // A body that is not a JSON object throws here, and the outer catch turns that into an
            // empty list.
            val jsonObject = JsonParser.parseString(response).asJsonObject
            // Null when the key is absent; a value that is not an array throws and ends in the
            // outer catch.
            val epgListings = jsonObject.getAsJsonArray("epg_listings")

            if (epgListings == null || epgListings.size() == 0) {
                return emptyList()
            }

            val programs = mutableListOf<EpgProgram>()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

            for (i in 0 until epgListings.size()) {
                try {
                    // Each item has its own try, so one malformed entry is logged and skipped
                    // while the rest are still read.
                    val epgItem = epgListings[i].asJsonObject

                    // Extract fields (title and description are Base64)
                    val title = decodeBase64(
                        epgItem.get("title")?.asString ?: "No Title"
                    ) ?: "No Title"

                    // Stays null when the item has no description.
                    val description = decodeBase64(
                        epgItem.get("description")?.asString
                    )

                    // Parse timestamps (Xtream uses Unix timestamp)
                    val startTimestamp = epgItem.get("start_timestamp")?.asString?.toLongOrNull()
                    // A missing or non-numeric value gives null rather than throwing.
                    val endTimestamp = epgItem.get("stop_timestamp")?.asString?.toLongOrNull()

                    // Items lacking either timestamp are dropped without a log; e.g.
                    // start_timestamp "1700000000" becomes startTime 1700000000000 ms.
                    if (startTimestamp != null && endTimestamp != null) {
                        // channelName is filled with channelId as well.
                        programs.add(
                            EpgProgram(
                                channelId = channelId,
                                channelName = channelId,
                                title = title,
                                description = description,
                                startTime = startTimestamp * 1000, // Convert to milliseconds
                                endTime = endTimestamp * 1000
                            )
                        )
                    }
                } catch (e: Exception) {
                    Log.w("EpgParser", "📺 Error parsing EPG item: ${e.message}")
                }
            }

            // Programs keep the order of epg_listings; nothing is sorted or filtered by time.
            programs
        } catch (e: Exception) {
            Log.e("EpgParser", "📺 Error parsing EPG response: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Fetch real EPG from IPTV provider
     */
    suspend fun fetchEpgForChannel(
        serverUrl: String,
        username: String,
        password: String,
        channelId: String,
        streamId: String
    ): List<EpgProgram> = withContext(Dispatchers.IO) {
        // Any failure, including a timeout, yields an empty list, the same as a response with no
        // listings. finally disconnects on every path.
        var connection: HttpURLConnection? = null
        try {
            Log.d("EpgParser", "📺 Fetching EPG for stream $streamId")
            // removeSuffix makes a serverUrl with or without a trailing slash give one slash
            // before player_api.php; limit=50 caps the listings asked for.
            val url = URL(
                "${serverUrl.removeSuffix("/")}/player_api.php?" +
                        "username=$username&password=$password&" +
                        "action=get_short_epg&stream_id=$streamId&limit=50"
            )

            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Values are milliseconds: 10 s to connect and 15 s for each read.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")

            // Reading responseCode sends the request; any other status skips reading and returns
            // an empty list.
            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                // Bodies of 50 characters or fewer are treated as having no listings; e.g.
                // {"epg_listings":[]} is 19 characters and is never parsed.
                if (response.length > 50) {
                    val programs = parseEpgResponse(response, channelId, streamId)
                    if (programs.isNotEmpty()) {
                        Log.d("EpgParser", "✅ Got ${programs.size} REAL EPG programs for stream $streamId")
                        // Early return from withContext; the finally block still disconnects.
                        return@withContext programs
                    }
                }
            }

            emptyList()
        } catch (e: Exception) {
            Log.e("EpgParser", "📺 Error fetching EPG: ${e.message}")
            emptyList()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Fetch real EPG synchronously
     */
    fun fetchEpgForChannelSync(
        serverUrl: String,
        username: String,
        password: String,
        streamId: String,
        channelId: String
    ): List<EpgProgram> {
        var connection: HttpURLConnection? = null
        // Same request and checks as fetchEpgForChannel, but it blocks the calling thread, so on
        // Android it must not run on the main thread. Note that streamId comes before channelId
        // here, the reverse of the suspend version.
        return try {
            val url = URL(
                "${serverUrl.removeSuffix("/")}/player_api.php?" +
                        "username=$username&password=$password&" +
                        "action=get_short_epg&stream_id=$streamId&limit=50"
            )

            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                if (response.length > 50) {
                    parseEpgResponse(response, channelId, streamId)
                } else {
                    emptyList()
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("EpgParser", "Error fetching EPG (sync): ${e.message}")
            emptyList()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Fetch EPG for multiple channels from real provider
     */
    suspend fun fetchEpgForChannels(
        serverUrl: String,
        username: String,
        password: String,
        channels: List<Pair<String, String>> // Pair(channelId, streamId)
    ): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // Keyed by channelId; channels with no programs get no entry, and a repeated channelId
        // keeps its last non-empty result.
        val epgMap = mutableMapOf<String, List<EpgProgram>>()
        var successCount = 0

        // Channels are fetched one after another, so total time grows with the list, each call
        // allowing up to 10 s to connect and 15 s per read.
        for ((channelId, streamId) in channels) {
            try {
                val programs = fetchEpgForChannel(
                    serverUrl, username, password, channelId, streamId
                )
                if (programs.isNotEmpty()) {
                    epgMap[channelId] = programs
                    // successCount only decides which summary line is logged.
                    successCount++
                }
            } catch (e: Exception) {
                Log.e("EpgParser", "📺 Error fetching EPG for channel $channelId: ${e.message}")
            }
        }

        if (successCount > 0) {
            Log.d("EpgParser", "🎉 SUCCESS! Fetched REAL EPG for $successCount channels")
        } else {
            Log.w("EpgParser", "⚠️ No EPG data available - will use realistic schedule")
        }

        epgMap
    }

    /**
     * Generate realistic EPG program schedule (fallback when API has no data)
     */
    fun generateRealisticEpg(channelId: String, channelName: String): List<EpgProgram> {
        val programs = mutableListOf<EpgProgram>()
        val calendar = Calendar.getInstance()
        // Local time truncated to the hour and then moved back two hours; e.g. 14:37:12 becomes
        // 12:00:00.
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Start from 2 hours ago
        calendar.add(Calendar.HOUR_OF_DAY, -2)

        // Name and length in minutes; the ten lengths add up to 555 minutes.
        val programTypes = listOf(
            "News Bulletin" to 30,
            "Morning Show" to 60,
            "Documentary" to 45,
            "Sports Update" to 15,
            "Live Match" to 120,
            "Talk Show" to 60,
            "Movie" to 90,
            "Series Episode" to 45,
            "Entertainment Tonight" to 30,
            "Late Night Show" to 60
        )

        // 24 entries go through the list twice and then four more, covering 2×555 + 30+60+45+15 =
        // 1260 minutes (21 hours). Each end time is the next start, because the same calendar
        // keeps moving forward.
        repeat(24) { index ->
            val (programName, duration) = programTypes[index % programTypes.size]
            val startTime = calendar.timeInMillis
            calendar.add(Calendar.MINUTE, duration)
            val endTime = calendar.timeInMillis

            // Only this generated schedule sets a category; parsed programs leave it at its
            // default.
            programs.add(
                EpgProgram(
                    channelId = channelId,
                    channelName = channelName,
                    title = "$programName - $channelName",
                    description = "Scheduled programming on $channelName",
                    startTime = startTime,
                    endTime = endTime,
                    category = "General"
                )
            )
        }

        return programs
    }
}
