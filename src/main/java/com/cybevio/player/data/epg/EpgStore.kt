/*
 * Keeps the XMLTV guide in epg.db, which has a programs table and a channel_names table mapping
 * each display name to its XMLTV channel id. syncAsync claims the syncing flag and runs sync on a
 * new thread. sync downloads xmltv.php, streams it through XmltvParser and rewrites both tables in
 * one transaction, and the listeners are posted to the main thread. Readers call resolveKey to
 * turn a Channel into an XMLTV channel id, through its epgId or a cached lower-cased name map,
 * then call loadPrograms for a time window. The open helper and nameMap are shared state, and both
 * are reset when a different application context arrives.
 */
package com.cybevio.player.data.epg

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.EpgProgram
import com.cybevio.player.utils.AppLanguageManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The TV guide: the provider's XMLTV, synced through XmltvParser into a small SQLite database
 * (programmes and channel display names), so it survives restarts.
 */
object EpgStore {

    private const val TAG = "EpgStore"
    private const val PREFS = "epg_store"
    private const val KEY_LAST_SYNC = "last_sync"

    /**
     * A single-thread executor, so tasks submitted to it run one at a time in submission order,
     * off the caller's thread.
     */
    @JvmField
    val READ_EXECUTOR: Executor = Executors.newSingleThreadExecutor()

    /**
     * Set by compareAndSet in syncAsync and cleared by the worker thread once its result is ready,
     * so at most one sync runs at a time.
     */
    private val syncing = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bound to one application context; db() replaces it when another context appears.
     */
    private var helper: Db? = null

    /** Lower-cased XMLTV display name to XMLTV channel id; null until loaded. */
    @Volatile
    private var nameMap: Map<String, String>? = null

    /**
     * On success, programs is the parsed count and error is null. A failed download or parse
     * carries a message, and a call rejected because a sync is running has a null error.
     */
    class SyncResult(@JvmField val success: Boolean, @JvmField val programs: Int, @JvmField val error: String?)

    fun interface ProgressListener {
        fun onProgress(status: String, programs: Int)
    }

    fun interface ResultListener {
        fun onResult(result: SyncResult)
    }

    /**
     * The programs index on (channel_id, start) serves loadPrograms' per-channel, start-ordered
     * query. channel_names may hold several rows for one channel id, one per display name.
     */
    private class Db(val app: Context) : SQLiteOpenHelper(app, "epg.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE programs (channel_id TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, description TEXT, category TEXT, icon TEXT, rating TEXT)")
            db.execSQL("CREATE INDEX programs_channel_start ON programs (channel_id, start)")
            db.execSQL("CREATE TABLE channel_names (name TEXT NOT NULL, channel_id TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** One database per application; a new application (a test's) opens its own. */
    @Synchronized
    private fun db(context: Context): SQLiteDatabase {
        val app = context.applicationContext
        // Compared by identity: the same application reuses the helper, while another gets a new
        // helper and loses the nameMap built from the old database.
        if (helper?.app !== app) {
            helper = Db(app)
            nameMap = null
        }
        // The first call on a new helper creates the file and runs onCreate.
        return helper!!.writableDatabase
    }

    @JvmStatic
    fun isSyncing(): Boolean = syncing.get()

    @JvmStatic
    fun getProgramCount(context: Context): Int =
        db(context).rawQuery("SELECT COUNT(*) FROM programs", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** 0 when the guide never synced. */
    @JvmStatic
    fun getLastSync(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SYNC, 0L)

    @JvmStatic
    fun preloadNameMap(context: Context) {
        // The map is built once per database, and later calls return at once until db() clears it
        // or a sync replaces it.
        if (nameMap != null) return
        val map = HashMap<String, String>()
        db(context).rawQuery("SELECT name, channel_id FROM channel_names", null).use {
            // When two names normalize alike, e.g. "BBC One" and " bbc one ", the first row the
            // query returns keeps its channel id.
            while (it.moveToNext()) map.putIfAbsent(normalize(it.getString(0)), it.getString(1))
        }
        nameMap = map
    }

    /** The channel's EPG id when it has one, else the XMLTV channel whose display name is its name. */
    @JvmStatic
    fun resolveKey(context: Context, channel: Channel): String? {
        val id = channel.epgId?.trim()
        // A blank epgId such as "  " trims to empty and falls through to the name lookup.
        if (!id.isNullOrEmpty()) return id
        preloadNameMap(context)
        // The result is null when no stored display name matches the channel name.
        return nameMap?.get(normalize(channel.name))
    }

    /** The key's programmes that overlap [dayStart, dayEnd), by start time. */
    @JvmStatic
    fun loadPrograms(context: Context, key: String, dayStart: Long, dayEnd: Long): List<EpgProgram> {
        val programs = ArrayList<EpgProgram>()
        // A programme matches when it ends after dayStart and starts before dayEnd. With a window
        // of 1000 to 2000, a programme from 900 to 1100 is kept, while ones from 900 to 1000 and
        // from 2000 to 2100 are left out.
        db(context).rawQuery(
            "SELECT rowid, start, stop, title, description, category, icon, rating FROM programs WHERE channel_id = ? AND stop > ? AND start < ? ORDER BY start",
            arrayOf(key, dayStart.toString(), dayEnd.toString())
        ).use {
            while (it.moveToNext()) {
                programs.add(
                    EpgProgram(
                        id = it.getLong(0), channelId = key, channelName = key,
                        startTime = it.getLong(1), endTime = it.getLong(2), title = it.getString(3),
                        description = it.getString(4), category = it.getString(5),
                        icon = it.getString(6), rating = it.getString(7)
                    )
                )
            }
        }
        return programs
    }

    /**
     * Downloads {host}/xmltv.php and replaces the stored guide with it in one transaction, so a
     * failed sync keeps the previous guide. A second call while one runs fails at once. Both
     * callbacks come on the main thread.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun syncAsync(
        activity: Activity, host: String, user: String, pass: String, channels: List<Channel>,
        progress: ProgressListener, result: ResultListener
    ) {
        if (!syncing.compareAndSet(false, true)) {
            // The rejection is posted rather than called directly, so it also arrives on the main
            // thread.
            main.post { result.onResult(SyncResult(false, 0, null)) }
            return
        }
        // The worker thread holds only the application context, not the activity.
        val context = activity.applicationContext
        // Looked up once on the calling thread, then reused for every progress update.
        val status = AppLanguageManager.getString(R.string.l10n_guide_downloading)
        Thread {
            val outcome = try {
                sync(context, "${host.removeSuffix("/")}/xmltv.php?username=$user&password=$pass") { count ->
                    main.post { progress.onProgress(status, count) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Guide sync failed", e)
                // Any exception, from the connection or the parser, yields the same generic
                // message.
                SyncResult(false, 0, AppLanguageManager.getString(R.string.l10n_epg_unavailable))
            }
            // The flag is cleared before the result is posted, so a result listener may start a
            // new sync.
            syncing.set(false)
            main.post { result.onResult(outcome) }
        }.start()
    }

    private fun sync(context: Context, url: String, onProgress: (Int) -> Unit): SyncResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Timeouts are 15 s to connect and 60 s between reads.
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) CybeVio/1.0")
        try {
            // Only 200 proceeds; any other status returns before the tables are touched.
            if (connection.responseCode != 200) {
                Log.w(TAG, "xmltv.php answered HTTP ${connection.responseCode}")
                return SyncResult(false, 0, AppLanguageManager.getString(R.string.l10n_epg_unavailable))
            }
            onProgress(0)
            val db = db(context)
            // The fresh name map is built next to the inserts and published only after the
            // transaction is marked successful.
            val names = HashMap<String, String>()
            db.beginTransaction()
            try {
                // Both tables are emptied inside the transaction, so the deletes are undone if the
                // sync fails.
                db.delete("programs", null, null)
                db.delete("channel_names", null, null)
                val count = connection.inputStream.use { input ->
                    XmltvParser.parse(input, object : XmltvParser.Callback {
                        override fun onChannel(channel: XmltvParser.ChannelInfo) {
                            for (name in channel.displayNames) {
                                val values = ContentValues()
                                values.put("name", name)
                                values.put("channel_id", channel.id)
                                db.insert("channel_names", null, values)
                                // Names are normalized with the same first-wins rule as
                                // preloadNameMap.
                                names.putIfAbsent(normalize(name), channel.id)
                            }
                        }

                        override fun onProgram(program: XmltvParser.Program) {
                            val values = ContentValues()
                            values.put("channel_id", program.channelId)
                            values.put("start", program.startTime)
                            values.put("stop", program.endTime)
                            values.put("title", program.title)
                            values.put("description", program.description)
                            values.put("category", program.category)
                            values.put("icon", program.icon)
                            values.put("rating", program.rating)
                            db.insert("programs", null, values)
                        }

                        override fun onProgress(programsParsed: Int) = onProgress(programsParsed)

                        // The parse always runs to the end.
                        override fun isCancelled() = false
                    })
                }
                // An empty guide would wipe the stored one, so it counts as a failure.
                if (count == 0) {
                    // Returning before setTransactionSuccessful makes endTransaction roll back the
                    // deletes, so the previous guide stays.
                    return SyncResult(false, 0, AppLanguageManager.getString(R.string.l10n_guide_no_programme_data))
                }
                db.setTransactionSuccessful()
                // resolveKey sees the new channel list without reloading from the table.
                nameMap = names
                // Milliseconds since the epoch; written only after a successful parse.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply()
                return SyncResult(true, count, null)
            } finally {
                // This commits if the transaction was marked successful and otherwise rolls it
                // back, including when the parser throws.
                db.endTransaction()
            }
        } finally {
            // Runs on every path, including the early returns and exceptions.
            connection.disconnect()
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT, so matching does not depend on the device language,
     * e.g. "  CNN HD " becomes "cnn hd".
     */
    private fun normalize(name: String): String = name.trim().lowercase(Locale.ROOT)
}
