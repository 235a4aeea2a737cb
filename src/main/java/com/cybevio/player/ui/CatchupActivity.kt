/*
 * Shows the live channels that the provider archives and lets the user pick a category, one of the
 * last seven days and a program from that day's guide. It then hands PlayerActivity a list of
 * candidate replay URLs for that program. Loading runs in a fixed order: cached live channels are
 * matched against the provider's live stream list, categories are counted, and then the guide is
 * fetched for the currently filtered channels on the selected date. The category sidebar, the
 * channel search debounce and the date spinner all lead to loadEpgForDate. That method shares the
 * epgLoadGeneration counter with the IO fetch loop, so only the newest load updates the screen.
 * Credentials are read again from secure preferences by each step that needs them.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.EpgProgram
import com.cybevio.player.data.network.xtream.XtreamApiClient
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Views are bound in initViews, so no lateinit view field may be touched before onCreate has
 * called it.
 */
class CatchupActivity : AppCompatActivity() {

    private lateinit var categoriesList: RecyclerView
    private lateinit var channelsList: RecyclerView
    private lateinit var searchInput: EditText
    private lateinit var searchCategories: EditText
    private lateinit var backButton: ImageView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var noChannelMessage: TextView
    private lateinit var dateSelector: Spinner
    private lateinit var categoriesAdapter: CatchupCategorySidebarAdapter
    private lateinit var channelsAdapter: CatchupChannelAdapter

    /**
     * Cached channels whose stream id the provider flags with tv_archive 1. This stays empty until
     * loadCatchupChannels finishes, and several callbacks treat empty as not ready.
     */
    private var allCatchupChannels = listOf<CatchupChannelData>()
    /**
     * Maps category name to channel count. The "ALL" key holds the total, and channels without a
     * category are counted under "General".
     */
    private var allCategories = mutableMapOf<String, Int>()
    /**
     * The subset of allCatchupChannels currently listed, set by filterByCategory or
     * filterChannels. Both the channel adapter and the guide load read it.
     */
    private var filteredChannels = listOf<CatchupChannelData>()
    /**
     * Guide rows keyed by channel id. Each load resets it to empty and only the newest completed
     * load replaces it.
     */
    private var currentEpgData: Map<String, List<EpgProgram>> = LinkedHashMap()
    /**
     * Kept so that typing in the channel search filters within the category chosen in the sidebar.
     */
    private var selectedCategory: String = "ALL"
    /**
     * Only the calendar day of this value matters, because programs are kept when their start
     * falls on the same day.
     */
    private var selectedDate: Date = Date()

    // Incremented to cancel stale EPG loads
    private var epgLoadGeneration = 0

    // Debounce handler for EPG reload after search typing
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by filterChannels as the debounced guide reload. It does nothing until channels are
     * loaded, so keystrokes before that cannot start a fetch over an empty list.
     */
    private val searchReload = Runnable { if (allCatchupChannels.isEmpty()) return@Runnable; loadEpgForDate() }

    /**
     * Pairs a cached channel with the archive fields from the provider's stream list. tvArchive is
     * 1 for every instance built here because other values are dropped, and tvArchiveDuration
     * falls back to 0 when the field is missing.
     */
    data class CatchupChannelData(
        val channel: Channel,
        val tvArchive: Int,
        val tvArchiveDuration: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catchup)

        /**
         * Views must be bound before the date selector attaches its adapter. The channel load
         * comes last because its results fill those views.
         */
        initViews()
        setupDateSelector()
        loadCatchupChannels()
    }

    override fun onDestroy() {
        // Dropping pending callbacks keeps a queued search reload from starting a new load after
        // destruction. Bumping the generation makes a running IO loop stop at its next check and
        // discard its result.
        searchHandler.removeCallbacksAndMessages(null)
        epgLoadGeneration++
        super.onDestroy()
    }

    private fun initViews() {
        categoriesList = findViewById(R.id.categories_list)
        channelsList = findViewById(R.id.channels_list)
        searchInput = findViewById(R.id.search_input)
        searchCategories = findViewById(R.id.search_categories)
        backButton = findViewById(R.id.back_button)
        loadingIndicator = findViewById(R.id.loading_indicator)
        noChannelMessage = findViewById(R.id.no_channel_message)
        dateSelector = findViewById(R.id.date_selector)

        categoriesList.layoutManager = LinearLayoutManager(this)
        channelsList.layoutManager = LinearLayoutManager(this)

        backButton.setOnClickListener { finish() }
        backButton.setOnFocusChangeListener { _, _ -> }

        // Category search only rebuilds the sidebar from allCategories; no network work happens
        // per keystroke.
        searchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterCategories(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Runs on every change, but filterChannels debounces the guide reload so typing does not
        // start one fetch per character.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterChannels(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        searchCategories.setOnFocusChangeListener { _, _ -> }
        searchInput.setOnFocusChangeListener { _, _ -> }
        dateSelector.setOnFocusChangeListener { _, _ -> }
    }

    /**
     * Builds seven labels: index 0 is today, 1 is yesterday and the rest are formatted dates. The
     * spinner position is later reused as the number of days to subtract.
     */
    private fun setupDateSelector() {
        val dateOptions = mutableListOf<String>()
        val calendar = Calendar.getInstance()

        // Today and the previous six days
        for (i in 0..6) {
            // Resetting to the current time on every pass makes each label exactly i days back,
            // instead of the offsets piling up on one calendar.
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_YEAR, -i)

            val dateLabel = when (i) {
                0 -> AppLanguageManager.getString(R.string.l10n_today)
                1 -> AppLanguageManager.getString(R.string.l10n_yesterday)
                else -> SimpleDateFormat("EEE, MMM dd", AppLanguageManager.getLocale()).format(calendar.time)
            }
            dateOptions.add(dateLabel)
        }

        val adapter = ArrayAdapter(this, R.layout.item_date_spinner, dateOptions)
        adapter.setDropDownViewResource(R.layout.item_date_dropdown)
        dateSelector.adapter = adapter

        dateSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Maps the position back to a day: position 3 gives now minus three days. The time
                // of day is kept, which isSameDay ignores.
                calendar.time = Date()
                calendar.add(Calendar.DAY_OF_YEAR, -position)
                selectedDate = calendar.time
                // A selection that arrives before the channel list exists only records the date.
                // The first guide load then picks it up through filterByCategory.
                if (allCatchupChannels.isEmpty()) return
                // Cancel any pending search debounce
                searchHandler.removeCallbacks(searchReload)
                loadEpgForDate()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Compares year and day of year in the default time zone, so two instants one minute apart
     * across local midnight count as different days.
     */
    private fun isSameDay(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance()
        val cal2 = Calendar.getInstance()
        cal1.time = date1
        cal2.time = date2
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Uses two try blocks: the first covers the cache, the credentials and the network fetch, and
     * the second builds the categories. A failure in either ends on an error message instead of
     * the list.
     */
    private fun loadCatchupChannels() {
        lifecycleScope.launch {
            try {
                showLoading(AppLanguageManager.getString(R.string.l10n_loading_catchup_channels_long))

                // Get all channels from cache
                val allCachedChannels = SecureContentCache.liveChannels
                // This screen does not fetch the channel list itself, so an empty cache ends the
                // flow with a hint.
                if (allCachedChannels.isEmpty()) {
                    showError(AppLanguageManager.getString(R.string.l10n_no_channels_load_live_first))
                    return@launch
                }

                Log.d("CatchupActivity", "Found ${allCachedChannels.size} live channels in cache")

                // Get credentials
                val secureStorage = SecurePreferencesManager(this@CatchupActivity)
                // Any missing part of the credentials stops the load before a request is made.
                val (serverUrl, username, password) = secureStorage.getSavedCredentials()
                if (serverUrl == null || username == null || password == null) {
                    showError(AppLanguageManager.getString(R.string.l10n_no_credentials_login_first))
                    return@launch
                }

                // Fetch catchup info only for cached channels
                allCatchupChannels = fetchCatchupInfoForChannels(serverUrl, username, password, allCachedChannels)

            } catch (e: Exception) {
                Log.e("CatchupActivity", "Error loading catchup channels: ${e.message}", e)
                showError("Error loading catchup channels: ${e.message}")
                return@launch
            }

            try {
                if (allCatchupChannels.isEmpty()) {
                    showError("No channels with catchup support found.\n\nThis IPTV provider may not support timeshift/catchup functionality, or the feature may be disabled on your account.")
                    return@launch
                }

                Log.d("CatchupActivity", "Loaded ${allCatchupChannels.size} channels with catchup support")

                // Extract categories
                allCategories.clear()
                // "ALL" is set to the total before counting, so the sidebar shows it with the full
                // count.
                allCategories["ALL"] = allCatchupChannels.size

                // For example, three channels in News, News and no category give News=2 and
                // General=1 next to ALL=3.
                allCatchupChannels.forEach { channelData ->
                    val category = channelData.channel.category ?: "General"
                    allCategories[category] = (allCategories[category] ?: 0) + 1
                }

                setupCategoriesAdapter()
                // Starts the first guide load, because filterByCategory ends by calling
                // loadEpgForDate.
                filterByCategory("ALL")

            } catch (e: Exception) {
                Log.e("CatchupActivity", "Error loading catchup channels: ${e.message}", e)
                showError("Error loading catchup channels: ${e.message}")
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It first maps stream_id to archive info for entries with
     * tv_archive 1, then keeps the cached channels whose id is in that map, in cache order. Only
     * an IOException is rethrown. JSON errors are logged and leave the result empty, because the
     * list is filled only after the map is complete.
     */
    private suspend fun fetchCatchupInfoForChannels(
        serverUrl: String,
        username: String,
        password: String,
        cachedChannels: List<Channel>
    ): List<CatchupChannelData> = withContext(Dispatchers.IO) {
        val catchupChannels = mutableListOf<CatchupChannelData>()

        try {
            Log.d("CatchupActivity", "Fetching catchup info from API for ${cachedChannels.size} cached channels")
            val json = XtreamApiClient.fetchLiveStreamsJson(serverUrl, username, password)
            val jsonArray = JSONArray(json)
            val catchupInfoMap = mutableMapOf<String, Pair<Int, Int>>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // optString turns a numeric id into its decimal text, so it can be matched against
                // channel.id as a string.
                val streamId = obj.optString("stream_id", "")
                val tvArchive = obj.optInt("tv_archive", 0)
                val tvArchiveDuration = obj.optInt("tv_archive_duration", 0)
                if (tvArchive == 1) {
                    // A repeated stream_id keeps the last entry seen.
                    catchupInfoMap[streamId] = Pair(tvArchive, tvArchiveDuration)
                }
            }
            Log.d("CatchupActivity", "Found ${catchupInfoMap.size} channels with catchup in API")
            for (channel in cachedChannels) {
                val catchupInfo = catchupInfoMap[channel.id]
                if (catchupInfo != null) {
                    catchupChannels.add(CatchupChannelData(channel, catchupInfo.first, catchupInfo.second))
                }
            }
            Log.d("CatchupActivity", "Matched ${catchupChannels.size} cached channels with catchup support")
        } catch (e: Exception) {
            Log.e("CatchupActivity", "Error fetching catchup info: ${e.message}", e)
            // A failed request is the caller's to show; only an unreadable list counts as none.
            if (e is IOException) throw e
        }
        catchupChannels
    }

    /**
     * Each call claims a new generation number. Everything it starts compares that number with the
     * field and gives up once a later call, a search keystroke or onDestroy has moved it on.
     */
    private fun loadEpgForDate() {
        // Increment generation to cancel any in-flight EPG coroutines
        val generation = ++epgLoadGeneration

        // Clearing this first means a channel list rebuilt before the load completes shows no
        // programs from an earlier load.
        currentEpgData = LinkedHashMap()
        showEpgLoading()

        lifecycleScope.launch {
            try {
                // The channels and the date are read once when the coroutine starts, so later
                // changes only affect later loads.
                val channels = filteredChannels.map { it.channel }
                val date = selectedDate

                val epgData = loadEpgDataForChannels(channels, date, generation)

                // Discard if a newer load was started while we were fetching
                if (generation != epgLoadGeneration) return@launch

                currentEpgData = epgData
                setupChannelsAdapter()
                hideEpgLoading()

            } catch (e: Exception) {
                Log.e("CatchupActivity", "Error loading EPG: ${e.message}", e)
                // A stale load leaves the indicator alone because the newer load owns it.
                if (generation == epgLoadGeneration) hideEpgLoading()
            }
        }
    }

    /**
     * Fetches the guide one channel at a time, for at most the first 50 filtered channels. The
     * result holds only channels that returned at least one archived program for the date. The
     * loop stops early when a newer generation appears or after three 502 responses in a row.
     */
    private suspend fun loadEpgDataForChannels(channels: List<Channel>, date: Date, generation: Int): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        val epgData = mutableMapOf<String, List<EpgProgram>>()
        try {
            val secureStorage = SecurePreferencesManager(this@CatchupActivity)
            val (serverUrl, username, password) = secureStorage.getSavedCredentials()
            if (serverUrl == null || username == null || password == null) return@withContext epgData
            var consecutive502Errors = 0
            // The iterator is kept outside the loop so the closing log can tell whether channels
            // were left unvisited.
            val channelIterator = channels.take(50).iterator()
            while (true) {
                // Checked before each request so a superseded load sends no further requests.
                if (generation != epgLoadGeneration) {
                    Log.d("CatchupActivity", "Cancelling stale EPG load (generation $generation)")
                    break
                }
                if (!channelIterator.hasNext()) break
                val channel = channelIterator.next()
                try {
                    val (responseCode, programs) = fetchEpgForChannel(serverUrl, username, password, channel.id, date)
                    // Checked again after the request, so a result that arrives after being
                    // superseded is dropped.
                    if (generation != epgLoadGeneration) {
                        Log.d("CatchupActivity", "Cancelling stale EPG load (generation $generation)")
                        break
                    }
                    // Only HTTP 502 counts toward the streak. For example, 502, 502 and then an
                    // empty 200 reset the count to 0, while three 502s in a row stop the loop and
                    // show the toast once.
                    if (responseCode == 502) {
                        consecutive502Errors++
                        Log.w("CatchupActivity", "⚠️ EPG server error ($consecutive502Errors consecutive)")
                        if (consecutive502Errors >= 3) {
                            Log.e("CatchupActivity", "❌ EPG server is down (HTTP 502) - stopping EPG fetch")
                            // The toast is posted from the main dispatcher because this loop runs
                            // on IO.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@CatchupActivity, AppLanguageManager.getString(R.string.l10n_epg_unavailable), Toast.LENGTH_LONG).show()
                            }
                            break
                        }
                    } else if (programs.isNotEmpty()) {
                        epgData[channel.id] = programs
                        consecutive502Errors = 0
                    } else {
                        consecutive502Errors = 0
                    }
                } catch (e: Exception) {
                    Log.e("CatchupActivity", "Error loading EPG for channel ${channel.name}: ${e.message}")
                    consecutive502Errors = 0
                }
            }
            // These checks only log; the partial epgData is returned either way.
            if (epgData.isEmpty() && consecutive502Errors >= 3) {
                Log.e("CatchupActivity", "❌ No EPG data available - server is down")
            }
            if (consecutive502Errors >= 3 && channelIterator.hasNext()) {
                Log.w("CatchupActivity", "⚠️ EPG server is down - skipping remaining channels")
            }
        } catch (e: Exception) {
            Log.e("CatchupActivity", "Error loading EPG data: ${e.message}", e)
        }
        epgData
    }

    /**
     * Returns the HTTP status together with the programs. A connection that fails before a status
     * is read gives -1, any non-200 status gives an empty list, and a failure while reading or
     * parsing also gives -1.
     */
    private suspend fun fetchEpgForChannel(serverUrl: String, username: String, password: String, channelId: String, date: Date): Pair<Int, List<EpgProgram>> {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                var responseCode = -1
                try {
                    // The trailing slash is removed so the path joins the server URL with a single
                    // slash.
                    val endpoint = "${serverUrl.removeSuffix("/")}/player_api.php?username=$username&password=$password&action=get_simple_data_table&stream_id=$channelId"
                    Log.d("CatchupActivity", "Fetching EPG for channel $channelId using Xtream API")
                    val url = URL(endpoint)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    responseCode = connection.responseCode
                } catch (e: Exception) {
                    // Connection failures are reported as response code -1
                }

                if (responseCode != 200) {
                    Log.e("CatchupActivity", "EPG API returned HTTP $responseCode for channel $channelId")
                    return@withContext Pair(responseCode, emptyList())
                }

                // A 200 status can only be recorded after the connection was assigned, so the
                // non-null assertion holds at this point.
                val response = connection!!.inputStream.bufferedReader().use { it.readText() }
                val jsonObject = JSONObject(response)
                val epgListings = jsonObject.optJSONArray("epg_listings")
                val programs = mutableListOf<EpgProgram>()
                var totalProgramsCount = 0
                var catchupProgramsCount = 0

                if (epgListings != null) {
                    for (i in 0 until epgListings.length()) {
                        val program = epgListings.getJSONObject(i)
                        // Timestamps arrive in seconds and are scaled to milliseconds. A missing
                        // field becomes 0.
                        val startTimestamp = program.optLong("start_timestamp", 0) * 1000
                        val stopTimestamp = program.optLong("stop_timestamp", 0) * 1000
                        val hasArchive = program.optInt("has_archive", 0)
                        val calendar = Calendar.getInstance().apply { timeInMillis = startTimestamp }
                        val programDate = calendar.time
                        // Programs from other days are skipped entirely. totalProgramsCount feeds
                        // only the summary log below.
                        if (isSameDay(programDate, date)) {
                            totalProgramsCount++
                            if (hasArchive == 1) {
                                catchupProgramsCount++
                                var title = program.optString("title", "")
                                val description = program.optString("description", "")
                                if (title.isNotEmpty()) {
                                    try {
                                        // Titles are treated as Base64 text. If decoding throws,
                                        // the raw string is kept as the title.
                                        val bytes = Base64.decode(title, Base64.DEFAULT)
                                        title = String(bytes, Charsets.UTF_8)
                                    } catch (e: Exception) {
                                    }
                                } else {
                                    title = AppLanguageManager.getString(R.string.l10n_unknown_program)
                                }
                                var decodedDescription = ""
                                if (description.isNotEmpty()) {
                                    try {
                                        val bytes = Base64.decode(description, Base64.DEFAULT)
                                        // If decoding throws, the description stays empty rather
                                        // than keeping the raw text.
                                        decodedDescription = String(bytes, Charsets.UTF_8)
                                    } catch (e: Exception) {
                                    }
                                }
                                // channelName carries the id because the channel's name is not
                                // passed into this method.
                                programs.add(EpgProgram(channelId = channelId, channelName = channelId, title = title, description = decodedDescription, startTime = startTimestamp, endTime = stopTimestamp))
                            }
                        }
                    }
                }
                Log.d("CatchupActivity", "Channel $channelId: Found $catchupProgramsCount programs with catchup out of $totalProgramsCount total programs for selected date")
                if (catchupProgramsCount == 0 && totalProgramsCount > 0) {
                    Log.d("CatchupActivity", "Channel $channelId: No catchup available for programs on selected date (server limitation)")
                } else if (totalProgramsCount == 0) {
                    Log.d("CatchupActivity", "Channel $channelId: No EPG data available for selected date")
                }
                Pair(200, programs)
            } catch (e: Exception) {
                Log.e("CatchupActivity", "Error fetching EPG for channel $channelId: ${e.message}", e)
                Pair(-1, emptyList())
            } finally {
                // Runs on every path, including the early return for a non-200 status.
                connection?.disconnect()
            }
        }
    }

    /**
     * Builds 24 candidate replay URLs for one program in a fixed order. PlayerActivity receives
     * all of them, with the first as the default stream. The first six give the start as formatted
     * local time, and the remaining eighteen give it as Unix seconds. The duration is always in
     * whole minutes.
     */
    private fun generateCatchupUrls(serverUrl: String, username: String, password: String, channelId: String, startTimestamp: Long, durationMinutes: Int): List<String> {
        val urls = mutableListOf<String>()
        // Converts seconds back to milliseconds for Date. Locale.US keeps digits and separators
        // independent of the app language, while the time zone is the device default.
        val startDate = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startTimestamp * 1000))

        urls.add("$serverUrl/timeshift/$username/$password/$durationMinutes/$startDate/$channelId.m3u8")
        urls.add("$serverUrl/timeshift/$username/$password/$durationMinutes/$startDate/$channelId.ts")
        urls.add("$serverUrl/timeshift/$username/$password/$durationMinutes/$startDate/$channelId")
        urls.add("$serverUrl/streaming/timeshift.php?username=$username&password=$password&stream=$channelId&start=$startDate&duration=$durationMinutes")
        urls.add("$serverUrl/player_api.php?username=$username&password=$password&action=get_timeshift&stream_id=$channelId&start=$startDate&duration=$durationMinutes")
        urls.add("$serverUrl/hls/timeshift/$username/$password/$durationMinutes/$startDate/$channelId.m3u8")
        urls.add("$serverUrl/timeshift/$username/$password/$durationMinutes/$startTimestamp/$channelId.ts")
        urls.add("$serverUrl/timeshift/$username/$password/$durationMinutes/$startTimestamp/$channelId.m3u8")
        urls.add("$serverUrl/timeshift/$username/$password/$durationMinutes/$startTimestamp/$channelId")
        urls.add("$serverUrl/timeshift/$username/$password/$startTimestamp/$channelId.ts")
        urls.add("$serverUrl/timeshift/$username/$password/$startTimestamp/$channelId.m3u8")
        urls.add("$serverUrl/timeshift/$username/$password/$startTimestamp/$channelId")
        urls.add("$serverUrl/streaming/timeshift.php?username=$username&password=$password&stream=$channelId&start=$startTimestamp&duration=$durationMinutes")
        urls.add("$serverUrl/timeshift.php?username=$username&password=$password&stream_id=$channelId&start=$startTimestamp&duration=$durationMinutes")
        urls.add("$serverUrl/timeshift.php?username=$username&password=$password&stream=$channelId&start=$startTimestamp&duration=$durationMinutes")
        urls.add("$serverUrl/player_api.php?username=$username&password=$password&action=get_timeshift&stream_id=$channelId&start=$startTimestamp&duration=$durationMinutes")
        urls.add("$serverUrl/hls/timeshift/$username/$password/$durationMinutes/$startTimestamp/$channelId.m3u8")
        urls.add("$serverUrl/hls/timeshift/$username/$password/$startTimestamp/$channelId.m3u8")
        urls.add("$serverUrl/$username/$password/$channelId?timeshift=$startTimestamp&duration=$durationMinutes")
        urls.add("$serverUrl/$username/$password/$channelId?start=$startTimestamp&duration=$durationMinutes")
        urls.add("$serverUrl/timeshift/$username/$password/$channelId/$startTimestamp/$durationMinutes.ts")
        urls.add("$serverUrl/timeshift/$username/$password/$channelId/$startTimestamp/$durationMinutes.m3u8")
        urls.add("$serverUrl/streaming/$username/$password/timeshift/$durationMinutes/$startTimestamp/$channelId.ts")
        urls.add("$serverUrl/streaming/$username/$password/timeshift/$startTimestamp/$channelId.ts")
        return urls
    }

    /**
     * Called by sidebar clicks and the initial load. It does not set selectedCategory itself, so a
     * click handler sets it before calling.
     */
    private fun filterByCategory(category: String) {
        filteredChannels = if (category == "ALL") {
            allCatchupChannels
        } else {
            // Channels without a category match "General", the same way allCategories counted
            // them.
            allCatchupChannels.filter { (it.channel.category ?: "General") == category }
        }
        // Cancel any pending search debounce — category selection loads immediately
        searchHandler.removeCallbacks(searchReload)
        // The list is rebuilt at once with the current guide, then loadEpgForDate hides it behind
        // the loading indicator until the new guide arrives.
        setupChannelsAdapter()
        loadEpgForDate()
    }

    /**
     * An empty query restores the full sorted sidebar. Otherwise only categories whose name
     * contains the query, ignoring case, remain, and "ALL" stays only if it matches too.
     */
    private fun filterCategories(query: String) {
        if (query.isEmpty()) {
            setupCategoriesAdapter()
            return
        }

        val filteredCategories = allCategories.filter { (category, _) ->
            category.contains(query, ignoreCase = true)
        }
            // Convert to a List<Pair<String, Int>>
            .toList()
            // Preserve "ALL" first, then sort the rest alphabetically
            .sortedWith { a, b ->
                when {
                    // For example, News, ALL and Kids come out as ALL, Kids, News.
                    a.first == "ALL" -> -1
                    b.first == "ALL" -> 1
                    else -> a.first.compareTo(b.first)
                }
            }

        // Pass the ordered list to a new adapter
        categoriesAdapter = CatchupCategorySidebarAdapter(filteredCategories) { category ->
            selectedCategory = category
            filterByCategory(category)
        }
        categoriesList.adapter = categoriesAdapter
    }

    /**
     * Recomputes the list from allCatchupChannels on each keystroke. For example, category Sports
     * with the query "one" keeps Sports channels whose name contains "one" in any case.
     */
    private fun filterChannels(query: String) {
        var channels = if (selectedCategory == "ALL") {
            allCatchupChannels
        } else {
            allCatchupChannels.filter { (it.channel.category ?: "General") == selectedCategory }
        }
        if (query.isNotEmpty()) {
            channels = channels.filter { it.channel.name.contains(query, ignoreCase = true) }
        }
        filteredChannels = channels

        // Cancel any in-flight EPG load — we no longer have the guide for these channels
        epgLoadGeneration++

        // Update channel list immediately (clears EPG rows)
        setupChannelsAdapter()

        // Debounce: reload EPG 600ms after the user stops typing to avoid flooding the server
        searchHandler.removeCallbacks(searchReload)
        // Each keystroke removes and reposts the reload, so a fetch starts only once typing has
        // paused for 600 ms.
        searchHandler.postDelayed(searchReload, 600)
    }

    /**
     * Same as showLoading, but with a fixed guide-loading message.
     */
    private fun showEpgLoading() {
        loadingIndicator.visibility = View.VISIBLE
        noChannelMessage.text = AppLanguageManager.getString(R.string.l10n_loading_catchup_guide)
        noChannelMessage.visibility = View.VISIBLE
        channelsList.visibility = View.GONE
    }

    private fun hideEpgLoading() {
        loadingIndicator.visibility = View.GONE
        noChannelMessage.visibility = View.GONE
        channelsList.visibility = View.VISIBLE
    }

    private fun showLoading(message: String) {
        loadingIndicator.visibility = View.VISIBLE
        noChannelMessage.text = message
        noChannelMessage.visibility = View.VISIBLE
        channelsList.visibility = View.GONE
    }

    /**
     * Unlike the loading states, this also hides the progress indicator, so only the message
     * remains.
     */
    private fun showError(message: String) {
        loadingIndicator.visibility = View.GONE
        channelsList.visibility = View.GONE
        noChannelMessage.text = message
        noChannelMessage.visibility = View.VISIBLE
    }

    /**
     * String.compareTo is case-sensitive, so names starting with an uppercase letter sort before
     * those starting with a lowercase one.
     */
    private fun setupCategoriesAdapter() {
        // Convert the map to a list and sort so that "ALL" comes first,
        // then the remaining categories in alphabetical order.
        val sortedCategories = allCategories.toList().sortedWith { a, b ->
            when {
                a.first == "ALL" -> -1
                b.first == "ALL" -> 1
                else -> a.first.compareTo(b.first)
            }
        }
        // Use our custom adapter that accepts the sorted list
        categoriesAdapter = CatchupCategorySidebarAdapter(sortedCategories) { category ->
            selectedCategory = category
            filterByCategory(category)
        }
        categoriesList.adapter = categoriesAdapter
    }

    /**
     * The default is read at each call, so callers without an argument get whatever guide is
     * current at that moment.
     */
    private fun setupChannelsAdapter(epgData: Map<String, List<EpgProgram>> = currentEpgData) {
        val channels = filteredChannels.map { it.channel }
        channelsAdapter = CatchupChannelAdapter(channels, epgData) { channel, program ->
            playCatchup(channel, program)
        }
        channelsList.adapter = channelsAdapter
    }

    private fun playCatchup(channel: Channel, program: EpgProgram) {
        try {
            val secureStorage = SecurePreferencesManager(this)
            val (serverUrl, username, password) = secureStorage.getSavedCredentials()
            if (serverUrl == null || username == null || password == null) {
                Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_no_credentials), Toast.LENGTH_SHORT).show()
                return
            }

            val cleanUrl = serverUrl.removeSuffix("/")
            // For example, a program from 20:00 to 21:30 spans 5,400,000 ms, which divided by
            // 60,000 gives 90. Partial minutes are truncated.
            val durationMinutes = ((program.endTime - program.startTime) / (1000 * 60)).toInt()
            val startTimestampUnix = program.startTime / 1000

            val catchupUrls = generateCatchupUrls(cleanUrl, username, password, channel.id, startTimestampUnix, durationMinutes)

            Log.d("CatchupActivity", "Playing catchup for: ${program.title}")
            Log.d("CatchupActivity", "Program: ${program.title} (${program.startTime} - ${program.endTime})")
            Log.d("CatchupActivity", "Channel: ${channel.name} (ID: ${channel.id})")
            Log.d("CatchupActivity", "Duration: $durationMinutes minutes, Start: $startTimestampUnix")
            Log.d("CatchupActivity", "Generated ${catchupUrls.size} catchup URL variants")
            catchupUrls.forEachIndexed { index, url ->
                // Keep the password out of the log
                val safeUrl = if (password.isNotEmpty()) url.replace(password, "****") else url
                Log.d("CatchupActivity", "Catchup URL ${index + 1}: $safeUrl")
            }

            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_loading_catchup_content), Toast.LENGTH_SHORT).show()

            val intent = Intent(this, PlayerActivity::class.java).apply {
                // The first entry is the .m3u8 variant with the formatted start time.
                putExtra("stream_url", catchupUrls[0])
                putExtra("stream_title", "${channel.name} - ${program.title}")
                putExtra("is_catchup", true)
                putExtra("channel_id", channel.id)
                putExtra("catchup_urls", catchupUrls.toTypedArray())
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("CatchupActivity", "Error playing catchup: ${e.message}", e)
            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_error_playing_catchup, e.message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back closes this screen directly instead of going through the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
