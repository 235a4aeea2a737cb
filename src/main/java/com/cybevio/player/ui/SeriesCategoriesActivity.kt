/*
 * Shows a screen for browsing series, with a sidebar of categories and their counts and a grid of
 * series, filled from SecureContentCache.series. onCreate binds the views, sets up the listeners
 * and the sort spinner, then calls loadSeriesData. loadSeriesData reads the cache on an IO
 * coroutine, builds allCategories, and returns to the UI thread to build the adapters and show the
 * ALL category. The state shared across the class is allSeries, filteredSeries, allCategories and
 * selectedCategory. Category clicks, search text, favorites, recently viewed and the sort spinner
 * each rewrite filteredSeries and then rebuild the grid through setupSeriesAdapter.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cybevio.player.R
import com.cybevio.player.data.model.Channel
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.RecentlyViewedManager
import com.cybevio.player.utils.SecureContentCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Series Categories Activity
 * Left sidebar with categories, right side with grid of series
 */
class SeriesCategoriesActivity : AppCompatActivity() {
    
    /**
     * These view fields are lateinit and are set only in initViews, so any method that touches
     * them must run after initViews in onCreate.
     */
    private lateinit var searchInput: EditText
    private lateinit var searchCategories: EditText
    private lateinit var recentlyViewedSection: LinearLayout
    private lateinit var recentlyViewedCount: TextView
    private lateinit var favoritesSection: LinearLayout
    private lateinit var favoritesCount: TextView
    private lateinit var categoriesList: RecyclerView
    private lateinit var sortSpinner: Spinner
    private lateinit var seriesGrid: RecyclerView
    private lateinit var contentState: LinearLayout
    private lateinit var contentLoading: ProgressBar
    private lateinit var contentStateText: TextView
    private lateinit var contentRetry: TextView
    private lateinit var tabLive: TextView
    private lateinit var tabMovies: TextView
    private lateinit var tabSeries: TextView
    
    // Adapters
    private lateinit var categoriesAdapter: SeriesCategoriesSidebarAdapter
    /**
     * A new instance replaces this one on every setupSeriesAdapter call; the grid is never updated
     * in place.
     */
    private lateinit var seriesAdapter: SeriesGridAdapter
    
    // Data
    private var allSeries: List<Channel> = emptyList()
    /**
     * Holds what the grid shows. Category and search paths cap it at 50 entries, while the
     * favorites and recently viewed paths store the managers' lists uncapped. sortSeries reorders
     * whatever it holds at that moment.
     */
    private var filteredSeries: List<Channel> = emptyList()
    /**
     * Holds pairs of category name and series count, with ALL first holding the total. It stays
     * empty until loadSeriesData succeeds and is then replaced as a whole.
     */
    private var allCategories: List<Pair<String, Int>> = emptyList()
    /**
     * Holds either a real category name or one of the keys ALL, FAVORITES and RECENTLY_VIEWED.
     * filterSeries reads it to pick the search source, and it is passed to the sidebar adapter as
     * the current selection.
     */
    private var selectedCategory: String = "ALL"
    
    /**
     * The order matters: initViews must come first, because the setup calls that follow
     * dereference the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_categories)
        
        initViews()
        setupClickListeners()
        setupSpinner()
        setupInitialFocus()
        
        // Retry reruns the whole load, starting with the loading state, so it can be pressed again
        // after each failure or empty result.
        contentRetry.setOnClickListener {
            loadSeriesData()
        }
        
        loadSeriesData()
    }    
    /**
     * Binds every view field. The ids must exist in activity_series_categories.
     */
    private fun initViews() {
        tabLive = findViewById(R.id.tab_live)
        tabMovies = findViewById(R.id.tab_movies)
        tabSeries = findViewById(R.id.tab_series)
        searchInput = findViewById(R.id.search_input)
        searchCategories = findViewById(R.id.search_categories)
        recentlyViewedSection = findViewById(R.id.recently_viewed_section)
        recentlyViewedCount = findViewById(R.id.recently_viewed_count)
        favoritesSection = findViewById(R.id.favorites_section)
        favoritesCount = findViewById(R.id.favorites_count)
        categoriesList = findViewById(R.id.categories_list)
        sortSpinner = findViewById(R.id.sort_spinner)
        seriesGrid = findViewById(R.id.series_grid)
        contentState = findViewById(R.id.content_state)
        contentLoading = findViewById(R.id.content_loading)
        contentStateText = findViewById(R.id.content_state_text)
        contentRetry = findViewById(R.id.content_retry)
    }
    
    private fun setupClickListeners() {
        // Tab navigation
        tabLive.setOnClickListener {
            // Each tab switch starts the other screen and finishes this one, so the category
            // screens don't pile up on the back stack.
            startActivity(Intent(this, LiveTvCategoriesActivity::class.java))
            finish()
        }
        
        tabMovies.setOnClickListener {
            startActivity(Intent(this, MovieCategoriesActivity::class.java))
            finish()
        }

        // Visual focus feedback
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Each focusable control swaps its background between focus_blue and a resting
                // color. Inputs and the spinner rest on input_background, and the two sidebar
                // sections rest on sidebar_background.
                searchInput.setBackgroundColor(resources.getColor(R.color.focus_blue))
            } else {
                searchInput.setBackgroundColor(resources.getColor(R.color.input_background))
            }
        }
        
        searchCategories.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                searchCategories.setBackgroundColor(resources.getColor(R.color.focus_blue))
            } else {
                searchCategories.setBackgroundColor(resources.getColor(R.color.input_background))
            }
        }
        
        recentlyViewedSection.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                recentlyViewedSection.setBackgroundColor(resources.getColor(R.color.focus_blue))
            } else {
                recentlyViewedSection.setBackgroundColor(resources.getColor(R.color.sidebar_background))
            }
        }
        
        favoritesSection.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                favoritesSection.setBackgroundColor(resources.getColor(R.color.focus_blue))
            } else {
                favoritesSection.setBackgroundColor(resources.getColor(R.color.sidebar_background))
            }
        }
        
        sortSpinner.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                sortSpinner.setBackgroundColor(resources.getColor(R.color.focus_blue))
            } else {
                sortSpinner.setBackgroundColor(resources.getColor(R.color.input_background))
            }
        }
        
        // Search functionality
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Rebuilds the series of selectedCategory on every keystroke. The order set
                // by the sort spinner is not kept, and the result is capped at 50.
                filterSeries(s.toString())
            }
        })
        
        searchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only the sidebar list changes here; selectedCategory and the grid stay as they
                // were.
                filterCategories(s.toString())
            }
        })
        
        // Recently viewed and favorites
        recentlyViewedSection.setOnClickListener {
            // The try block turns any exception from the manager or the adapters into a toast and
            // a log entry instead of a crash.
            try {
                val recentSeries = RecentlyViewedManager.getRecentSeries()
                if (recentSeries.isEmpty()) {
                    android.widget.Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_no_recent_series), android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    // Display in the series grid
                    filteredSeries = recentSeries
                    // filteredSeries is set before this call because the new adapter is built from
                    // it. The sidebar is then rebuilt from allCategories so the new selection is
                    // passed in, which also drops any sidebar search filter.
                    setupSeriesAdapter()
                    selectedCategory = "RECENTLY_VIEWED"
                    setupCategoriesAdapter()
                    android.util.Log.d("SeriesCategories", "Showing ${recentSeries.size} recently viewed series")
                }
            } catch (e: Exception) {
                android.util.Log.e("SeriesCategories", "Error showing recently viewed: ${e.message}", e)
                android.widget.Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_error_loading_recent), android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        
        favoritesSection.setOnClickListener {
            try {
                // Follows the same path as recently viewed: an empty list gives a toast, and
                // otherwise the grid shows the list uncapped and the sidebar is rebuilt with
                // FAVORITES selected.
                val favoriteSeries = FavoritesManager.getFavoriteSeries()
                if (favoriteSeries.isEmpty()) {
                    android.widget.Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_no_favorite_series), android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    // Display in the series grid
                    filteredSeries = favoriteSeries
                    setupSeriesAdapter()
                    selectedCategory = "FAVORITES"
                    setupCategoriesAdapter()
                    android.util.Log.d("SeriesCategories", "Showing ${favoriteSeries.size} favorite series")
                }
            } catch (e: Exception) {
                android.util.Log.e("SeriesCategories", "Error showing favorites: ${e.message}", e)
                android.widget.Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_error_loading_favorites), android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * On focus, the text turns white over the parseColor background. Off focus, the text stays
     * white.
     */
    private fun onTabLiveFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            tabLive.setTextColor(Color.WHITE)
            tabLive.setBackgroundColor(Color.parseColor("#2196F3"))
        } else {
            tabLive.setTextColor(Color.WHITE)
            tabLive.setBackgroundColor(android.R.color.transparent)
        }
    }
    
    private fun onTabMoviesFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            tabMovies.setTextColor(Color.WHITE)
            tabMovies.setBackgroundColor(Color.parseColor("#2196F3"))
        } else {
            tabMovies.setTextColor(Color.WHITE)
            tabMovies.setBackgroundColor(android.R.color.transparent)
        }
    }
    
    /**
     * Unlike the other two tabs, the series tab keeps the parseColor value as its text color when
     * unfocused, so it still stands out as the current tab.
     */
    private fun onTabSeriesFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            tabSeries.setTextColor(Color.WHITE)
            tabSeries.setBackgroundColor(Color.parseColor("#2196F3"))
        } else {
            tabSeries.setTextColor(Color.parseColor("#2196F3"))
            tabSeries.setBackgroundColor(android.R.color.transparent)
        }
    }
    
    private fun setupInitialFocus() {
        // Marks the series tab as the active one and gives it the first focus.
        selectActiveTab(tabSeries)
    }
    
    private fun selectActiveTab(activeTab: TextView?) {
        // Sets isSelected to true only on the tab equal to activeTab and clears it on the others.
        listOf(tabLive, tabMovies, tabSeries).forEach { tab ->
            tab?.isSelected = tab == activeTab
        }
        // post defers requestFocus until the queued layout work has run, so the tab can take focus
        // once it is attached.
        activeTab?.post {
            activeTab.requestFocus()
        }
    }
    
    private fun setupSpinner() {
        // The array order defines the positions 0, 1 and 2 that sortSeries switches on, so the two
        // must change together.
        val sortOptions = arrayOf(
            AppLanguageManager.getString(R.string.l10n_order_by_number),
            AppLanguageManager.getString(R.string.l10n_order_by_name),
            AppLanguageManager.getString(R.string.l10n_order_by_year)
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sortOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sortSpinner.adapter = adapter
        
        sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Sorts only the current filteredSeries. A later category or search change
                // rebuilds the list in its own order and does not reapply this choice.
                sortSeries(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadSeriesData() {
        // The loading state is shown synchronously before the coroutine starts, so the grid is
        // hidden while the cache is read.
        showLoadingState()

        // The work runs on Dispatchers.IO, and every view change goes through runOnUiThread.
        // lifecycleScope cancels the coroutine when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Use SecureContentCache as data source
                val series = SecureContentCache.series
                android.util.Log.d("SeriesCategories", "Loaded ${series.size} series from cache")

                // An empty cache shows the empty state with Retry and returns early. In that case
                // allSeries and allCategories keep their previous values.
                if (series.isEmpty()) {
                    android.util.Log.w("SeriesCategories", "No series found in cache")
                    // Explicit empty state - no series available
                    runOnUiThread {
                        showEmptyState(AppLanguageManager.getString(R.string.l10n_no_series_available))
                    }
                    return@launch
                }

                allSeries = series

                // Initialize FavoritesManager and RecentlyViewedManager and update counts
                runOnUiThread {
                    // The managers are initialized on the UI thread before the counts are read.
                    // This block is posted ahead of the final UI block, and the main thread runs
                    // them in posting order, so setupCategoriesAdapter later sees initialized
                    // managers.
                    FavoritesManager.initialize(this@SeriesCategoriesActivity)
                    RecentlyViewedManager.initialize(this@SeriesCategoriesActivity)
                    updateFavoritesCount()
                    updateRecentlyViewedCount()
                }

                // Category filter - use category field from series
                val categoryList = mutableListOf<Pair<String, Int>>()

                // Add ALL option with total count
                categoryList.add(Pair("ALL", series.size))

                // Build category counts grouped by category field
                val categoryGroups = series.groupBy { it.category ?: "Unknown" }
                
                // DEBUG: Check what's in the series data
                android.util.Log.d("SeriesCategories", "DEBUG: Total series = ${series.size}")
                // These debug logs only print sizes and the first 20 names and categories; they
                // change no state.
                android.util.Log.d("SeriesCategories", "DEBUG: Category groups = ${categoryGroups.size}")
                
                // Check first few series
                series.take(20).forEachIndexed { index, s ->
                    android.util.Log.d("SeriesCategories", "DEBUG: Series[$index] name='${s.name}' category='${s.category}'")
                }
                
                // Check what unique categories exist
                val uniqueCategories = series.map { it.category }.distinct()
                android.util.Log.d("SeriesCategories", "DEBUG: Found ${uniqueCategories.size} unique categories")
                uniqueCategories.take(20).forEachIndexed { index, cat ->
                    android.util.Log.d("SeriesCategories", "DEBUG: Unique category: '$cat'")
                }
                
                // A null category is grouped as Unknown, and the groups are sorted by
                // case-sensitive key before Unknown and empty keys are dropped. For categories
                // Drama, null, empty, Action and Drama, the list becomes ALL 5, Action 1, Drama 2.
                // ALL therefore counts series that have no listed category, and a real category
                // named Unknown is hidden too.
                val sortedCategories = categoryGroups.entries
                    .sortedBy { it.key }
                    .filter { it.key.isNotEmpty() && it.key != "Unknown" }
                    .map { Pair(it.key, it.value.size) }

                categoryList.addAll(sortedCategories)
                allCategories = categoryList

                android.util.Log.d("SeriesCategories", "Built ${categoryList.size} categories with counts")
                categoryList.forEach { cat ->
                    android.util.Log.d("SeriesCategories", "  ${cat.first}: ${cat.second} series")
                }

                // Order matters here: the sidebar is built, the grid gets its layout manager
                // before an adapter, the ALL list fills the grid, and only then is the content
                // state hidden.
                runOnUiThread {
                    setupCategoriesAdapter()
                    setupSeriesGrid()
                    filterSeriesByCategory("ALL")
                    hideContentState()
                }
            } catch (e: Exception) {
                // Any exception while building the categories lands here and shows the error state
                // with Retry.
                android.util.Log.e("SeriesCategories", "Error loading series data", e)
                // Show a recoverable error state
                runOnUiThread {
                    showErrorState("Unable to load series.\nTap Retry to try again.")
                }
            }
        }
    }

    private fun showLoadingState() {
        contentState.visibility = View.VISIBLE
        contentLoading.visibility = View.VISIBLE
        contentStateText.text = AppLanguageManager.getString(R.string.l10n_loading_series)
        contentRetry.visibility = View.GONE
        // INVISIBLE keeps the grid's space in the layout, unlike GONE, so the state panel shows
        // without the layout shifting.
        seriesGrid.visibility = View.INVISIBLE
    }

    /**
     * Shows the message with Retry and no spinner. Focus moves to Retry 150 ms later, after the
     * visibility change has been applied.
     */
    private fun showEmptyState(message: String) {
        contentState.visibility = View.VISIBLE
        contentLoading.visibility = View.GONE
        contentStateText.text = message
        contentRetry.visibility = View.VISIBLE
        seriesGrid.visibility = View.INVISIBLE

        // Move focus to the retry action.
        contentRetry.postDelayed({
            contentRetry.requestFocus()
        }, 150)
    }

    private fun showErrorState(message: String) {
        // Errors reuse the empty state's layout and its focus move to Retry.
        showEmptyState(message)
    }

    private fun hideContentState() {
        // The focus check must run before Retry is hidden, because a GONE view gives up focus. If
        // Retry held focus, focus passes to the grid so D-pad navigation keeps a target.
        val shouldFocusGrid = contentRetry.hasFocus()
        contentState.visibility = View.GONE
        contentLoading.visibility = View.GONE
        contentRetry.visibility = View.GONE
        seriesGrid.visibility = View.VISIBLE

        if (shouldFocusGrid) {
            seriesGrid.requestFocus()
        }
    }
    
    fun setupCategoriesAdapter() {
        // The comparator keeps ALL first and orders the rest by case-sensitive String.compareTo.
        // For example, ALL, drama and Action becomes ALL, Action, drama.
        val sortedCategories = allCategories.sortedWith { a, b ->
            when {
                a.first == "ALL" -> -1
                b.first == "ALL" -> 1
                else -> a.first.compareTo(b.first)
            }
        }.toMutableList()

        // Add "Favorites" category if there are favorite series
        val favoriteSeries = FavoritesManager.getFavoriteSeries()
        // FAVORITES is inserted at index 1, right after ALL, only when favorites exist. The insert
        // needs the list to already hold at least one entry.
        if (favoriteSeries.isNotEmpty()) {
            // Remove any existing FAVORITES entry
            sortedCategories.removeAll { it.first == "FAVORITES" }
            // Add FAVORITES at position 1 (after ALL)
            sortedCategories.add(1, Pair("FAVORITES", favoriteSeries.size))
        }
        
        // The click callback records the category and moves the highlight, then fills the grid.
        // FAVORITES and RECENTLY_VIEWED take fresh, uncapped lists from the managers, and every
        // other name goes through filterSeriesByCategory, which caps at 50. The lambda reads the
        // categoriesAdapter field when clicked, which is the latest adapter.
        categoriesAdapter = SeriesCategoriesSidebarAdapter(sortedCategories, selectedCategory) { categoryName ->
            selectedCategory = categoryName
            categoriesAdapter.updateSelectedCategory(categoryName)
            
            // Handle special categories
            when (categoryName) {
                "FAVORITES" -> {
                    // Show favorites in series grid
                    filteredSeries = FavoritesManager.getFavoriteSeries()
                    setupSeriesAdapter()
                }
                "RECENTLY_VIEWED" -> {
                    // Show recently viewed in series grid
                    filteredSeries = RecentlyViewedManager.getRecentSeries()
                    setupSeriesAdapter()
                }
                else -> {
                    // Regular category filtering
                    filterSeriesByCategory(categoryName)
                }
            }
        }
        
        // Each rebuild attaches a new LinearLayoutManager along with the new adapter.
        categoriesList.layoutManager = LinearLayoutManager(this)
        categoriesList.adapter = categoriesAdapter
    }
    
    fun setupSeriesGrid() {
        // The grid has 5 columns. It must get its layout manager before setupSeriesAdapter for
        // items to lay out.
        seriesGrid.layoutManager = GridLayoutManager(this, 5) // 5 columns
    }
    
    fun setupSeriesAdapter() {
        // The adapter is built from filteredSeries as it is at this call. The click handler
        // records the series as recently viewed before opening the details screen. series_logo and
        // series_cover both carry series.logo.
        seriesAdapter = SeriesGridAdapter(
            filteredSeries,
            onSeriesClick = { series ->
                // Add to recently viewed
                RecentlyViewedManager.addRecentSeries(this@SeriesCategoriesActivity, series.id)
                
                val intent = Intent(this@SeriesCategoriesActivity, SeriesDetailsActivity::class.java)
                intent.putExtra("series_id", series.id)
                intent.putExtra("series_name", series.name)
                intent.putExtra("series_url", series.url)
                intent.putExtra("series_logo", series.logo)
                intent.putExtra("series_cover", series.logo)
                startActivity(intent)
            }
        )
        seriesGrid.adapter = seriesAdapter
    }
    
    fun filterCategories(query: String) {
        // isBlank treats a query of only spaces like an empty one and restores the full list.
        // Otherwise names are matched as case-insensitive substrings. The filtered list comes from
        // allCategories, which never holds the FAVORITES row that setupCategoriesAdapter adds.
        val filteredCategories = if (query.isBlank()) {
            allCategories
        } else {
            allCategories.filter { it.first.contains(query, ignoreCase = true) }
        }
        // Before the first successful load, the sidebar adapter does not exist yet, so typing does
        // nothing.
        if (!::categoriesAdapter.isInitialized) return
        categoriesAdapter.updateCategories(filteredCategories)
    }
    
    fun filterSeries(query: String) {
        // Filter by category first; Favorites and Recently Viewed are searched in their own lists
        val categorySeries = when (selectedCategory) {
            "ALL" -> allSeries
            "FAVORITES" -> FavoritesManager.getFavoriteSeries()
            "RECENTLY_VIEWED" -> RecentlyViewedManager.getRecentSeries()
            else -> allSeries.filter { it.category == selectedCategory }
        }

        // Then filter by search query
        val searchFiltered = if (query.isEmpty()) {
            // Only an empty query skips the filter, so a single space keeps just the names that
            // contain a space.
            categorySeries
        } else {
            categorySeries.filter {
                // A series with a null name never matches a non-empty query.
                it.name?.contains(query, ignoreCase = true) == true
            }
        }

        // The cap runs after the search. A category of 120 series with an empty query shows the
        // first 50 in cache order.
        filteredSeries = searchFiltered.take(50)
        setupSeriesAdapter()
    }

    /**
     * ALL takes every series, and any other name needs an exact, case-sensitive category match.
     * selectedCategory is left unchanged.
     */
    fun filterSeriesByCategory(categoryName: String) {
        android.util.Log.d("SeriesCategories", "Filtering by category: $categoryName")
        
        // Filter series by category field
        val categorySeries = if (categoryName == "ALL") {
            allSeries
        } else {
            allSeries.filter { it.category == categoryName }
        }
        
        android.util.Log.d("SeriesCategories", "Filtered to ${categorySeries.size} series for category '$categoryName'")
        
        // For example, a category with 73 matches shows its first 50 and writes the log line
        // below.
        filteredSeries = categorySeries.take(50)
        
        if (categorySeries.size > 50) {
            android.util.Log.d("SeriesCategories", "Showing first 50 of ${categorySeries.size} series in category: $categoryName")
        }
        
        setupSeriesAdapter()
    }

    fun sortSeries(sortOption: Int) {
        // The sorts are stable. Position 0 reads numeric ids, and non-numeric ids count as 0, so
        // ids 10, 9 and abc order as abc, 9, 10. Position 1 compares names case-sensitively with
        // null names first. Position 2 parses the first four characters, so 2019-05-01 gives 2019,
        // newest first, with unparsable years at 0 going last.
        filteredSeries = when (sortOption) {
            0 -> filteredSeries.sortedBy { it.id.toIntOrNull() ?: 0 } // Order by Number
            1 -> filteredSeries.sortedBy { it.name } // Order by Name
            // The year comes from the release date the series list gave; without one it is 0.
            2 -> filteredSeries.sortedByDescending { PlaylistParser.getCachedSeriesMetadata(it.id)?.releaseDate?.take(4)?.toIntOrNull() ?: 0 } // Order by Year
            else -> filteredSeries
        }
        // Only the current filteredSeries is reordered, which is at most 50 entries on the
        // category paths, not the whole category.
        setupSeriesAdapter()
    }
    
    /**
     * Looks up the count view again and writes the size as "(n)". A failure is only logged, and
     * the previous text stays.
     */
    fun updateFavoritesCount() {
        try {
            val favoritesCount = findViewById<TextView>(R.id.favorites_count)
            val favorites = FavoritesManager.getFavoriteSeries()
            favoritesCount.text = "(${favorites.size})"
            android.util.Log.d("SeriesCategories", "Updated favorites count: ${favorites.size}")
        } catch (e: Exception) {
            android.util.Log.e("SeriesCategories", "Error updating favorites count: ${e.message}", e)
        }
    }
    
    /**
     * Works like updateFavoritesCount, but for the recently viewed list.
     */
    fun updateRecentlyViewedCount() {
        try {
            val recentlyViewedCount = findViewById<TextView>(R.id.recently_viewed_count)
            val recent = RecentlyViewedManager.getRecentSeries()
            recentlyViewedCount.text = "(${recent.size})"
            android.util.Log.d("SeriesCategories", "Updated recently viewed count: ${recent.size}")
        } catch (e: Exception) {
            android.util.Log.e("SeriesCategories", "Error updating recently viewed count: ${e.message}", e)
        }
    }
    
    // =====================================================
    // HELPER METHODS
    // =====================================================
    
    /**
     * Initialize favorites and recently viewed managers and update counts
     */
    private fun initializeManagers() {
        // Runs the same steps as the first UI block in loadSeriesData, on the calling thread.
        FavoritesManager.initialize(this)
        RecentlyViewedManager.initialize(this)
        updateFavoritesCount()
        updateRecentlyViewedCount()
    }
    
    /**
     * Show toast when no series data is loaded
     */
    private fun showNoSeriesDataToast() {
        android.widget.Toast.makeText(
            this,
            AppLanguageManager.getString(R.string.l10n_no_series_data),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
    
    /**
     * Refresh series content (adapters and filter)
     */
    private fun refreshSeriesContent() {
        // Repeats the final UI steps of loadSeriesData without touching the loading or empty
        // panel.
        setupCategoriesAdapter()
        setupSeriesGrid()
        filterSeriesByCategory("ALL")
    }
    
    /**
     * Show toast for series load error
     */
    private fun showLoadErrorToast(e: Exception) {
        android.widget.Toast.makeText(
            this,
            AppLanguageManager.getString(R.string.l10n_error_loading_series, e.message),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
    
    /**
     * D-pad left from anywhere inside the grid moves to the sidebar, and right from the sidebar
     * moves to the grid. Back always opens the dashboard and finishes this screen. All other keys,
     * and left or right elsewhere, go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (seriesGrid.hasFocus() || seriesGrid.findFocus() != null) {
                    categoriesList.requestFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                startActivity(Intent(this, DashboardActivity::class.java))
                finish()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (categoriesList.hasFocus() || categoriesList.findFocus() != null) {
                    seriesGrid.requestFocus()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    
    /**
     * The counts are refreshed on each return, because the details screen can change favorites and
     * recently viewed. On first start this runs before the load coroutine has initialized the
     * managers, and any exception is caught and logged inside the count methods.
     */
    override fun onResume() {
        super.onResume()
        updateFavoritesCount()
        updateRecentlyViewedCount()
    }
}
