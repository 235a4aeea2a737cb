package com.cybevio.player.data.network.xtream

import android.util.Log
import com.cybevio.player.utils.PlaylistResponseCache
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Plain GETs to an Xtream server. Replies that are JSON arrays (the category and stream lists)
 * are kept in PlaylistResponseCache under their URL and served from it while fresh; objects (the
 * account check, movie and series info) always come from the server. Failures throw.
 */
object XtreamApiClient {

    private const val TAG = "XtreamApiClient"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun makeHttpRequest(url: String): String = makeHttpRequest(url, 1)

    /**
     * Tries up to [retries] times, waiting 0.5 s, then 1 s and so on between tries, and throws the
     * last error. A status other than 2xx counts as a failure.
     */
    fun makeHttpRequest(url: String, retries: Int): String {
        PlaylistResponseCache.get(url)?.let { return it }
        var lastError: Exception = IOException("No request made")
        repeat(retries.coerceAtLeast(1)) { attempt ->
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body?.string().orEmpty()
                    if (body.trimStart().startsWith("[")) PlaylistResponseCache.put(url, body)
                    return body
                }
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Request ${attempt + 1} of $retries failed: ${e.message}")
                if (attempt + 1 < retries) Thread.sleep(500L * (attempt + 1))
            }
        }
        throw lastError
    }

    fun fetchLiveStreamsJson(serverUrl: String, username: String, password: String): String =
        makeHttpRequest("${serverUrl.removeSuffix("/")}/player_api.php?username=$username&password=$password&action=get_live_streams")
}
