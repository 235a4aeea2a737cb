/*
 * Holds a season number and episode count; title defaults to "Season N", so number 2 gives "Season
 * 2".
 */
package com.cybevio.player.ui

data class Season(
    val number: Int,
    val episodeCount: Int,
    val title: String = "Season $number"
)
