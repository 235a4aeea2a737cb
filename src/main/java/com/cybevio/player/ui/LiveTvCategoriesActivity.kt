/*
 * Lists live channels from SecureContentCache in a category sidebar and a channel list, each
 * filtered by its own search box as the user types. setupCategories rebuilds the sidebar with
 * counts. Picking a category sets selectedCategory and calls showChannels, which rebuilds the
 * channel list from channelsOf. select shows a channel's name and category and fetches its guide
 * through EpgParser in a lifecycle coroutine. play records the channel as recent and opens
 * PlayerActivity. Toggling a favourite refreshes the button, the sidebar counts and the list.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.model.EpgProgram
import com.cybevio.player.data.network.EpgParser
import com.cybevio.player.ui.player.PlayerActivity
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.RecentlyViewedManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import kotlinx.coroutines.launch

/**
 * Live channels by category: ALL, FAVORITES and RECENTLY_VIEWED, then the groups. A first click on a
 * channel shows its info and short guide; a click on the channel already shown plays it.
 */
class LiveTvCategoriesActivity : AppCompatActivity() {
    private lateinit var categoriesList: RecyclerView
    private lateinit var channelsList: RecyclerView
    private lateinit var programList: RecyclerView
    private lateinit var searchCategories: EditText
    private lateinit var searchInput: EditText
    private lateinit var channelInfoText: TextView
    private lateinit var favoriteButton: Button

    /**
     * A snapshot taken once in onCreate; later changes to the cache are not picked up while this
     * screen lives.
     */
    private var allChannels: List<Channel> = emptyList()
    private var categoryItems: List<Pair<String, Int>> = emptyList()
    /**
     * One of the three fixed names or a group name, and it is passed straight to channelsOf.
     */
    private var selectedCategory = "ALL"
    private var shownChannels: List<Channel> = emptyList()
    /**
     * Compared by id on each click to choose between selecting and playing.
     */
    private var selectedChannel: Channel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv_categories)
        categoriesList = findViewById(R.id.categories_list)
        channelsList = findViewById(R.id.channels_list)
        programList = findViewById(R.id.epg_program_list)
        searchCategories = findViewById(R.id.search_categories)
        searchInput = findViewById(R.id.search_input)
        channelInfoText = findViewById(R.id.channel_info_text)
        favoriteButton = findViewById(R.id.add_favorite_button)
        categoriesList.layoutManager = LinearLayoutManager(this)
        channelsList.layoutManager = LinearLayoutManager(this)
        programList.layoutManager = LinearLayoutManager(this)

        // The managers are initialized before setupCategories asks them for counts.
        FavoritesManager.initialize(this)
        RecentlyViewedManager.initialize(this)
        allChannels = SecureContentCache.liveChannels

        findViewById<TextView>(R.id.tab_live).isSelected = true
        // Switching tabs starts the other screen and finishes this one.
        findViewById<TextView>(R.id.tab_movies).setOnClickListener {
            startActivity(Intent(this, MovieCategoriesActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.tab_series).setOnClickListener {
            startActivity(Intent(this, SeriesCategoriesActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.epg_button).setOnClickListener {
            // The guide screen opens on top, without finishing this one, so Back returns here.
            startActivity(Intent(this, EpgActivity::class.java))
        }
        favoriteButton.setOnClickListener { toggleFavorite() }
        // Each keystroke rebuilds the whole sidebar or list through onTextChanged.
        searchCategories.addTextChangedListener(watcher { setupCategories() })
        searchInput.addTextChangedListener(watcher { showChannels() })

        // The first pass shows every category and the ALL list, since both search boxes start
        // empty.
        setupCategories()
        showChannels()
        if (allChannels.isEmpty()) {
            channelInfoText.text = AppLanguageManager.getString(R.string.l10n_no_channels_reload)
        }
    }

    /**
     * Only onTextChanged forwards to the callback; the other two callbacks do nothing.
     */
    private fun watcher(onChange: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChange()
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * The three fixed names map to the whole list and to the managers' lists, and any other name
     * keeps channels whose category equals it exactly.
     */
    private fun channelsOf(category: String): List<Channel> = when (category) {
        "ALL" -> allChannels
        "FAVORITES" -> FavoritesManager.getFavoriteChannels()
        "RECENTLY_VIEWED" -> RecentlyViewedManager.getRecentChannels()
        else -> allChannels.filter { it.category == category }
    }

    private fun setupCategories() {
        // Counts per group, sorted by name, e.g. channels in News, Sports and News give [("News",
        // 2), ("Sports", 1)].
        val groups = allChannels.groupBy { it.category }.map { (name, list) -> name to list.size }.sortedBy { it.first }
        // The fixed entries come first with their own counts, then the groups.
        val items = listOf("ALL", "FAVORITES", "RECENTLY_VIEWED").map { it to channelsOf(it).size } + groups
        val query = searchCategories.text.toString()
        // The match is a case-insensitive substring over every entry, fixed names included, so
        // "fav" keeps only FAVORITES unless a group name also contains it.
        categoryItems = items.filter { query.isEmpty() || it.first.contains(query, ignoreCase = true) }
        // A new adapter on each rebuild, so the sidebar highlight starts afresh, while
        // selectedCategory keeps its value even if its entry is filtered out.
        categoriesList.adapter = CategorySidebarAdapter(categoryItems) { category ->
            selectedCategory = category
            showChannels()
        }
    }

    private fun showChannels() {
        val query = searchInput.text.toString()
        shownChannels = channelsOf(selectedCategory).filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
        // Favourite ids are looked up only for the channels being shown.
        val favoriteIds = shownChannels.map { it.id }.filter { FavoritesManager.isFavoriteChannel(it) }.toSet()
        channelsList.adapter = ChannelRowAdapter(shownChannels, favoriteIds) { channel, position ->
            if (channel.id == selectedChannel?.id) play(channel) else select(channel, position)
        }
    }

    private fun select(channel: Channel, position: Int) {
        selectedChannel = channel
        (channelsList.adapter as ChannelRowAdapter).setSelectedPosition(position)
        channelInfoText.text = "${channel.name}\n${channel.category}"
        updateFavoriteButton()
        // The previous channel's guide is cleared at once, before any fetch.
        programList.adapter = ProgramAdapter(emptyList())
        val prefs = SecurePreferencesManager(this)
        val (serverUrl, username, password) = prefs.getSavedCredentials()
        // Without complete saved credentials, or with an M3U playlist active, the guide stays
        // empty and no fetch is made.
        if (serverUrl == null || username == null || password == null || prefs.isActivePlaylistM3u()) return
        // lifecycleScope cancels the fetch if the activity is destroyed.
        lifecycleScope.launch {
            val programs = EpgParser().fetchEpgForChannel(serverUrl, username, password, channel.id, channel.id)
            // A stale result is dropped: if A is selected and then B before A's guide arrives, A's
            // programmes are discarded.
            if (selectedChannel?.id != channel.id) return@launch
            programList.adapter = ProgramAdapter(programs)
            if (programs.isEmpty()) {
                channelInfoText.text = "${channel.name}\n${channel.category}\n${AppLanguageManager.getString(R.string.l10n_no_epg_available)}"
            }
        }
    }

    private fun play(channel: Channel) {
        // Recorded before launch, so RECENTLY_VIEWED includes the channel the next time the
        // sidebar and list are rebuilt.
        RecentlyViewedManager.addRecentChannel(this, channel.id)
        startActivity(PlayerActivity.createIntent(this, channel.url, channel.name).apply {
            putExtra("channel_id", channel.id)
            putExtra("is_live", true)
        })
    }

    private fun toggleFavorite() {
        // Without a selected channel the button does nothing.
        val channel = selectedChannel ?: return
        val added = FavoritesManager.toggleFavoriteChannel(this, channel.id)
        Toast.makeText(
            this,
            AppLanguageManager.getString(if (added) R.string.l10n_added_to_favorites else R.string.l10n_removed_from_favorites),
            Toast.LENGTH_SHORT
        ).show()
        updateFavoriteButton()
        // The sidebar counts and the shown list change when a favourite is added or removed, so
        // both are rebuilt.
        setupCategories()
        showChannels()
    }

    private fun updateFavoriteButton() {
        // With no selection the comparison yields false, so the button offers to add.
        val favorite = selectedChannel?.let { FavoritesManager.isFavoriteChannel(it.id) } == true
        favoriteButton.text = AppLanguageManager.getString(if (favorite) R.string.l10n_favorite else R.string.l10n_add_to_favorite)
    }

    private class ProgramAdapter(private val programs: List<EpgProgram>) : RecyclerView.Adapter<ProgramAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val time: TextView = view.findViewById(R.id.epg_row_time)
            val title: TextView = view.findViewById(R.id.epg_row_title)
            val live: TextView = view.findViewById(R.id.epg_row_live)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_live_epg_program, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val program = programs[position]
            holder.time.text = program.timeRange
            holder.title.text = program.title
            // The live badge shows only on a programme that is airing now.
            holder.live.visibility = if (program.isCurrentlyAiring) View.VISIBLE else View.GONE
        }

        override fun getItemCount() = programs.size
    }
}
