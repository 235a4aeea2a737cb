package com.cybevio.player.utils

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.cybevio.player.data.model.Channel
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The loaded live channels, movies and series, in memory and in an encrypted file, so the next
 * start shows them before the server answers.
 */
object SecureContentCache {

    private const val CACHE_FILE = "content_cache.enc"

    private class Snapshot(
        val liveChannels: List<Channel>,
        val movies: List<Channel>,
        val series: List<Channel>,
        val updatedAt: Long
    )

    @Volatile
    var liveChannels: List<Channel> = emptyList()
        @JvmName("liveChannelList") get
        private set

    @Volatile
    var movies: List<Channel> = emptyList()
        @JvmName("movieList") get
        private set

    @Volatile
    var series: List<Channel> = emptyList()
        @JvmName("seriesList") get
        private set

    @Volatile
    private var updatedAt = 0L

    fun getLiveChannels(): List<Channel> = liveChannels

    fun getMovies(): List<Channel> = movies

    fun getSeries(): List<Channel> = series

    fun cacheContent(live: List<Channel>, movies: List<Channel>, series: List<Channel>) {
        this.liveChannels = live
        this.movies = movies
        this.series = series
        updatedAt = System.currentTimeMillis()
    }

    fun saveToDisk(context: Context) {
        val file = cacheFile(context)
        file.delete()   // EncryptedFile refuses to overwrite
        val json = Gson().toJson(Snapshot(liveChannels, movies, series, updatedAt))
        encrypted(context, file).openFileOutput().use { it.write(json.toByteArray(Charsets.UTF_8)) }
    }

    fun loadFromDisk(context: Context) {
        val file = cacheFile(context)
        if (!file.exists()) return
        val json = encrypted(context, file).openFileInput().use { String(it.readBytes(), Charsets.UTF_8) }
        val snapshot = Gson().fromJson(json, Snapshot::class.java) ?: return
        cacheContent(snapshot.liveChannels, snapshot.movies, snapshot.series)
        updatedAt = snapshot.updatedAt
    }

    fun clearCache() {
        cacheContent(emptyList(), emptyList(), emptyList())
        updatedAt = 0L
    }

    fun clearDiskCache(context: Context) {
        cacheFile(context).delete()
    }

    /** When the content was cached, in the app's language, or "" before anything is cached. */
    fun getLastUpdatedTime(): String =
        if (updatedAt == 0L) "" else SimpleDateFormat("MMM dd, HH:mm", AppLanguageManager.getLocale()).format(Date(updatedAt))

    private fun cacheFile(context: Context) = File(context.filesDir, CACHE_FILE)

    private fun encrypted(context: Context, file: File): EncryptedFile {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedFile.Builder(context, file, key, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
    }
}
