/*
 * Shows the movie catalogue as a category sidebar beside a five-column poster grid, with live
 * search, sorting and shortcut views for favorite and recently viewed titles. onCreate wires the
 * views, tabs and sort spinner, then loadContent reads movies off the main thread, builds
 * per-category counts, and fills allMovies and allCategories back on the UI thread. Every filter
 * path (category click, movie search, sort, favorites, recent) assigns filteredMovies and then
 * calls setupMoviesAdapter, so the grid is rebuilt from that list each time. selectedCategory
 * records which source the movie search narrows, including the FAVORITES and RECENTLY_VIEWED
 * markers.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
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
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.FavoritesManager
import com.cybevio.player.utils.RecentlyViewedManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MovieCategoriesActivity : AppCompatActivity() {
    private lateinit var categoriesList: RecyclerView
    private lateinit var moviesGrid: RecyclerView
    private lateinit var contentState: LinearLayout
    private lateinit var contentLoading: ProgressBar
    private lateinit var contentStateText: TextView
    private lateinit var contentRetry: TextView
    private lateinit var searchInput: EditText
    private lateinit var searchCategories: EditText
    private lateinit var tabLive: TextView
    private lateinit var tabMovies: TextView
    private lateinit var tabSeries: TextView
    private lateinit var sortSpinner: Spinner
    
    private lateinit var categoriesAdapter: CategorySidebarAdapter
    private lateinit var moviesAdapter: MoviePosterGridAdapter
    
    /**
     * Full list from the last successful load and the unfiltered source for category and search
     * filters; it stays empty until loadContent succeeds.
     */
    private var allMovies: List<Channel> = emptyList()
    /**
     * Category name to movie count; after a load it holds "ALL" with the total plus up to 100 real
     * categories, and it is cleared and refilled in place on each successful load.
     */
    private var allCategories: MutableMap<String, Int> = mutableMapOf()
    /**
     * Either "ALL", a category name, or one of the markers FAVORITES and RECENTLY_VIEWED;
     * filterMovies reads it to choose which list a search narrows.
     */
    private var selectedCategory: String = "ALL"
    /**
     * The list the grid is built from; category and search filters cap it at 50, while the
     * favorites and recent shortcuts assign their lists uncapped.
     */
    private var filteredMovies: List<Channel> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_movie_categories_new)
        
        // initViews must run first because setupTabs, setupSort and the retry listener dereference
        // the lateinit views it assigns.
        initViews()
        setupTabs()
        // A Spinner reports its initial selection once laid out, so sortMovies(0) runs without
        // user input and sorts whatever filteredMovies holds at that moment.
        setupSort()
        
        // Set retry button click listener
        contentRetry.setOnClickListener {
            loadContent()
        }
        
        // The first load and Retry share loadContent, so a retry repeats the whole cache read,
        // count and adapter rebuild.
        loadContent()
    }
    
    override fun onResume() {
        // On the first resume this runs before loadContent has called initialize on either
        // manager; both update methods catch any exception. Later resumes pick up changes made on
        // other screens, such as a title opened from the grid.
        super.onResume()
        // Refresh favorites and recently viewed counts
        updateFavoritesCount()
        updateRecentlyViewedCount()
    }
    
    private fun initViews() {
        categoriesList = findViewById(R.id.categories_list)
        moviesGrid = findViewById(R.id.movies_grid)
        contentState = findViewById(R.id.content_state)
        contentLoading = findViewById(R.id.content_loading)
        contentStateText = findViewById(R.id.content_state_text)
        contentRetry = findViewById(R.id.content_retry)
        searchInput = findViewById(R.id.search_input)
        searchCategories = findViewById(R.id.search_categories)
        tabLive = findViewById(R.id.tab_live)
        tabMovies = findViewById(R.id.tab_movies)
        tabSeries = findViewById(R.id.tab_series)
        sortSpinner = findViewById(R.id.sort_spinner)
        
        // The sidebar is a single vertical list; the grid's five columns are set just below.
        categoriesList.layoutManager = LinearLayoutManager(this)
        // 5 columns for poster view
        moviesGrid.layoutManager = GridLayoutManager(this, 5)
        
        // Setup search bar for categories (DYNAMIC SEARCH)
        searchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires on every keystroke and rebuilds the sidebar adapter each time; clearing
                // the box restores the full list through setupCategoriesAdapter.
                filterCategories(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // Handle focus for categories search bar
        searchCategories.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Swaps the background between the focus colour and a resting colour; the same
                // pattern repeats for the movie search, both sidebar sections and the sort
                // spinner, each restoring its own resting colour.
                searchCategories.setBackgroundColor(
                    resources.getColor(R.color.focus_blue)
                )
            } else {
                searchCategories.setBackgroundColor(
                    resources.getColor(R.color.input_background)
                )
            }
        }
        
        // Setup search bar for movies (DYNAMIC SEARCH)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters again from the full source for selectedCategory rather than from the
                // current grid, so deleting characters widens the results again.
                filterMovies(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // Handle focus for search bars
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                searchInput.setBackgroundColor(
                    resources.getColor(R.color.focus_blue)
                )
            } else {
                searchInput.setBackgroundColor(
                    resources.getColor(R.color.input_background)
                )
            }
        }
        
        // Setup favorites section
        val favoritesSection = findViewById<LinearLayout>(R.id.favorites_section)
        favoritesSection.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                favoritesSection.setBackgroundColor(
                    resources.getColor(R.color.focus_blue)
                )
            } else {
                favoritesSection.setBackgroundColor(
                    resources.getColor(R.color.sidebar_background)
                )
            }
        }
        
        favoritesSection.setOnClickListener {
            try {
                // The manager's list is shown as is, without the 50-item cap, and selectedCategory
                // is switched so later movie searches narrow favorites.
                val favoriteMovies = FavoritesManager.getFavoriteMovies()
                // With no favorites only a toast appears; filteredMovies and selectedCategory keep
                // their values.
                if (favoriteMovies.isEmpty()) {
                    android.widget.Toast.makeText(
                        this,
                        AppLanguageManager.getString(R.string.l10n_no_favorite_movies),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Show favorites in the movie grid
                    this.filteredMovies = favoriteMovies
                    this.setupMoviesAdapter()
                    this.selectedCategory = "FAVORITES"
                    // Rebuilding the sidebar re-reads the favorites list, so the FAVORITES row
                    // count matches what the grid now shows.
                    this.setupCategoriesAdapter()
                    Log.d("MovieCategories", "Showing ${favoriteMovies.size} favorite movies")
                }
            } catch (e: Exception) {
                // Failures from the manager or the adapter rebuild are logged and surfaced as a
                // short toast instead of escaping the click handler.
                Log.e("MovieCategories", "Error showing favorites: ${e.message}", e)
                android.widget.Toast.makeText(
                    this,
                    AppLanguageManager.getString(R.string.l10n_error_loading_favorites),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        // Setup recently viewed section
        val recentlyViewedSection = findViewById<LinearLayout>(R.id.recently_viewed_section)
        recentlyViewedSection.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                recentlyViewedSection.setBackgroundColor(
                    resources.getColor(R.color.focus_blue)
                )
            } else {
                recentlyViewedSection.setBackgroundColor(
                    resources.getColor(R.color.sidebar_background)
                )
            }
        }
        
        recentlyViewedSection.setOnClickListener {
            try {
                // Mirrors the favorites shortcut; setupCategoriesAdapter adds no RECENTLY_VIEWED
                // row, so the rebuilt sidebar lists only loaded categories and, when non-empty,
                // FAVORITES.
                val recentMovies = RecentlyViewedManager.getRecentMovies()
                if (recentMovies.isEmpty()) {
                    android.widget.Toast.makeText(
                        this,
                        AppLanguageManager.getString(R.string.l10n_no_recent_movies),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Show recently viewed in the movie grid
                    this.filteredMovies = recentMovies
                    this.setupMoviesAdapter()
                    this.selectedCategory = "RECENTLY_VIEWED"
                    this.setupCategoriesAdapter()
                    Log.d("MovieCategories", "Showing ${recentMovies.size} recently viewed movies")
                }
            } catch (e: Exception) {
                Log.e("MovieCategories", "Error showing recently viewed: ${e.message}", e)
                android.widget.Toast.makeText(
                    this,
                    AppLanguageManager.getString(R.string.l10n_error_loading_recent),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        // Handle focus for sort spinner
        sortSpinner.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                sortSpinner.setBackgroundColor(
                    resources.getColor(R.color.focus_blue)
                )
            } else {
                sortSpinner.setBackgroundColor(
                    resources.getColor(R.color.input_background)
                )
            }
        }
    }
    
    /**
     * Show loading state
     */
    private fun showLoadingState() {
        // The grid is made INVISIBLE rather than GONE, so it keeps its layout space while the
        // overlay covers it.
        contentState.visibility = View.VISIBLE
        contentLoading.visibility = View.VISIBLE
        contentStateText.text = AppLanguageManager.getString(R.string.l10n_loading_movies)
        contentRetry.visibility = View.GONE
        moviesGrid.visibility = View.INVISIBLE
    }
    
    /**
     * Show empty state
     */
    private fun showEmptyState(message: String) {
        contentState.visibility = View.VISIBLE
        contentLoading.visibility = View.GONE
        contentStateText.text = message
        // Unlike the loading state, Retry is shown so the user can call loadContent again.
        contentRetry.visibility = View.VISIBLE
        moviesGrid.visibility = View.INVISIBLE
        
        // Focus the retry button after a short delay
        contentRetry.postDelayed({
            // Posted 150 ms later, after the visibility change has taken effect, since Retry can
            // only take focus once it is visible.
            contentRetry.requestFocus()
        }, 150)
    }
    
    /**
     * Show error state
     */
    private fun showErrorState(error: String) {
        // Errors reuse the empty state, so they also show Retry and move focus to it.
        showEmptyState(error)
    }
    
    /**
     * Hide content state and show movie grid
     */
    private fun hideContentState() {
        // Check if the retry button currently has focus
        val hadFocus = contentRetry.hasFocus()
        
        // Hide views first
        contentState.visibility = View.GONE
        contentLoading.visibility = View.GONE
        contentRetry.visibility = View.GONE
        moviesGrid.visibility = View.VISIBLE
        
        // Move focus to the grid if the retry button had it
        if (hadFocus) {
            // Focus is read before hiding because a view that becomes GONE loses it; moving focus
            // to the grid only when Retry held it leaves focus alone if it sits in the sidebar or
            // a search box.
            moviesGrid.requestFocus()
        }
    }

    private fun loadContent() {
        // Show loading state immediately
        showLoadingState()
        
        // The cache read and counting run on Dispatchers.IO; each UI change is posted with
        // runOnUiThread and skipped when the activity is finishing or destroyed, since the posted
        // block can run after the screen closes.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Load movies from memory cache
                val movies = com.cybevio.player.utils.SecureContentCache.getMovies()
                
                // An empty cache shows the empty state with Retry; allMovies and allCategories
                // keep their previous contents.
                if (movies.isEmpty()) {
                    Log.w("MovieCategories", "No movies in cache")
                    runOnUiThread {
                        // Check if activity is still alive
                        if (!isFinishing && !isDestroyed) {
                            showEmptyState(AppLanguageManager.getString(R.string.l10n_no_movies_available))
                        }
                    }
                    return@launch
                }
                
                Log.d("MovieCategories", "Loaded ${movies.size} movies from cache")
                
                // Count movies per category, limited to the first 100 categories
                val maxCategories = 100
                // Null categories are grouped under the literal "Uncategorized"; groupBy keeps
                // first-appearance order, so the 100-category limit keeps the earliest categories,
                // not the largest.
                val categoryMap = movies.groupBy { it.category ?: "Uncategorized" }
                val categoryCounts = mutableMapOf<String, Int>()
                // "ALL" is entered first with the total, before any real category.
                categoryCounts["ALL"] = movies.size
                
                // Add categories in order of first appearance
                var count = 0
                // A real category literally named "ALL" is skipped so it cannot overwrite the
                // total. Example: 250 movies across 130 categories give ALL=250 plus the first 100
                // categories, 101 entries in all.
                categoryMap.forEach { (category, categoryMovies) ->
                    if (category != "ALL" && count < maxCategories) {
                        categoryCounts[category] = categoryMovies.size
                        count++
                    }
                }
                
                Log.d("MovieCategories", "Found ${categoryCounts.size} categories (limited for memory)")
                // Compares the raw group count, so a skipped "ALL" group still counts toward it.
                if (categoryMap.size > maxCategories) {
                    Log.w("MovieCategories", "Limited categories from ${categoryMap.size} to $maxCategories for memory management")
                }

                runOnUiThread {
                    // Check if activity is still alive before updating UI
                    if (!isFinishing && !isDestroyed) {
                        // State is replaced only on the UI thread, where the filter and click
                        // handlers also run.
                        allMovies = movies
                        allCategories.clear()
                        allCategories.putAll(categoryCounts)
                        
                        // Initialize FavoritesManager BEFORE updating count
                        FavoritesManager.initialize(this@MovieCategoriesActivity)
                        
                        // Initialize RecentlyViewedManager
                        RecentlyViewedManager.initialize(this@MovieCategoriesActivity)
                        
                        // Update favorites count
                        updateFavoritesCount()
                        
                        // Update recently viewed count
                        updateRecentlyViewedCount()
                        
                        // Setup adapters
                        setupCategoriesAdapter()
                        
                        // Show ALL movies initially
                        filterByCategory("ALL")
                        
                        // Hide loading state
                        hideContentState()
                    }
                }
            } catch (e: Exception) {
                // Only exceptions raised on the IO side, before the UI block is posted, arrive
                // here; the earlier lists are left as they were.
                Log.e("MovieCategories", "Error loading content: ${e.message}", e)
                runOnUiThread {
                    // Check if activity is still alive before updating UI
                    if (!isFinishing && !isDestroyed) {
                        showErrorState("Unable to load movies.\nTap Retry to try again.")
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the sidebar from allCategories on every call, so any category search text stops
     * applying to the list shown.
     */
    fun setupCategoriesAdapter() {
        // Sort categories: ALL first, then others alphabetically
        val sortedCategories = allCategories.toList().sortedWith(Comparator { a, b ->
            when {
                // "ALL" sorts first and the rest use case-sensitive String.compareTo, so "Zebra"
                // comes before "action".
                a.first == "ALL" -> -1
                b.first == "ALL" -> 1
                else -> a.first.compareTo(b.first)
            }
        })
        
        // Get favorites count and add it
        val favoriteMovies = FavoritesManager.getFavoriteMovies()
        val categoryItems = sortedCategories.toMutableList()
        
        // FAVORITES goes in at index 1, right after ALL; removeAll stops a category literally
        // named FAVORITES from producing a second row. With no favorites, no row is added.
        if (favoriteMovies.isNotEmpty()) {
            // Remove existing FAVORITES if any
            categoryItems.removeAll { it.first == "FAVORITES" }
            // Add FAVORITES after ALL
            categoryItems.add(1, Pair("FAVORITES", favoriteMovies.size))
        }
        
        // The marker names route to the managers and show their lists uncapped; any other name
        // goes through filterByCategory, which caps at 50.
        categoriesAdapter = CategorySidebarAdapter(categoryItems) { category ->
            selectedCategory = category
            if (category == "FAVORITES") {
                filteredMovies = FavoritesManager.getFavoriteMovies()
                setupMoviesAdapter()
            } else if (category == "RECENTLY_VIEWED") {
                filteredMovies = RecentlyViewedManager.getRecentMovies()
                setupMoviesAdapter()
            } else {
                filterByCategory(category)
            }
        }
        categoriesList.adapter = categoriesAdapter
    }
    
    fun setupMoviesAdapter() {
        // A new adapter is created on every call rather than updating the old one. A click records
        // the movie as recently viewed before opening details, so onResume shows the new count on
        // return.
        moviesAdapter = MoviePosterGridAdapter(filteredMovies) { movie ->
            // Add to recently viewed
            RecentlyViewedManager.addRecentMovie(this, movie.id)
            
            // Open movie details
            val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                // These extra keys are what MovieDetailsActivity receives; category may be null,
                // as its use with ?: elsewhere shows.
                putExtra("movie_id", movie.id)
                putExtra("movie_name", movie.name)
                putExtra("movie_url", movie.url)
                putExtra("movie_logo", movie.logo)
                putExtra("movie_category", movie.category)
            }
            startActivity(intent)
        }
        moviesGrid.adapter = moviesAdapter
    }
    
    private fun setupSort() {
        // The option order must match the positions sortMovies handles: 0 by number, 1 by name, 2
        // by year.
        val sortOptions = arrayOf(
            AppLanguageManager.getString(R.string.l10n_order_by_number),
            AppLanguageManager.getString(R.string.l10n_order_by_name),
            AppLanguageManager.getString(R.string.l10n_order_by_year)
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sortOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sortSpinner.adapter = adapter
        
        sortSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                sortMovies(position)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }
    
    private fun setupTabs() {
        tabLive.setOnClickListener {
            // Finishing after the switch stops the back stack from growing with each tab change;
            // the Series tab does the same.
            val intent = Intent(this, LiveTvCategoriesActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        tabMovies.setOnClickListener {
            // Already on movies page
        }
        
        tabSeries.setOnClickListener {
            val intent = Intent(this, SeriesCategoriesActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        // Set initial active tab
        selectActiveTab(tabMovies)
    }
    
    private fun selectActiveTab(activeTab: TextView) {
        val tabs = listOf(tabLive, tabMovies, tabSeries)
        tabs.forEach { tab ->
            tab.isSelected = (tab == activeTab)
        }
        // Posted so the focus request runs once the view is attached and laid out.
        activeTab.post { activeTab.requestFocus() }
    }
    
    fun sortMovies(sortType: Int) {
        // Sorts only the current filteredMovies, at most 50 after a category filter, and stores
        // the result; the next category click or search rebuilds it in source order.
        filteredMovies = when (sortType) {
            // Non-numeric ids count as 0 and sort first, and sortedBy is stable. Example: ids
            // "12", "x", "3" come out as "x", "3", "12".
            0 -> filteredMovies.sortedBy { it.id.toIntOrNull() ?: 0 } // By number
            // Name order is case-sensitive, so uppercase initials sort before lowercase ones.
            1 -> filteredMovies.sortedBy { it.name } // By name
            // Titles without a year score 0 and fall to the end of the descending order.
            2 -> filteredMovies.sortedByDescending { extractYear(it.name) } // By year
            else -> filteredMovies
        }
        setupMoviesAdapter()
    }
    
    fun extractYear(name: String): Int {
        // Matches a four-digit whole word starting with 19 or 20, and find returns the first
        // match. Example: "Heat 1995 (2019)" gives 1995, while "Room2020" gives 0 because no word
        // boundary precedes the digits.
        val yearRegex = "\\b(19|20)\\d{2}\\b".toRegex()
        val match = yearRegex.find(name)
        return match?.value?.toIntOrNull() ?: 0
    }
    
    fun filterByCategory(category: String) {
        val filtered = if (category == "ALL") {
            allMovies
        } else {
            // Movies with a null category are compared against the localized uncategorized string.
            allMovies.filter { (it.category ?: AppLanguageManager.getString(R.string.l10n_uncategorized)) == category }
        }
        
        // Limit to first 50 movies
        this.filteredMovies = filtered.take(50)
        
        // Only the first 50 in source order are kept. With 120 matches the grid shows 50 and the
        // toast reports 120.
        if (filtered.size > 50) {
            Log.d("MovieCategories", "Showing first 50 of ${filtered.size} movies in category: $category")
            android.widget.Toast.makeText(
                this,
                AppLanguageManager.getString(R.string.l10n_showing_first_50, filtered.size),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        
        setupMoviesAdapter()
    }
    
    fun filterCategories(query: String) {
        // An empty query restores the full sidebar, including the FAVORITES row when favorites
        // exist.
        if (query.isEmpty()) {
            // Show all categories
            setupCategoriesAdapter()
            return
        }
        
        // Filter categories by search query
        val filtered = allCategories.filter { (category, _) ->
            category.contains(query, ignoreCase = true)
        }.toList().sortedWith(Comparator { a, b ->
            when {
                a.first == "ALL" -> -1
                b.first == "ALL" -> 1
                else -> a.first.compareTo(b.first)
            }
        })
        
        // Only allCategories is searched, so FAVORITES never appears in results, and each result
        // click goes through filterByCategory.
        categoriesAdapter = CategorySidebarAdapter(filtered) { category ->
            selectedCategory = category
            filterByCategory(category)
        }
        categoriesList.adapter = categoriesAdapter
    }
    
    fun filterMovies(query: String) {
        // Rebuilds the source for selectedCategory on every call instead of narrowing
        // filteredMovies, so an earlier sort is dropped and results follow source order.
        var filtered = if (selectedCategory == "ALL") {
            allMovies
        } else if (selectedCategory == "FAVORITES") {
            FavoritesManager.getFavoriteMovies()
        } else if (selectedCategory == "RECENTLY_VIEWED") {
            RecentlyViewedManager.getRecentMovies()
        } else {
            // Get original filtered movies (not limited)
            allMovies.filter { (it.category ?: "Uncategorized") == selectedCategory }
        }
        
        // Apply search query if any
        if (query.isNotEmpty()) {
            filtered = filtered.filter { 
                it.name.contains(query, ignoreCase = true) 
            }
        }
        
        // Limit search results to 50
        filteredMovies = filtered.take(50)
        // The cap applies to every source here, including favorites and recent lists, which the
        // sidebar clicks show uncapped.
        setupMoviesAdapter()
    }
    
    /**
     * Update favorites count in sidebar
     */
    fun updateFavoritesCount() {
        try {
            val favoritesCount = findViewById<TextView>(R.id.favorites_count)
            // The null check skips the update when the layout has no count view; the count is
            // shown as "(n)".
            if (favoritesCount != null) {
                val count = FavoritesManager.getFavoriteMovies().size
                favoritesCount.text = "($count)"
                Log.d("MovieCategories", "Updated favorites count: $count")
            }
        } catch (e: Exception) {
            Log.e("MovieCategories", "Error updating favorites count: ${e.message}", e)
        }
    }
    
    /**
     * Update recently viewed count in sidebar
     */
    fun updateRecentlyViewedCount() {
        try {
            // Same pattern as the favorites count, reading RecentlyViewedManager's list size into
            // the recently viewed label.
            val recentCount = findViewById<TextView>(R.id.recently_viewed_count)
            if (recentCount != null) {
                val count = RecentlyViewedManager.getRecentMovies().size
                recentCount.text = "($count)"
                Log.d("MovieCategories", "Updated recently viewed count: $count")
            }
        } catch (e: Exception) {
            Log.e("MovieCategories", "Error updating recently viewed count: ${e.message}", e)
        }
    }
}
