package com.cybevio.player.utils

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records each uncaught exception to a file under filesDir/crashes, then hands it on to the
 * handler that was installed before, so the process still ends as it would have.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val CRASH_DIR = "crashes"

    fun install(application: Application) {
        val appContext = application.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                record(appContext, thread, throwable)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record crash", e)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun getCrashCount(context: Context): Int = crashFiles(context).size

    /** The newest report's text, or null when none is recorded. */
    fun getLatestCrashText(context: Context): String? =
        crashFiles(context).maxByOrNull { it.name }?.let { FileIo.readText(it) }

    private fun record(context: Context, thread: Thread, throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        val time = System.currentTimeMillis()
        val text = "Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))}\n" +
            "Thread: ${thread.name}\n\n$trace"
        val dir = File(context.filesDir, CRASH_DIR).apply { mkdirs() }
        // Zero-padded, so the newest file also sorts last by name.
        FileIo.writeText(File(dir, "crash_%015d.txt".format(time)), text)
    }

    private fun crashFiles(context: Context): List<File> =
        File(context.filesDir, CRASH_DIR).listFiles { file -> file.name.startsWith("crash_") }?.toList().orEmpty()
}
