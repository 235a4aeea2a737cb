/*
 * Keeps the player's stored state in two SharedPreferences files: an encrypted one holding server
 * credentials, the parental PIN and the saved playlists as Gson JSON, and a plain private one
 * holding display, playback, EPG, cache and consent settings plus the active playlist id. Each
 * playlist method reads the whole JSON list, changes it in memory and writes it back, so every
 * change replaces the stored list. Activating a playlist marks it as the one active entry, copies
 * its URL, username and password into the separate credential keys, and records its id in the
 * plain file. getActivePlaylist, hasValidCredentials and the credential getters read back from
 * those places. Most read and write failures are logged and turned into empty defaults, but
 * failing to build the key or the encrypted file aborts construction.
 */
package com.cybevio.player.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Secure SharedPreferences manager using Android Keystore
 * Stores sensitive data like credentials with AES256 encryption
 *
 * Supports storage of multiple playlists
 */
class SecurePreferencesManager(context: Context) {

    /**
     * The master key uses the AES256-GCM scheme, and any failure to build it is rethrown
     * unchecked, so the manager cannot be constructed without it.
     */
    private val masterKey: MasterKey = try {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    } catch (e: Exception) {
        throw RuntimeException(e)
    }

    /**
     * Like the key, a failure to open the encrypted file is rethrown unchecked, so nothing is
     * ever written to a plain file in its place.
     */
    private val encryptedPrefs: SharedPreferences = try {
        EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        Log.e(TAG, "Failed to create encrypted prefs", e)
        throw RuntimeException(e)
    }

    // Non-sensitive preferences
    private val regularPrefs: SharedPreferences =
        context.getSharedPreferences(REGULAR_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The secure keys are stored in encryptedPrefs and the convenience keys in regularPrefs. Both
     * groups use plain string names, so a setting's name is only unique within its own file.
     */
    companion object {
        private const val TAG = "SecurePrefsManager"

        private const val SECURE_PREFS_NAME = "secure_fire_iptv_prefs"
        private const val REGULAR_PREFS_NAME = "fire_iptv_prefs"

        // Secure keys (encrypted)
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_PARENTAL_PIN = "parental_pin"
        private const val KEY_PLAYLISTS = "saved_playlists"  // Multiple playlists (secure)
        private const val KEY_ACTIVE_PLAYLIST = "active_playlist_id"  // Currently active, kept in regular prefs

        // Regular keys (convenience)
        private const val KEY_REMEMBER_LOGIN = "remember_login"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_PARENTAL_ENABLED = "parental_enabled"
        private const val KEY_PARENTAL_MAX_RATING = "parental_max_rating"
        private const val KEY_GRID_COLUMNS = "grid_columns"
        private const val KEY_SHOW_RATINGS = "show_ratings"
        private const val KEY_SLEEP_TIMER = "sleep_timer_minutes"
        private const val KEY_POSTER_ZOOM = "poster_zoom"
        private const val KEY_SUBTITLES_ENABLED = "subtitles_enabled"
        private const val KEY_SUBTITLE_LANGUAGE = "subtitle_language"
        private const val KEY_LINE_EXPIRES_AT = "line_expires_at"
        private const val KEY_AUTO_REFRESH = "auto_refresh_days"
        private const val KEY_BUFFER_SIZE = "buffer_size"
        private const val KEY_AUDIO_PASSTHROUGH = "audio_passthrough"
        private const val KEY_AUTO_PLAY = "auto_play_next"
        private const val KEY_EPG_SOURCE = "epg_source"
        private const val KEY_EPG_DAYS = "epg_days"
        private const val KEY_EPG_TIME_OFFSET = "epg_time_offset"
        private const val KEY_PLAYER_ENGINE = "player_engine"
        private const val KEY_DEINTERLACE = "deinterlace"
        private const val KEY_LAST_CONTENT_UPDATE = "last_content_update"
        private const val KEY_CONTENT_CACHE_VALID = "content_cache_valid"
        private const val KEY_ANALYTICS_CONSENT = "analytics_consent"
    }

    // ============================================
    // XTREAM PLAYLIST MANAGEMENT
    // ============================================

    /**
     * A saved Xtream or M3U playlist
     */
    class XtreamPlaylist(
        val id: String,                  // Unique ID
        val name: String,                // Display name (e.g., "My IPTV")
        val serverUrl: String,           // Server URL
        val username: String,            // Username
        val password: String,            // Password
        val isActive: Boolean = false,   // Is this the active playlist
        val lastConnected: Long = System.currentTimeMillis(),
        type: String? = "xtream"         // "xtream" or "m3u"
    ) {
        // A missing type falls back to "xtream"
        val type: String = type ?: "xtream"

        /**
         * Positional destructuring follows the constructor order, with type last, so val (id,
         * name, url) = playlist reads the first three fields.
         */
        operator fun component1(): String = id

        operator fun component2(): String = name

        operator fun component3(): String = serverUrl

        operator fun component4(): String = username

        operator fun component5(): String = password

        operator fun component6(): Boolean = isActive

        operator fun component7(): Long = lastConnected

        operator fun component8(): String = type

        /**
         * Because copy goes back through the constructor, a null type is turned into "xtream"
         * here. Copying a playlist that was read with a missing type therefore normalizes it.
         */
        fun copy(
            id: String = this.id,
            name: String = this.name,
            serverUrl: String = this.serverUrl,
            username: String = this.username,
            password: String = this.password,
            isActive: Boolean = this.isActive,
            lastConnected: Long = this.lastConnected,
            type: String? = this.type
        ): XtreamPlaylist =
            XtreamPlaylist(id, name, serverUrl, username, password, isActive, lastConnected, type)

        /**
         * All eight fields take part, including isActive and lastConnected. The same playlist read
         * before and after setActivePlaylist therefore compares unequal, because activation
         * changes both of those fields.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is XtreamPlaylist) return false
            return id == other.id && name == other.name &&
                    serverUrl == other.serverUrl &&
                    username == other.username &&
                    password == other.password && type == other.type &&
                    isActive == other.isActive && lastConnected == other.lastConnected
        }

        /**
         * Fields are folded with the usual multiply-by-31 chain in the same set as equals, so
         * equal playlists hash alike.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = result * 31 + name.hashCode()
            result = result * 31 + serverUrl.hashCode()
            result = result * 31 + username.hashCode()
            result = result * 31 + password.hashCode()
            // Type may be missing in stored JSON
            val type: String? = this.type
            result = result * 31 + (type?.hashCode() ?: 0)
            result = result * 31 + isActive.hashCode()
            result = result * 31 + lastConnected.hashCode()
            return result
        }

        override fun toString(): String {
            return "XtreamPlaylist(id=$id, name=$name, serverUrl=$serverUrl, username=$username" +
                    ", password=$password, type=$type, isActive=$isActive, lastConnected=" +
                    "$lastConnected)"
        }
    }

    /**
     * Save a playlist to storage
     */
    fun savePlaylist(playlist: XtreamPlaylist) {
        // Works as read-modify-write on the whole list. A save with an id that is already stored
        // replaces that entry and moves it to the end, so the list keeps insertion order of the
        // latest saves. The isActive flag is stored exactly as passed in, and other entries are
        // not touched.
        try {
            val playlists = getSavedPlaylists().toMutableList()

            // Remove if already exists (by ID)
            playlists.removeAll { it.id == playlist.id }

            // Add new playlist
            playlists.add(playlist)

            // Save to secure storage
            val json = Gson().toJson(playlists)
            // apply returns before the write reaches disk, but later reads in this process already
            // see the new list.
            encryptedPrefs.edit().putString(KEY_PLAYLISTS, json).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save playlist", e)
        }
    }

    /**
     * Get all saved playlists
     */
    fun getSavedPlaylists(): List<XtreamPlaylist> {
        // Returns an empty list in three cases: the key is absent, the stored JSON decodes to
        // null, or decoding throws. Each call parses the JSON again, so callers get a fresh list
        // that they may copy and change.
        return try {
            val json = encryptedPrefs.getString(KEY_PLAYLISTS, null)
            if (json != null) {
                // The anonymous TypeToken subclass keeps the generic List<XtreamPlaylist> type, so
                // Gson builds XtreamPlaylist objects instead of maps.
                val type = object : TypeToken<List<XtreamPlaylist>>() {}.type
                Gson().fromJson(json, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read playlists", e)
            emptyList()
        }
    }

    /**
     * Get active playlist
     */
    fun getActivePlaylist(): XtreamPlaylist? {
        // When an id is stored, the entry must both have that id and be flagged active, otherwise
        // the result is null with no fallback. Only when no id was ever stored does the first
        // active entry win.
        return try {
            val activeId = regularPrefs.getString(KEY_ACTIVE_PLAYLIST, null)
            if (activeId != null) {
                getSavedPlaylists().find { it.id == activeId && it.isActive }
            } else {
                getSavedPlaylists().find { it.isActive }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get active playlist", e)
            null
        }
    }

    /**
     * Set active playlist
     */
    fun setActivePlaylist(playlistId: String) {
        try {
            val playlists = getSavedPlaylists().toMutableList()

            // Deactivate all
            for (i in playlists.indices) {
                // Every entry is cleared first, so after this method at most one playlist is
                // flagged active.
                playlists[i] = playlists[i].copy(isActive = false)
            }

            // Activate selected
            val activeIndex = playlists.indexOfFirst { it.id == playlistId }
            // If the id is not in the list, every playlist stays inactive and the credentials are
            // left unchanged. The id is still recorded below, so getActivePlaylist then returns
            // null.
            if (activeIndex >= 0) {
                playlists[activeIndex] = playlists[activeIndex].copy(
                    isActive = true,
                    lastConnected = System.currentTimeMillis()
                )

                // Mirror the playlist's credentials into the credential keys
                saveCredentials(playlists[activeIndex].serverUrl, playlists[activeIndex].username, playlists[activeIndex].password)
            }

            // Save all playlists
            val json = Gson().toJson(playlists)
            // The list and the id go to different files in two separate applies, so they are not
            // written as one unit.
            encryptedPrefs.edit().putString(KEY_PLAYLISTS, json).apply()
            regularPrefs.edit().putString(KEY_ACTIVE_PLAYLIST, playlistId).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set active playlist", e)
        }
    }

    /**
     * Remove a playlist
     */
    fun removePlaylist(playlistId: String) {
        // Removing the active playlist leaves its id in regularPrefs and its credentials in the
        // credential keys. getActivePlaylist then finds no match and returns null, while
        // getServerUrl and the other getters still return the old values.
        try {
            val playlists = getSavedPlaylists().toMutableList()
            playlists.removeAll { it.id == playlistId }

            val json = Gson().toJson(playlists)
            encryptedPrefs.edit().putString(KEY_PLAYLISTS, json).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove playlist", e)
        }
    }

    /**
     * Check if user has any saved playlists
     */
    fun hasAnyPlaylists(): Boolean {
        // Goes through getSavedPlaylists, so a list that cannot be read also counts as no
        // playlists.
        return getSavedPlaylists().isNotEmpty()
    }

    // ============================================
    // CREDENTIAL MANAGEMENT
    // ============================================

    /**
     * Save credentials securely
     */
    fun saveCredentials(serverUrl: String, username: String, password: String) {
        // The three values are written in one editor, so they are applied together. Every
        // successful save also turns remember_login on.
        try {
            encryptedPrefs.edit()
                .putString(KEY_SERVER_URL, serverUrl)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .apply()
            // The flag goes to the plain file and is set even if it was turned off before.
            regularPrefs.edit().putBoolean(KEY_REMEMBER_LOGIN, true).apply()
            Log.d(TAG, "Credentials saved securely (encrypted)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save credentials", e)
        }
    }

    /**
     * Get saved server URL
     */
    fun getServerUrl(): String {
        // A missing key or a failed read gives "", so callers never see null. getUsername and
        // getPassword follow the same rule.
        return getSavedCredentials().first ?: ""
    }

    /**
     * Get saved username
     */
    fun getUsername(): String {
        return getSavedCredentials().second ?: ""
    }

    /**
     * Get saved password
     */
    fun getPassword(): String {
        return getSavedCredentials().third ?: ""
    }

    /**
     * Check if credentials should be remembered
     */
    fun shouldRememberLogin(): Boolean {
        return regularPrefs.getBoolean(KEY_REMEMBER_LOGIN, false)
    }

    /**
     * Clear saved credentials
     */
    fun clearCredentials() {
        // Only the three credential keys are removed, and remember_login is turned off. Saved
        // playlists and the active id stay, so a later setActivePlaylist writes credentials again.
        try {
            encryptedPrefs.edit()
                .remove(KEY_SERVER_URL)
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .apply()
            regularPrefs.edit().putBoolean(KEY_REMEMBER_LOGIN, false).apply()
            Log.d(TAG, "Credentials cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear credentials", e)
        }
    }

    // ============================================
    // PARENTAL PIN
    // ============================================

    fun getParentalPin(): String {
        // An empty string means no PIN has been set, which is what isParentalPinSet tests.
        return encryptedPrefs.getString(KEY_PARENTAL_PIN, "") ?: ""
    }

    fun saveParentalPin(pin: String) {
        encryptedPrefs.edit().putString(KEY_PARENTAL_PIN, pin).apply()
    }

    /**
     * Plain string equality. When no PIN is stored, only an empty input matches.
     */
    fun verifyParentalPin(pin: String): Boolean {
        return getParentalPin() == pin
    }

    fun isParentalPinSet(): Boolean {
        return getParentalPin().isNotEmpty()
    }

    // ============================================
    // SETTINGS
    // ============================================

    fun getLanguage(): String {
        // The getters below all return the stored value or a fixed default when the key has never
        // been written, and the matching save methods use apply.
        return regularPrefs.getString(KEY_LANGUAGE, "en") ?: "en"
    }

    fun saveLanguage(language: String) {
        regularPrefs.edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun getThemeMode(): String {
        return regularPrefs.getString(KEY_THEME_MODE, "dark") ?: "dark"
    }

    fun saveThemeMode(mode: String) {
        regularPrefs.edit().putString(KEY_THEME_MODE, mode).apply()
    }

    fun isParentalEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_PARENTAL_ENABLED, false)
    }

    fun saveParentalEnabled(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_PARENTAL_ENABLED, enabled).apply()
    }

    fun getParentalMaxRating(): String {
        return regularPrefs.getString(KEY_PARENTAL_MAX_RATING, "all") ?: "all"
    }

    fun saveParentalMaxRating(rating: String) {
        regularPrefs.edit().putString(KEY_PARENTAL_MAX_RATING, rating).apply()
    }

    fun getGridColumns(): Int {
        return regularPrefs.getInt(KEY_GRID_COLUMNS, 0)
    }

    fun saveGridColumns(columns: Int) {
        regularPrefs.edit().putInt(KEY_GRID_COLUMNS, columns).apply()
    }

    fun isShowRatingsEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_SHOW_RATINGS, true)
    }

    fun saveShowRatings(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_SHOW_RATINGS, enabled).apply()
    }

    fun getSleepTimer(): Int {
        return regularPrefs.getInt(KEY_SLEEP_TIMER, 0)
    }

    fun saveSleepTimer(minutes: Int) {
        regularPrefs.edit().putInt(KEY_SLEEP_TIMER, minutes).apply()
    }

    fun getPosterZoom(): Int {
        return regularPrefs.getInt(KEY_POSTER_ZOOM, 100)
    }

    fun savePosterZoom(zoom: Int) {
        regularPrefs.edit().putInt(KEY_POSTER_ZOOM, zoom).apply()
    }

    fun isSubtitleEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_SUBTITLES_ENABLED, false)
    }

    fun saveSubtitleEnabled(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_SUBTITLES_ENABLED, enabled).apply()
    }

    fun getSubtitleLanguage(): String {
        return regularPrefs.getString(KEY_SUBTITLE_LANGUAGE, "") ?: ""
    }

    fun saveSubtitleLanguage(language: String) {
        regularPrefs.edit().putString(KEY_SUBTITLE_LANGUAGE, language).apply()
    }

    /**
     * The catch turns a value of another type stored under this key, which makes getString throw,
     * into "".
     */
    fun getLineExpiresAt(): String {
        return try {
            regularPrefs.getString(KEY_LINE_EXPIRES_AT, "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A null expiry is stored as "", and isLineExpired treats "" as never expiring.
     */
    fun saveLineExpiresAt(expiresAt: String?) {
        regularPrefs.edit().putString(KEY_LINE_EXPIRES_AT, expiresAt ?: "").apply()
    }

    fun clearLineExpiresAt() {
        regularPrefs.edit().remove(KEY_LINE_EXPIRES_AT).apply()
    }

    /**
     * The text must match the millisecond ISO pattern with a zone designator. The line counts as
     * expired when that instant is at or before now. Text that is empty, does not parse or cannot
     * be read counts as not expired.
     */
    fun isLineExpired(): Boolean {
        val expiresAt = getLineExpiresAt()
        if (expiresAt.isEmpty()) return false

        return try {
            // A new SimpleDateFormat is built on each call instead of being shared. The X pattern
            // letter reads the offset from the text itself, for example a trailing Z.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            val expiryDate = format.parse(expiresAt)
            expiryDate != null && expiryDate.time <= System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    fun getAutoRefresh(): Int {
        return regularPrefs.getInt(KEY_AUTO_REFRESH, 1)
    }

    fun saveAutoRefresh(days: Int) {
        regularPrefs.edit().putInt(KEY_AUTO_REFRESH, days).apply()
    }

    fun getBufferSize(): String {
        return regularPrefs.getString(KEY_BUFFER_SIZE, "default") ?: "default"
    }

    fun saveBufferSize(size: String) {
        regularPrefs.edit().putString(KEY_BUFFER_SIZE, size).apply()
    }

    fun isAudioPassthroughEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_AUDIO_PASSTHROUGH, false)
    }

    fun saveAudioPassthrough(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_AUDIO_PASSTHROUGH, enabled).apply()
    }

    fun isAutoPlayNextEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_AUTO_PLAY, false)
    }

    fun saveAutoPlayNext(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_AUTO_PLAY, enabled).apply()
    }

    // EPG Settings
    fun getEpgSource(): String {
        return regularPrefs.getString(KEY_EPG_SOURCE, "provider") ?: "provider"
    }

    fun saveEpgSource(source: String) {
        regularPrefs.edit().putString(KEY_EPG_SOURCE, source).apply()
    }

    fun getEpgDays(): Int {
        return regularPrefs.getInt(KEY_EPG_DAYS, 7)
    }

    fun saveEpgDays(days: Int) {
        regularPrefs.edit().putInt(KEY_EPG_DAYS, days).apply()
    }

    fun getEpgTimeOffset(): Int {
        return regularPrefs.getInt(KEY_EPG_TIME_OFFSET, 0)
    }

    fun saveEpgTimeOffset(hours: Int) {
        regularPrefs.edit().putInt(KEY_EPG_TIME_OFFSET, hours).apply()
    }

    // Player Settings
    fun getPlayerEngine(): String {
        return regularPrefs.getString(KEY_PLAYER_ENGINE, "exo") ?: "exo"
    }

    fun savePlayerEngine(engine: String) {
        regularPrefs.edit().putString(KEY_PLAYER_ENGINE, engine).apply()
    }

    fun isDeinterlaceEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_DEINTERLACE, true)
    }

    fun saveDeinterlace(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_DEINTERLACE, enabled).apply()
    }

    // Analytics
    fun isAnalyticsEnabled(): Boolean = regularPrefs.getBoolean(KEY_ANALYTICS_CONSENT, false)
    /**
     * This expression body returns the Unit from apply, so it has the same effect as a block body.
     */
    fun saveAnalyticsEnabled(enabled: Boolean) = regularPrefs.edit().putBoolean(KEY_ANALYTICS_CONSENT, enabled).apply()

    // Cache freshness
    fun markContentCacheValid() {
        // The flag and the timestamp go through one editor, so they are applied together and the
        // age check below always sees a matching pair.
        regularPrefs.edit()
            .putBoolean(KEY_CONTENT_CACHE_VALID, true)
            .putLong(KEY_LAST_CONTENT_UPDATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * Both conditions must hold: the flag must be set, and less than 604,800,000 ms (7 × 24 × 60 ×
     * 60 × 1000, which is 7 days) must have passed since the last mark. For example, a mark 8 days
     * ago still has the flag set but fails the age test. If the cache was never marked, lastUpdate
     * is 0, and the flag is false anyway.
     */
    fun isContentCacheValid(): Boolean {
        val valid = regularPrefs.getBoolean(KEY_CONTENT_CACHE_VALID, false)
        val lastUpdate = regularPrefs.getLong(KEY_LAST_CONTENT_UPDATE, 0L)
        val maxAge = 7 * 24 * 60 * 60 * 1000L
        return valid && (System.currentTimeMillis() - lastUpdate < maxAge)
    }

    /**
     * Only the flag is cleared. The timestamp stays until the next markContentCacheValid.
     */
    fun invalidateContentCache() {
        regularPrefs.edit().putBoolean(KEY_CONTENT_CACHE_VALID, false).apply()
    }

    // ============================================
    // PLAYLIST STATE CHECKS
    // ============================================

    /**
     * Check if active playlist is M3U type based on PLAYLIST DATA
     */
    fun isActivePlaylistM3u(): Boolean {
        // The playlist counts as M3U only when its type is "m3u" in any case, its username and
        // password are empty, and its URL is not. An "m3u" entry that still has a username fails
        // the check. The null checks also cover fields left null by Gson.
        return try {
            val activePlaylist = getActivePlaylist()
            if (activePlaylist != null) {
                activePlaylist.type.equals("m3u", ignoreCase = true) &&
                        activePlaylist.username.isNullOrEmpty() &&
                        activePlaylist.password.isNullOrEmpty() &&
                        !activePlaylist.serverUrl.isNullOrEmpty()
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * For example, if the URL is set but the username is empty, the result depends on
     * isActivePlaylistM3u. If all three values are non-empty, the result is true without looking
     * at any playlist.
     */
    fun hasValidCredentials(): Boolean {
        val creds = getSavedCredentials()
        // Valid if: M3U playlist (empty credentials) OR Xtream playlist (all credentials present)
        return if (creds.first.isNullOrEmpty() || creds.second.isNullOrEmpty() || creds.third.isNullOrEmpty()) {
            isActivePlaylistM3u()
        } else {
            true
        }
    }

    // ============================================
    // MIGRATION & INTERNAL
    // ============================================

    /**
     * Move plain credentials from the regular prefs into encrypted storage
     */
    fun migrateFromOldPrefs(context: Context) {
        // The file opened here has the same name as regularPrefs, so this reads the plain file
        // that the manager also uses for settings. The key names match the secure credential keys.
        try {
            val oldPrefs = context.getSharedPreferences("fire_iptv_prefs", Context.MODE_PRIVATE)
            val oldServerUrl = oldPrefs.getString("server_url", null)
            val oldUsername = oldPrefs.getString("username", null)
            val oldPassword = oldPrefs.getString("password", null)

            // Migration runs only when all three values are present. A partial set is left in the
            // plain file untouched.
            if (oldServerUrl != null && oldUsername != null && oldPassword != null) {
                Log.d(TAG, "Migrating credentials from old storage to encrypted storage")
                // saveCredentials also turns remember_login on, in the same plain file that the
                // old values are then removed from.
                saveCredentials(oldServerUrl, oldUsername, oldPassword)

                // Remove from old storage
                oldPrefs.edit()
                    .remove("server_url")
                    .remove("username")
                    .remove("password")
                    .apply()

                Log.d(TAG, "Migration completed successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to migrate credentials", e)
        }
    }

    /**
     * The order is URL, username, password. A missing key gives null in that slot, and a failed
     * read gives three nulls, which hasValidCredentials treats as missing credentials.
     */
    fun getSavedCredentials(): Triple<String?, String?, String?> {
        return try {
            val serverUrl = encryptedPrefs.getString(KEY_SERVER_URL, null)
            val username = encryptedPrefs.getString(KEY_USERNAME, null)
            val password = encryptedPrefs.getString(KEY_PASSWORD, null)
            Triple(serverUrl, username, password)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read credentials", e)
            Triple(null, null, null)
        }
    }
}
