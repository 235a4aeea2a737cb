/*
 * Builds the audio, subtitle and quality pick lists of the player screen from the track selector's
 * current mapped track info, and writes a user's pick back onto that selector as per-renderer
 * parameters. loadAvailableTracks is the entry point: it clears the three containers held by the
 * activity, then fills each with buttons whose check mark comes from the selector's current
 * selection overrides. Each clickable button runs its select or disable method and then schedules
 * loadAvailableTracks again on the activity's handler after 500 ms, so the marks follow the new
 * parameters. Subtitle on/off state and language are also saved to secure preferences, and a later
 * load reads them to pick a subtitle track automatically when none is selected.
 */
package com.cybevio.player.ui.player

import android.graphics.Color
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo
import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecurePreferencesManager

/**
 * Keeps no state of its own. The player, track selector, the three containers and the handler are
 * all reached through the activity passed in, so every method reads their state at the moment it
 * is called.
 */
class PlayerTrackController(private val activity: PlayerActivity) {

    /**
     * Appends one full-width button to layout. A selected option gets a check mark prefix and the
     * highlight text color. A null onClick makes an inert, dimmed entry, used for the placeholders
     * shown when there is nothing to choose.
     */
    private fun addTrackOption(layout: LinearLayout, text: String, isSelected: Boolean, onClick: (() -> Unit)?) {
        val button = Button(activity)
        button.text = if (isSelected) "\u2713 $text" else text
        button.setTextColor(Color.parseColor(if (isSelected) "#2196F3" else "#CCCCCC"))
        button.textSize = 14.0f
        button.setBackgroundColor(Color.parseColor("#1E1E1E"))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(44))
        params.setMargins(0, dpToPx(4), 0, dpToPx(4))
        button.layoutParams = params
        // isSelected is fixed when the button is built, so on focus loss the colors return to the
        // selected or unselected look captured here, and a focused button always shows the filled
        // highlight.
        button.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                button.setBackgroundColor(Color.parseColor("#2196F3"))
                button.setTextColor(Color.WHITE)
            } else {
                button.setBackgroundColor(Color.parseColor("#1E1E1E"))
                button.setTextColor(if (isSelected) Color.parseColor("#2196F3") else Color.parseColor("#CCCCCC"))
            }
        }

        if (onClick != null) {
            button.setOnClickListener {
                Log.d("PlayerActivity", "🎯 Track option clicked: $text")
                // onClick only changes selector parameters. The delayed call below discards and
                // rebuilds the whole list, this button included, so no button is updated in place.
                onClick()
                // Rebuild the lists once the new selection has been applied
                activity.safeHandler.postDelayed({ loadAvailableTracks() }, 500L)
            }
        } else {
            button.alpha = 0.7f
        }

        layout.addView(button)
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation. For example, 44 dp at
     * density 1.5 gives 66 px, and at density 2.0 gives 88 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * activity.resources.displayMetrics.density).toInt()
    }

    /**
     * Picks the first height threshold the value reaches, so in-between heights round down. For
     * example, 1088 gives "1080p FHD", 576 gives "480p SD", and 200 falls through to "200p". Width
     * does not affect the result.
     */
    private fun getQualityLabel(width: Int, height: Int): String {
        if (height >= 2160) return "4K UHD"
        if (height >= 1440) return "1440p QHD"
        if (height >= 1080) return "1080p FHD"
        if (height >= 720) return "720p HD"
        if (height >= 480) return "480p SD"
        if (height >= 360) return "360p"
        if (height >= 240) return "240p"
        return "${height}p"
    }

    /**
     * Auto counts as selected when the first video renderer has no selection override for its
     * current groups. With no mapped info yet it reports true. With mapped info but no video
     * renderer, it instead checks that both max video dimensions are unbounded, which is how
     * selectAutoQuality leaves them.
     */
    private fun isAutoQualitySelected(): Boolean {
        val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo ?: return true

        // Returns on the first video renderer found, so any later video renderers are never
        // consulted.
        for (i in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                val trackGroups = mappedTrackInfo.getTrackGroups(i)
                return !activity.trackSelector.parameters.hasSelectionOverride(i, trackGroups)
            }
        }

        val params = activity.trackSelector.parameters
        return params.maxVideoWidth == Int.MAX_VALUE && params.maxVideoHeight == Int.MAX_VALUE
    }

    /**
     * Subtitles count as on only if the first text renderer is not disabled and carries an
     * explicit override for its groups. A track the player picked without an override reads as off
     * here. Missing info, no text renderer or any exception all give false, which leaves the Off
     * option checked.
     */
    private fun isSubtitlesEnabled(): Boolean {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo ?: return false

            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    val isDisabled = activity.trackSelector.parameters.getRendererDisabled(i)
                    val trackGroups = mappedTrackInfo.getTrackGroups(i)
                    val hasSelection = activity.trackSelector.parameters.hasSelectionOverride(i, trackGroups)

                    return !isDisabled && hasSelection
                }
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error checking subtitle state: " + e.message)
        }

        return false
    }

    /**
     * True only when the renderer has an explicit override for its current groups, that override
     * targets groupIndex, and its track list contains trackIndex. Out-of-range indexes, missing
     * info, no override or any exception give false, so default or adaptive choices never get a
     * check mark. For example, an override of (group 0, tracks [2]) marks only track 2 of group 0.
     */
    private fun isTrackSelected(rendererIndex: Int, groupIndex: Int, trackIndex: Int): Boolean {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null && rendererIndex < mappedTrackInfo.rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                // The indexes may have been captured from an older mapping, so both bounds are
                // checked before indexing.
                if (groupIndex >= trackGroups.length) return false

                val trackGroup = trackGroups[groupIndex]

                if (trackIndex >= trackGroup.length) return false

                if (!activity.trackSelector.parameters.hasSelectionOverride(rendererIndex, trackGroups)) {
                    return false
                }

                val override = activity.trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroups)

                if (override != null && override.groupIndex == groupIndex) {
                    return override.tracks.contains(trackIndex)
                }
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error checking track selection: " + e.message)
        }

        return false
    }

    /**
     * Adds one button per track across every audio renderer, walking renderer, then group, then
     * track. The name falls back from label to language to a numbered string with a 1-based index,
     * so the third unnamed track shows as track 3. Each click passes the three indexes captured
     * here to selectAudioTrack, which checks them again against the mapping current at click time.
     */
    private fun loadAudioTracks(mappedTrackInfo: MappedTrackInfo) {
        activity.audioTracksContainer.removeAllViews()
        var hasAudioTracks = false

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                if (trackGroups.length > 0) {
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]

                        for (trackIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(trackIndex)
                            val trackName = (format.label
                                ?: format.language
                                ?: AppLanguageManager.getString(R.string.l10n_audio_track_n, trackIndex + 1))
                            val isSelected = isTrackSelected(rendererIndex, groupIndex, trackIndex)
                            addTrackOption(activity.audioTracksContainer, trackName, isSelected) {
                                selectAudioTrack(rendererIndex, groupIndex, trackIndex)
                            }
                        }
                    }

                    // Set for each audio renderer that has at least one group. If no audio
                    // renderer has any group, a single inert default entry is added below instead.
                    hasAudioTracks = true
                }
            }
        }

        if (hasAudioTracks) return

        addTrackOption(activity.audioTracksContainer, AppLanguageManager.getString(R.string.l10n_default_audio), true, null)
    }

    /**
     * Rebuilds all three lists. Both branches clear the containers before adding, so repeated
     * calls, including the delayed ones from clicks, never stack duplicate buttons. Without a
     * player or mapped info, each list gets one inert placeholder marked as selected.
     */
    fun loadAvailableTracks() {
        if (activity.exoPlayer == null) {
            Log.d("PlayerActivity", "❌ No player available")
            activity.audioTracksContainer.removeAllViews()
            activity.subtitleTracksContainer.removeAllViews()
            activity.qualityTracksContainer.removeAllViews()
            addTrackOption(activity.audioTracksContainer, AppLanguageManager.getString(R.string.l10n_default_audio), true, null)
            addTrackOption(activity.subtitleTracksContainer, AppLanguageManager.getString(R.string.l10n_off), true, null)
            addTrackOption(activity.qualityTracksContainer, AppLanguageManager.getString(R.string.l10n_auto_quality), true, null)
            return
        }

        // This is null until the selector has mapped tracks for the current media, which is why
        // the else branch falls back to placeholders.
        val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

        if (mappedTrackInfo != null) {
            Log.d("PlayerActivity", "🔍 Loading available tracks from stream...")
            logStreamTrackInfo(mappedTrackInfo)
            // Each loader clears its own container first, so the order of these three calls only
            // affects log order.
            loadAudioTracks(mappedTrackInfo)
            loadSubtitleTracks(mappedTrackInfo)
            loadQualityOptions(mappedTrackInfo)
        } else {
            Log.d("PlayerActivity", "⚠️ No track info available - stream may not be ready or may not provide multiple tracks")
            activity.audioTracksContainer.removeAllViews()
            activity.subtitleTracksContainer.removeAllViews()
            activity.qualityTracksContainer.removeAllViews()
            addTrackOption(activity.audioTracksContainer, AppLanguageManager.getString(R.string.l10n_default_audio), true, null)
            addTrackOption(activity.subtitleTracksContainer, AppLanguageManager.getString(R.string.l10n_off), true, null)
            addTrackOption(activity.qualityTracksContainer, AppLanguageManager.getString(R.string.l10n_auto_quality), true, null)
        }
    }

    /**
     * Auto always comes first. Then one button is added per video track with a positive height, so
     * tracks whose height is unknown are skipped. Labels come only from height, so two 1080-line
     * tracks at different bitrates both appear as "1080p FHD" and can only be told apart by their
     * position.
     */
    private fun loadQualityOptions(mappedTrackInfo: MappedTrackInfo) {
        activity.qualityTracksContainer.removeAllViews()
        addTrackOption(activity.qualityTracksContainer, "Auto", isAutoQualitySelected()) { selectAutoQuality() }

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                if (trackGroups.length > 0) {
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]

                        for (trackIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(trackIndex)

                            if (format.height > 0) {
                                val qualityLabel = getQualityLabel(format.width, format.height)
                                val isSelected = isTrackSelected(rendererIndex, groupIndex, trackIndex)
                                addTrackOption(activity.qualityTracksContainer, qualityLabel, isSelected) {
                                    selectQualityTrack(rendererIndex, groupIndex, trackIndex)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works in three passes. The first detects whether any text track already has an explicit
     * selection. The second adds Off followed by one button per text track and remembers the first
     * track. The third may auto-select a track from saved preferences.
     */
    private fun loadSubtitleTracks(mappedTrackInfo: MappedTrackInfo) {
        activity.subtitleTracksContainer.removeAllViews()
        var hasSubtitles = false
        var hasActiveSelection = false

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                for (groupIndex in 0 until trackGroups.length) {
                    val trackGroup = trackGroups[groupIndex]

                    for (trackIndex in 0 until trackGroup.length) {
                        if (isTrackSelected(rendererIndex, groupIndex, trackIndex)) {
                            hasActiveSelection = true
                        }
                    }
                }
            }
        }

        // Off is checked whenever isSubtitlesEnabled is false, which includes the case where the
        // stream has no text renderer at all.
        addTrackOption(activity.subtitleTracksContainer, "Off", !isSubtitlesEnabled()) { disableSubtitles() }
        var firstRendererIndex = -1
        var firstGroupIndex = -1
        var firstTrackIndex = -1

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                if (trackGroups.length > 0) {
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]

                        for (trackIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(trackIndex)
                            val trackName = (format.label
                                ?: format.language
                                ?: AppLanguageManager.getString(R.string.l10n_subtitle_n, trackIndex + 1))
                            val resolvedSelected = isTrackSelected(rendererIndex, groupIndex, trackIndex)

                            // Records the first listed text track as the fallback for
                            // auto-selection when no language match is found.
                            if (firstRendererIndex == -1) {
                                firstRendererIndex = rendererIndex
                                firstGroupIndex = groupIndex
                                firstTrackIndex = trackIndex
                            }
                            addTrackOption(activity.subtitleTracksContainer, trackName, resolvedSelected) {
                                selectSubtitleTrack(rendererIndex, groupIndex, trackIndex)
                            }
                        }
                    }

                    hasSubtitles = true
                }
            }
        }

        // Auto-select happens only when tracks exist, none is explicitly selected, and preferences
        // say subtitles were last on. selectSubtitleTrack sets an override, so the rebuild queued
        // below sees hasActiveSelection as true and does not auto-select again.
        if (hasSubtitles && !hasActiveSelection && SecurePreferencesManager(activity).isSubtitleEnabled() && firstRendererIndex >= 0) {
            Log.d("PlayerActivity", "🔄 Auto-selecting first subtitle track (restoring preference)")
            val preferredSub = SecurePreferencesManager(activity).getSubtitleLanguage()
            var autoRenderer = firstRendererIndex
            var autoGroup = firstGroupIndex
            var autoTrack = firstTrackIndex

            // Prefer a track whose language matches the saved one; otherwise fall back to the first track
            if (!preferredSub.isNullOrEmpty()) {
                search@ for (r in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(r) == C.TRACK_TYPE_TEXT) {
                        val tg = mappedTrackInfo.getTrackGroups(r)
                        for (g in 0 until tg.length) {
                            val t = tg[g]
                            for (ti in 0 until t.length) {
                                val lang = t.getFormat(ti).language
                                // The comparison is case-insensitive and works in either direction
                                // as a prefix. For example, a saved "en" matches a track language
                                // of "eng", and a saved "en-US" matches a track language of "en".
                                // The first match in renderer, group, track order wins.
                                if (lang != null && (lang.equals(preferredSub, ignoreCase = true) ||
                                        lang.lowercase().startsWith(preferredSub.lowercase()) ||
                                        preferredSub.lowercase().startsWith(lang.lowercase()))) {
                                    autoRenderer = r
                                    autoGroup = g
                                    autoTrack = ti
                                    break@search
                                }
                            }
                        }
                    }
                }
            }

            selectSubtitleTrack(autoRenderer, autoGroup, autoTrack)
            // This selection did not come from a button click, so the rebuild that refreshes the
            // check marks is scheduled here.
            activity.safeHandler.postDelayed({ loadAvailableTracks() }, 500L)
        }

        if (!hasSubtitles) {
            Log.d("PlayerActivity", "No subtitle tracks available")
        }
    }

    /**
     * Logs every video track, including those with unknown height that loadQualityOptions leaves
     * out. Bitrate is shown in whole kbps, so 2500000 becomes "2500kbps", and a non-positive
     * bitrate shows as "?kbps".
     */
    fun logAvailableQualities() {
        if (activity.exoPlayer == null) return

        val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

        if (mappedTrackInfo == null) {
            Log.d("PlayerActivity", "❌ No track info available yet")
            return
        }

        Log.d("PlayerActivity", "📋 Available Video Qualities:")

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                for (groupIndex in 0 until trackGroups.length) {
                    val trackGroup = trackGroups[groupIndex]

                    for (trackIndex in 0 until trackGroup.length) {
                        val format = trackGroup.getFormat(trackIndex)
                        val qualityLabel = getQualityLabel(format.width, format.height)
                        val bitrate = if (format.bitrate > 0) "${format.bitrate / 1000}kbps" else "?kbps"
                        Log.d("PlayerActivity", "   📺 " + qualityLabel + ": " + format.width + "x" + format.height + " @ " + bitrate)
                    }
                }
            }
        }
    }

    /**
     * Reads the format the player is currently rendering rather than the selector's choice. When
     * there is no player or no video format yet, only the final line is logged.
     */
    fun logCurrentQuality() {
        val exoPlayer = activity.exoPlayer

        if (exoPlayer != null) {
            val videoFormat = exoPlayer.videoFormat

            if (videoFormat != null) {
                val qualityLabel = getQualityLabel(videoFormat.width, videoFormat.height)
                val bitrate = if (videoFormat.bitrate > 0) "${videoFormat.bitrate / 1000}kbps" else "Unknown bitrate"
                Log.d("PlayerActivity", "🎬 Current Quality: $qualityLabel (${videoFormat.width}x${videoFormat.height}) @ $bitrate")
                val codecs = videoFormat.codecs ?: "Unknown"
                Log.d("PlayerActivity", "📊 Codec: $codecs, FPS: ${videoFormat.frameRate}")
                return
            }
        }

        Log.d("PlayerActivity", "❌ No video format available")
    }

    /**
     * The counts are track groups per renderer type, not individual tracks, and renderers of any
     * other type are ignored. The closing hint is logged when there is at most one audio group and
     * no text group.
     */
    private fun logStreamTrackInfo(mappedTrackInfo: MappedTrackInfo) {
        Log.d("PlayerActivity", "📊 Stream Track Analysis:")
        Log.d("PlayerActivity", "   Renderers: " + mappedTrackInfo.rendererCount)
        var audioTrackCount = 0
        var subtitleTrackCount = 0
        var videoTrackCount = 0

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

            when (rendererType) {
                C.TRACK_TYPE_AUDIO -> {
                    audioTrackCount += trackGroups.length
                    Log.d("PlayerActivity", "   🔊 Audio Renderer " + rendererIndex + ": " + trackGroups.length + " track groups")
                }

                C.TRACK_TYPE_TEXT -> {
                    subtitleTrackCount += trackGroups.length
                    Log.d("PlayerActivity", "   📝 Subtitle Renderer " + rendererIndex + ": " + trackGroups.length + " track groups")
                }

                C.TRACK_TYPE_VIDEO -> {
                    videoTrackCount += trackGroups.length
                    Log.d("PlayerActivity", "   📺 Video Renderer " + rendererIndex + ": " + trackGroups.length + " track groups")
                }
            }
        }

        Log.d("PlayerActivity", "📈 Total Tracks: Audio=" + audioTrackCount + ", Subtitles=" + subtitleTrackCount + ", Video=" + videoTrackCount)

        if (audioTrackCount <= 1 && subtitleTrackCount == 0) {
            Log.d("PlayerActivity", "ℹ️ This IPTV stream appears to have single audio track and no subtitles")
            Log.d("PlayerActivity", "ℹ️ This is normal for most IPTV streams - they typically don't provide multiple language options")
        }
    }

    /**
     * Replaces any override on this renderer with one that pins the single given track, and
     * re-enables the renderer. The indexes were captured when the list was built, so group and
     * track are checked against the current mapping. Out-of-range values leave the parameters
     * unchanged without logging anything.
     */
    fun selectAudioTrack(rendererIndex: Int, groupIndex: Int, trackIndex: Int) {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                if (groupIndex < trackGroups.length) {
                    val trackGroup = trackGroups[groupIndex]

                    if (trackIndex < trackGroup.length) {
                        val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)

                        // Building on the current parameters keeps every other renderer's settings
                        // and the video caps as they are.
                        activity.trackSelector.setParameters(activity.trackSelector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroups, override).setRendererDisabled(rendererIndex, false).build())

                        val format = trackGroup.getFormat(trackIndex)
                        val trackName = format.label
                        Log.d("PlayerActivity", "✅ Selected audio track: " + (trackName ?: ("Track " + trackIndex)))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to select audio track: " + e.message)
        }
    }

    /**
     * Clears the overrides on the first video renderer and lifts the size and bitrate caps, so the
     * selector can adapt freely again. This undoes the caps that selectQualityTrack sets. Without
     * mapped info, only the caps are lifted.
     */
    fun selectAutoQuality() {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null) {
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                        activity.trackSelector.setParameters(activity.trackSelector.buildUponParameters().clearSelectionOverrides(rendererIndex).setRendererDisabled(rendererIndex, false).setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE).setMaxVideoBitrate(Int.MAX_VALUE).build())
                        break
                    }
                }
            } else {
                activity.trackSelector.setParameters(activity.trackSelector.buildUponParameters().setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE).setMaxVideoBitrate(Int.MAX_VALUE).build())
            }

            Log.d("PlayerActivity", "✅ Selected auto quality - adaptive bitrate enabled")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to select auto quality: " + e.message)
        }
    }

    /**
     * Pins the chosen video track and also caps the max video size and bitrate at that track's own
     * values. For example, picking a 1280x720 track at 3000000 bps sets those exact limits. Within
     * this class, only selectAutoQuality lifts these caps again.
     */
    fun selectQualityTrack(rendererIndex: Int, groupIndex: Int, trackIndex: Int) {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                if (groupIndex < trackGroups.length) {
                    val trackGroup = trackGroups[groupIndex]

                    if (trackIndex < trackGroup.length) {
                        val format = trackGroup.getFormat(trackIndex)
                        val qualityLabel = getQualityLabel(format.width, format.height)

                        activity.trackSelector.setParameters(
                            activity.trackSelector.buildUponParameters()
                                .setSelectionOverride(rendererIndex, trackGroups, DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex))
                                .setRendererDisabled(rendererIndex, false)
                                .setMaxVideoSize(format.width, format.height)
                                .setMaxVideoBitrate(format.bitrate)
                                .build()
                        )

                        Log.d("PlayerActivity", "✅ Selected quality: " + qualityLabel + " (" + format.width + "x" + format.height + ")")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to select quality track: " + e.message)
        }
    }

    /**
     * Pins the given text track and enables its renderer, then saves the enabled flag and the
     * track's language so later loads can restore the choice. It is called both from clicks and
     * from auto-select, so an auto-selected track also overwrites the saved language.
     */
    fun selectSubtitleTrack(rendererIndex: Int, groupIndex: Int, trackIndex: Int) {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                if (groupIndex < trackGroups.length) {
                    val trackGroup = trackGroups[groupIndex]

                    if (trackIndex < trackGroup.length) {
                        val format = trackGroup.getFormat(trackIndex)

                        val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)

                        val params = activity.trackSelector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroups, override).setRendererDisabled(rendererIndex, false)

                        activity.trackSelector.setParameters(params.build())
                        val preferences = SecurePreferencesManager(activity)
                        preferences.saveSubtitleEnabled(true)
                        // Falls back from language to label to an empty string. An empty saved
                        // value makes the later restore skip language matching and take the first
                        // track.
                        val rawLanguage = format.language ?: format.label ?: ""
                        preferences.saveSubtitleLanguage(rawLanguage)
                        // Unlike the list buttons, this log passes the 0-based trackIndex to the
                        // numbered string.
                        Log.d("PlayerActivity", "✅ Selected subtitle track: " + (if (format.label != null) format.label else AppLanguageManager.getString(R.string.l10n_track_n, trackIndex)))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to select subtitle track: " + e.message)
        }
    }

    /**
     * Disables the first text renderer and clears its overrides. After that, isTrackSelected is
     * false for every subtitle track and Off shows as checked on the next rebuild. Without mapped
     * info, it disables the renderer at the activity's fixed text renderer index instead.
     */
    fun disableSubtitles() {
        try {
            val mappedTrackInfo = activity.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null) {
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                        activity.trackSelector.setParameters(activity.trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, true).clearSelectionOverrides(rendererIndex).build())
                        break
                    }
                }
            } else {
                activity.trackSelector.setParameters(activity.trackSelector.buildUponParameters().setRendererDisabled(PlayerActivity.TEXT_RENDERER_INDEX, true).build())
            }

            // Saving false stops loadSubtitleTracks from auto-selecting a subtitle track on later
            // loads.
            SecurePreferencesManager(activity).saveSubtitleEnabled(false)
            Log.d("PlayerActivity", "✅ Disabled subtitles")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to disable subtitles: " + e.message)
        }
    }
}
