/*
 * Holds one guide entry for a channel with start and end times in epoch millis. Its getters derive
 * airing status, percent progress, length and a time range from those times, and they read the
 * clock anew on each access.
 */
package com.cybevio.player.data.model

data class EpgProgram(
    val id: Long = 0,
    
    val channelId: String,
    val channelName: String,
    
    val title: String,
    val description: String? = null,
    
    val startTime: Long, // epoch millis
    val endTime: Long,   // epoch millis
    
    val category: String? = null,
    val icon: String? = null,
    val rating: String? = null,
    
    val isLive: Boolean = false,
    val progress: Int = 0
) {
    val isCurrentlyAiring: Boolean
        get() {
            val now = System.currentTimeMillis()
            // The end is exclusive, so a program ending exactly now no longer counts as airing.
            return now >= startTime && now < endTime
        }
    
    val currentProgress: Int
        get() {
            if (!isCurrentlyAiring) return 0
            val now = System.currentTimeMillis()
            val duration = endTime - startTime
            val elapsed = now - startTime
            // Airing implies end > start, so the duration here is never zero. The result is a
            // whole percent that is truncated: start 0, end 3,600,000 and now 900,000 give 25.
            return ((elapsed * 100) / duration).toInt()
        }
    
    val durationMinutes: Int
        get() = ((endTime - startTime) / (1000 * 60)).toInt()
    
    val timeRange: String
        get() {
            // Uses the default locale and time zone in 24-hour form, and builds new formatters on
            // every read.
            val formatStart = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            val formatEnd = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            return "${formatStart.format(java.util.Date(startTime))} - ${formatEnd.format(java.util.Date(endTime))}"
        }
}
