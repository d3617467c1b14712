/*
 * Runs the library home screen: a rotating hero carousel, three poster rows and a
 * continue-watching row. Creation is gated by BetaAccess, and only its callback builds the UI.
 * That build shows the cached Catalog at once and refreshes it in the background when it is empty
 * or stale. One main-thread Handler drives two self-rescheduling runnables: a slide advance every
 * 7 seconds and a catalog refresh every Catalog.HOUR. onStart and onStop re-post and remove these
 * runnables and the Downloads listener, and onStart does nothing until startLibrary has set ready.
 */
package com.zalmenex.party

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmenex.party.databinding.ActivityLibraryBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LibraryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLibraryBinding
    private val handler = Handler(Looper.getMainLooper())
    private var movies: List<Movie> = emptyList()
    private var slide = 0
    private var ready = false
    private var catalogLoading = false
    private var stopListening: (() -> Unit)? = null
    /**
     * Forces a catalog load, then re-posts itself, so it keeps repeating until onStop removes it.
     */
    private val refreshCatalog = object : Runnable { override fun run() { load(true); handler.postDelayed(this, Catalog.HOUR) } }
    /**
     * Wraps with modulo, so with 8 slides index 7 goes to 0; with 0 or 1 slides it only
     * reschedules itself.
     */
    private val advance = object : Runnable { override fun run() { val count = slides().size; if (count > 1) { slide = (slide + 1) % count; showHero() }; handler.postDelayed(this, 7_000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Downloads.attach(this)
        // startLibrary runs only from this callback, so binding can still be uninitialized when
        // other methods run; load checks for that.
        BetaAccess.require(this, "android") { startLibrary() }
    }

    private fun startLibrary() {
        // The access callback can arrive after the activity has begun finishing, so nothing is
        // inflated in that case.
        if (isFinishing) return
        binding = ActivityLibraryBinding.inflate(layoutInflater); setContentView(binding.root); Chrome.bind(this, Chrome.HOME)
        listOf(binding.latestList, binding.newestList, binding.ratedList, binding.continueList).forEach { it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) }
        val spacing = SpaceDecoration((8 * resources.displayMetrics.density).toInt(), false); binding.latestList.addItemDecoration(spacing); binding.newestList.addItemDecoration(spacing); binding.ratedList.addItemDecoration(spacing); binding.continueList.addItemDecoration(spacing)
        binding.refresh.setOnRefreshListener { load(true) }; bindHeroSwipe()
        // Cached movies render immediately, and a network refresh is forced only when the cache is
        // empty or stale.
        movies = Catalog.load(this); render(); load(movies.isEmpty() || Catalog.stale(this))
        ready = true; handler.postDelayed(advance, 7_000); handler.postDelayed(refreshCatalog, Catalog.HOUR); renderContinue(Downloads.snapshot())
        // The unsubscribe function is kept so onStop can detach the listener.
        stopListening = Downloads.listen { renderContinue(it) }
    }

    override fun onStart() { super.onStart(); if (!ready) return; handler.postDelayed(advance, 7_000); handler.postDelayed(refreshCatalog, Catalog.HOUR); if (Catalog.stale(this)) load(true); renderContinue(Downloads.snapshot()); stopListening = Downloads.listen { renderContinue(it) } }
    override fun onStop() { handler.removeCallbacks(advance); handler.removeCallbacks(refreshCatalog); stopListening?.invoke(); stopListening = null; super.onStop() }

    /**
     * Returns early if the views are not built yet, a refresh is already running, or the load is
     * not forced and movies are present. The finally block clears the spinner and the
     * catalogLoading flag even when Catalog.refresh throws.
     */
    private fun load(force: Boolean) { if (!::binding.isInitialized || catalogLoading || (!force && movies.isNotEmpty())) return; catalogLoading = true; binding.refresh.isRefreshing = true
        // Resets the slide to 0 because the new list may have fewer slides than the current index.
        lifecycleScope.launch { try { movies = withContext(Dispatchers.IO) { Catalog.refresh(this@LibraryActivity).movies }; slide = 0; render() } finally { binding.refresh.isRefreshing = false; catalogLoading = false } } }
    /**
     * A slide is any of the first 8 movies that has a backdrop or poster.
     */
    private fun slides() = movies.filter { it.backdrop.isNotBlank() || it.poster.isNotBlank() }.take(8)
    /**
     * Claims the gesture on touch-down so the parent cannot steal it, and pauses autoplay while
     * the finger is down.
     */
    private fun bindHeroSwipe() { val slop = ViewConfiguration.get(this).scaledTouchSlop; var startX = 0f; var startY = 0f; var horizontal = false
        binding.hero.setOnTouchListener { view, event -> when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startX = event.x; startY = event.y; horizontal = false; handler.removeCallbacks(advance); view.parent?.requestDisallowInterceptTouchEvent(true); true }
            MotionEvent.ACTION_MOVE -> { val dx = event.x - startX; val dy = event.y - startY; if (!horizontal && kotlin.math.abs(dx) > slop && kotlin.math.abs(dx) > kotlin.math.abs(dy)) { horizontal = true; view.parent?.requestDisallowInterceptTouchEvent(true) }; true }
            // A slide changes only for a horizontal drag longer than 48dp; a leftward drag (dx <
            // 0) goes forward. Autoplay then restarts with a full 7-second delay.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { val dx = event.x - startX; if (horizontal && kotlin.math.abs(dx) > dp(48)) moveHero(dx < 0); handler.removeCallbacks(advance); handler.postDelayed(advance, 7_000); true }
            else -> false } } }
    /**
     * Going backward wraps, so slide 0 of 5 becomes (0 - 1 + 5) % 5 = 4. The image starts 12% of
     * its width off to one side at 0.4 alpha and slides back over 220ms. A width of at least 1 is
     * used in case the view has not been measured yet.
     */
    private fun moveHero(forward: Boolean) { val count = slides().size; if (count < 2) return; slide = if (forward) (slide + 1) % count else (slide - 1 + count) % count; val width = binding.heroImage.width.coerceAtLeast(1); binding.heroImage.translationX = if (forward) width * .12f else -width * .12f; binding.heroImage.alpha = .4f; showHero(); binding.heroImage.animate().translationX(0f).alpha(1f).setDuration(220).start() }

    /**
     * All three rows take up to 16 movies from the same list: in catalog order, by newest year,
     * and by highest rating.
     */
    private fun render() { showHero()
        binding.latestList.adapter = PosterAdapter(movies.take(16), 132) { Chrome.openTitle(this, it) }
        binding.newestList.adapter = PosterAdapter(movies.sortedByDescending { it.year }.take(16), 132) { Chrome.openTitle(this, it) }
        binding.ratedList.adapter = PosterAdapter(movies.sortedByDescending { it.rating }.take(16), 132) { Chrome.openTitle(this, it) }
        renderContinue(Downloads.snapshot())
    }

    /**
     * Falls back to the first slide if the index is past the end, and shows placeholder text when
     * no movie has an image.
     */
    private fun showHero() { val movie = slides().getOrNull(slide) ?: slides().firstOrNull(); if (movie == null) { binding.heroTitle.text = "Entertain Differently"; binding.heroOverview.text = "Your personal library."; return }
        binding.heroImage.loadRemote(movie.backdrop.ifBlank { movie.poster })
        val expectedId = movie.id
        // Swap in the sharper backdrop only if the same slide is still shown.
        lifecycleScope.launch { val sharp = withContext(Dispatchers.IO) { runCatching { Tmdb.sharpBackdrop(this@LibraryActivity, movie.title, movie.year) }.getOrDefault("") }
            if (sharp.isNotBlank() && slides().getOrNull(slide)?.id == expectedId) binding.heroImage.loadRemote(sharp) }
        val copy = movie.bestCopy()
        binding.heroBadge.isVisible = copy != null
        binding.heroTitle.text = movie.title; binding.heroMeta.text = movie.details(); binding.heroOverview.text = movie.overview
        binding.heroDownload.setOnClickListener { Chrome.openTitle(this, movie) }; binding.heroOpen.setOnClickListener { Chrome.openTitle(this, movie) }
        // The dots are rebuilt on every call: the current one is 28dp wide and the rest 6dp, and
        // tapping a dot jumps to that slide.
        binding.heroDots.removeAllViews(); for (index in slides().indices) { val dot = android.view.View(this); val width = if (index == slide) dp(28) else dp(6); dot.layoutParams = LinearLayout.LayoutParams(width, dp(6)).apply { marginEnd = dp(6) }; dot.setBackgroundResource(if (index == slide) R.drawable.bg_brand_pill else R.drawable.bg_dot); dot.setOnClickListener { slide = index; showHero() }; binding.heroDots.addView(dot) }
    }
    private fun renderContinue(jobs: Map<String, DownloadJob>) {
        // The details map is keyed by movie id, so a downloading card's progress text is stored
        // under its own id.
        val items = ContinueWatching.entries(this); val cards = mutableListOf<Movie>(); val details = items.associate { it.key to it.detail }.toMutableMap()
        cards += items.map { Movie(it.key, it.title, 0, "", it.poster, 0.0, emptyList()) }
        // Adds active downloads that are not already continue entries. A progress of 0.375 shows
        // as "Downloading 37%". Downloads whose movie is not in the loaded catalog are skipped.
        val continued = items.map { it.next.movieId }.toSet(); jobs.values.filter { it.status == "downloading" && it.movieId !in continued }.forEach { job -> val movie = movies.find { it.id == job.movieId } ?: return@forEach; cards += movie; details[movie.id] = "Downloading ${(job.progress * 100).toInt()}%" }
        binding.continueLabel.isVisible = cards.isNotEmpty(); binding.continueList.isVisible = cards.isNotEmpty()
        // Cards without a continue entry open the title page, series open an episode picker, and
        // other cards play the stored next file.
        binding.continueList.adapter = PosterAdapter(cards, 210, true, { details[it.id] }) { movie -> val entry = items.find { it.key == movie.id }; when { entry == null -> Chrome.openTitle(this, movie); entry.series -> ContinueWatching.pickEpisode(this, entry.key, entry.title) { job, file -> play(job, file) }; else -> play(entry.next, entry.file) } }
    }
    /**
     * Hands the file path and the job's title, hash, quality and movie id to PlayerActivity.
     */
    private fun play(job: DownloadJob, file: File) = startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_PATH, file.absolutePath).putExtra(PlayerActivity.EXTRA_TITLE, job.title).putExtra(PlayerActivity.EXTRA_HASH, job.hash).putExtra(PlayerActivity.EXTRA_QUALITY, job.quality).putExtra(PlayerActivity.EXTRA_MOVIE, job.movieId))
    /**
     * Converts dp to pixels and truncates, so 48 at density 2.75 gives 132.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
