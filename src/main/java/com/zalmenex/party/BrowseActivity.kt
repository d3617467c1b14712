/*
 * Shows a browsable grid of catalog titles. It starts from the cached catalog and refreshes it in
 * the background. The user narrows the list with type and genre chips, a text query and a sort
 * spinner. When a query of two or more characters leaves no local rows, it asks Tmdb.search for
 * remote hits. Every filter change, load result or search result ends in showList, the single
 * render step that reads all the state fields. bindFilters rebuilds the chips from the current
 * movies and selection.
 */
package com.zalmenex.party

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.zalmenex.party.databinding.ActivityBrowseBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowseActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBrowseBinding
    private var movies = listOf<Movie>()
    /**
     * Query last sent to searchRemote, which skips a repeat of it, so each query is fetched once
     * until the text moves away and this is cleared.
     */
    private var remoteQuery = ""
    private var remoteHits = listOf<TmdbHit>()
    private var remoteNote = ""
    // Why the last load failed while nothing is cached; showList shows it in the empty state.
    private var loadError = ""

    /**
     * With "series" or "tv", showList empties the local rows, so only remote hits can appear.
     */
    private var type = "all" // all | movie | series | tv
    private var genre = ""   // "" = all genres
    private var sort = "latest" // latest | rating | name
    /**
     * Because the spinner's first call is skipped, sort stays "latest" until the user picks an
     * entry.
     */
    private var ignoreSort = true

    // Local catalog rows open the title; remote TMDB hits open the TMDB screen.
    private val cards = BrowseCards(
        { Chrome.openTitle(this, it) },
        {
            // Hands the hit's media type, id, title and overview to the TMDB screen as extras.
            val intent = Intent(this, TmdbActivity::class.java)
                .putExtra("tmdbType", it.mediaType)
                .putExtra("tmdbId", it.tmdbId)
                .putExtra("tmdbTitle", it.title)
                .putExtra("tmdbOverview", it.overview)
            startActivity(intent)
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Downloads.attach(this)
        binding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Chrome.bind(this, Chrome.BROWSE)

        // Sorts apply to local catalog rows only.
        binding.sort.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("Latest", "Top Rated", "A–Z"),
        )
        binding.sort.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (ignoreSort) { ignoreSort = false; return } // ignore the spinner's initial fire
                sort = listOf("latest", "rating", "name")[position]
                showList()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = showList()
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.refresh.setOnRefreshListener { load(force = true) }

        binding.grid.layoutManager = GridLayoutManager(this, 2)
        binding.grid.adapter = cards
        binding.grid.addItemDecoration(SpaceDecoration(dp(6)))

        // Reads the cached catalog first so the grid fills at once. For example, a non-empty,
        // non-stale cache gives load(false), which returns without fetching.
        movies = Catalog.load(this)
        bindFilters()
        showList()
        load(force = movies.isEmpty() || Catalog.stale(this))
    }

    /**
     * Runs Catalog.refresh on IO. On success it replaces movies, but keeps the result's error only
     * when no titles came back. On failure it keeps the old movies and records the message only if
     * there are none. The isDestroyed checks stop work on a finished screen before the views are
     * touched.
     */
    private fun load(force: Boolean) {
        if (!force && movies.isNotEmpty()) return
        binding.refresh.isRefreshing = true
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { Catalog.refresh(this@BrowseActivity) } }
                .onSuccess {
                    if (isDestroyed) return@launch
                    movies = it.movies
                    loadError = if (it.error != null && movies.isEmpty()) it.error else ""
                }
                .onFailure {
                    if (isDestroyed) return@launch
                    if (movies.isEmpty()) loadError = it.message ?: "Couldn't load titles"
                }
            bindFilters()
            showList()
            binding.refresh.isRefreshing = false
        }
    }

    /**
     * Clears and re-adds every chip, so the highlighted chip always matches type and genre. It
     * runs after each click and after each load, because the genre set comes from movies. For
     * example, genres [Drama, Action] and [Action] give the chips All genres, Action, Drama.
     */
    private fun bindFilters() {
        binding.types.removeAllViews()
        listOf("all" to "All", "movie" to "Movies", "series" to "Series", "tv" to "TV").forEach { (value, label) ->
            binding.types.addView(chip(label, type == value) {
                type = value; bindFilters(); showList()
            })
        }
        val genres = movies.flatMap { it.genres }.filter { it.isNotBlank() }.distinct().sorted()
        binding.genres.removeAllViews()
        binding.genres.addView(chip("All genres", genre.isEmpty()) {
            genre = ""; bindFilters(); showList()
        })
        genres.forEach { g ->
            binding.genres.addView(chip(g, genre == g) { genre = g; bindFilters(); showList() })
        }
    }

    private fun showList() {
        // Trimmed and lowercased the same way as the checks in searchRemote, so the two
        // comparisons agree.
        val q = binding.query.text?.toString()?.trim()?.lowercase().orEmpty()
        // Genre matches ignore case, and the query matches any part of the title.
        var rows = movies.filter { m ->
            (genre.isEmpty() || m.genres.any { it.equals(genre, true) }) &&
                (q.isEmpty() || m.title.lowercase().contains(q))
        }
        if (type == "series" || type == "tv") rows = emptyList()
        rows = when (sort) {
            "rating" -> rows.sortedByDescending { it.rating }
            "name" -> rows.sortedBy { it.title.lowercase() }
            else -> rows
        }
        // Type 2+ chars and the remote catalogue answers, fetched
        // once per query on IO and gated against racing older results.
        if (rows.isEmpty() && q.length >= 2) searchRemote(q)
        else if (q != remoteQuery) { remoteQuery = ""; remoteHits = emptyList(); remoteNote = "" }

        // Local rows always come before remote hits.
        val items = rows.map { BrowseCards.Row.Local(it) } + remoteHits.map { BrowseCards.Row.Remote(it) }
        cards.submit(items)
        // The count shows only local rows, and a remote note replaces it only when nothing is
        // listed.
        binding.count.text = if (remoteNote.isNotBlank() && items.isEmpty()) remoteNote
            else "${rows.size} titles"
        // A remote note takes priority over a load error in the empty message.
        binding.empty.text = if (remoteNote.isNotBlank()) remoteNote else loadError.ifBlank { "No titles found." }
        binding.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun searchRemote(q: String) {
        // Records the query and "Searching…" before launching, so the showList that called it
        // shows that note straight away.
        if (q == remoteQuery) return
        remoteQuery = q; remoteNote = "Searching…"
        lifecycleScope.launch {
            val hits = try {
                withContext(Dispatchers.IO) { Tmdb.search(this@BrowseActivity, q) }
            } catch (e: Exception) {
                remoteNote = e.message ?: "Search failed"
                if (binding.query.text?.toString()?.trim()?.lowercase() == q) showList()
                return@launch
            }
            // Drops results for a query the user has since changed, so a slower earlier search
            // cannot overwrite the current one.
            if (binding.query.text?.toString()?.trim()?.lowercase() != q) return@launch
            remoteHits = hits
            remoteNote = if (hits.isEmpty()) "No matches." else ""
            showList()
        }
    }

    /**
     * The selected state switches both the text colour and the background, and the end margin
     * spaces chips within a row.
     */
    private fun chip(label: String, on: Boolean, click: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 13f
        setPadding(dp(16), dp(8), dp(16), dp(8))
        setTextColor(getColor(if (on) R.color.on_brand else R.color.text))
        setBackgroundResource(if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
        setOnClickListener { click() }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = dp(8) }
    }

    /**
     * Truncates to whole pixels. For example, dp(6) at density 2.75 gives 16.5, which becomes 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
