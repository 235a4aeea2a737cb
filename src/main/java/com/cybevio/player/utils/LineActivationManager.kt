package com.cybevio.player.utils

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Asks the maker's activation server which playlists belong to this device (its trial and expiry
 * check). Blocking: called on a worker thread.
 */
object LineActivationManager {

    private const val TAG = "LineActivationManager"
    private const val ACTIVATION_URL = "https://activation.example/api/line/activate"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class LinePlaylist(
        val id: String?,
        val name: String,
        val serverUrl: String,
        val username: String,
        val password: String,
        val type: String?
    )

    data class ActivationResult(
        val success: Boolean,
        val lineId: String? = null,
        val playlists: List<LinePlaylist> = emptyList(),
        val primaryPlaylistId: String? = null,
        val expiresAt: String? = null,
        val errorCode: String? = null,
        val statusCode: Int = 0,
        val error: String? = null
    )

    fun activate(macAddress: String, deviceKey: String): ActivationResult {
        return try {
            val body = JSONObject().put("mac_address", macAddress).put("device_key", deviceKey).toString()
            val request = Request.Builder()
                .url(RemoteConfigManager.makerUrl(ACTIVATION_URL))
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful || !json.optBoolean("success", false)) {
                    return ActivationResult(
                        success = false,
                        errorCode = json.optString("error_code").ifEmpty { null },
                        statusCode = response.code,
                        error = json.optString("error").ifEmpty { "HTTP ${response.code}" }
                    )
                }
                val array = json.optJSONArray("playlists")
                val playlists = (0 until (array?.length() ?: 0)).map { i ->
                    val p = array!!.getJSONObject(i)
                    LinePlaylist(
                        id = p.optString("id").ifEmpty { null },
                        name = p.optString("name"),
                        serverUrl = p.optString("server_url"),
                        username = p.optString("username"),
                        password = p.optString("password"),
                        type = p.optString("type").ifEmpty { null }
                    )
                }
                ActivationResult(
                    success = true,
                    lineId = json.optString("line_id"),
                    playlists = playlists,
                    primaryPlaylistId = json.optString("primary_playlist_id").ifEmpty { null },
                    expiresAt = json.optString("expires_at").ifEmpty { null },
                    statusCode = response.code
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Activation request failed", e)
            ActivationResult(success = false, error = e.message ?: e.javaClass.simpleName)
        }
    }
}
