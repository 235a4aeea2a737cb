package com.cybevio.player.utils

import java.io.File

/**
 * Whole-file text reads and writes, UTF-8.
 */
object FileIo {

    fun readText(file: File): String = file.readText(Charsets.UTF_8)

    fun writeText(file: File, text: String) = file.writeText(text, Charsets.UTF_8)
}
