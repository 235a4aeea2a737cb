/*
 * Names the three playlist source kinds; getEntries returns a Kotlin EnumEntries view built once
 * from values().
 */
package com.cybevio.player.data.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlaylistType {
    M3U, XTREAM, PORTAL;

    private static final EnumEntries<PlaylistType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<PlaylistType> getEntries() {
        return ENTRIES;
    }
}
