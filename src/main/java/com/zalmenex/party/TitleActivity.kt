/*
 * Shows one movie, found in Catalog by the id passed in the intent, and closes at once if there is
 * no match. onCreate fills in the text and a backdrop, then swaps in a sharper image fetched off
 * the main thread, and adds one chip per available quality. While the page is started, each
 * Downloads update runs refresh, which sets the status line, play button and download button from
 * the current snapshot. Tapping download hands the selected copy to DownloadService.
 */
package com.zalmenex.party

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.zalmenex.party.databinding.ActivityTitleBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The full-screen title page: quality picking, download, and playback for one movie.
 */
class TitleActivity : AppCompatActivity() {
    /**
     * Intent extra key for the movie id that onCreate matches against Catalog entries.
     */
    companion object { const val EXTRA_ID = "id" }

    private lateinit var binding: ActivityTitleBinding
    private var movie: Movie? = null
    private var selected: Copy? = null
    /**
     * Unsubscribe handle from Downloads.listen; it is set in onStart and cleared in onStop, so
     * updates reach the views only while the page is started.
     */
    private var stopListening: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Downloads.attach(this)

        binding = ActivityTitleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.back.setOnClickListener { finish() }
        // Keep the back pill out from under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.back) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val lp = v.layoutParams as FrameLayout.LayoutParams
            // Adds a 12 dp gap below the status bar; at density 2.0 with a 48 px bar, that gives
            // 48 + 24 = 72 px.
            lp.topMargin = top + (12 * resources.displayMetrics.density).toInt()
            v.layoutParams = lp
            insets
        }

        val id = intent.getStringExtra(EXTRA_ID)
        val m = Catalog.load(this).firstOrNull { it.id == id }
        // A missing id or an unknown movie leaves nothing to show, and the return keeps the rest
        // of setup from running.
        if (m == null) { finish(); return }
        movie = m

        // Uses the poster when the backdrop is blank, so an image shows while the sharper one
        // loads.
        binding.backdrop.loadRemote(m.backdrop.ifBlank { m.poster })
        lifecycleScope.launch {
            val hires = withContext(Dispatchers.IO) {
                // Any failure in the lookup becomes an empty string, which the check below treats
                // as no image.
                runCatching { Tmdb.sharpBackdrop(this@TitleActivity, m.title, m.year) }.getOrDefault("")
            }
            // Swaps the image only for a non-blank result, and only while movie still holds this
            // id.
            if (hires.isNotBlank() && movie?.id == m.id) {
                binding.backdrop.loadRemote(hires)
            }
        }
        binding.title.text = m.title
        binding.meta.text = m.details()
        binding.overview.text = m.overview

        // One button per tier, in ascending order.
        val byQuality = listOf("480p", "720p", "1080p").mapNotNull { q ->
            m.copies.firstOrNull { it.quality.equals(q, true) }
        }
        // Picks 1080p when it is offered, otherwise the lowest tier found. For example, 480p and
        // 720p copies give 480p. A movie with none of the three tiers leaves selected null.
        selected = byQuality.firstOrNull { it.quality.equals("1080p", true) } ?: byQuality.firstOrNull()
        for (copy in byQuality) {
            val chip = TextView(this).apply {
                // The size is shown only when known, so a label reads either "720p · <size>" or
                // just "720p".
                text = if (copy.size.isBlank()) copy.quality else "${copy.quality} · ${copy.size}"
                textSize = 13f
                setPadding(dp(14), dp(10), dp(14), dp(10))
                setOnClickListener { selected = copy; paintQualities() }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(8) }
                // The Copy is kept as the tag so that paintQualities can find the chosen chip.
                tag = copy
            }
            binding.qualities.addView(chip)
        }
        paintQualities()

        binding.download.setOnClickListener { download(m) }
    }

    override fun onStart() {
        super.onStart()
        stopListening = Downloads.listen { refresh() }
    }

    override fun onStop() {
        stopListening?.invoke()
        stopListening = null
        super.onStop()
    }

    private fun refresh() {
        val m = movie ?: return
        // A null job means no download has been started for this movie.
        val job = Downloads.snapshot()[m.id]
        val file = LibraryFiles.video(this, m.id)
        // Watchable only once the download is done and the file is there.
        val watchable = job?.status == "done" && file != null

        binding.play.visibility = if (watchable) View.VISIBLE else View.GONE
        // The tap reads the snapshot again, so the player gets the latest hash and quality, or
        // empty strings when the job is gone.
        binding.play.setOnClickListener {
            val f = file ?: return@setOnClickListener
            val current = Downloads.snapshot()[m.id]
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EXTRA_PATH, f.absolutePath)
                    .putExtra(PlayerActivity.EXTRA_TITLE, m.title)
                    .putExtra(PlayerActivity.EXTRA_HASH, current?.hash ?: "")
                    .putExtra(PlayerActivity.EXTRA_QUALITY, current?.quality ?: "")
                    .putExtra(PlayerActivity.EXTRA_MOVIE, m.id)
            )
        }

        // Progress is a fraction and is truncated, so 0.375 shows as 37%.
        binding.status.text = when (job?.status) {
            null -> ""
            "downloading" -> "Downloading · ${(job.progress * 100).toInt()}%"
            "done" -> if (watchable) "Ready to play" else "Finishing the file…"
            "failed" -> job.error ?: "Download failed"
            else -> ""
        }

        // Download stays off while a job is running or done, or when no quality is selected;
        // paintQualities applies the same rule after a chip tap.
        binding.download.isEnabled = selected != null && job?.status != "downloading" && job?.status != "done"
    }

    private fun paintQualities() {
        for (i in 0 until binding.qualities.childCount) {
            val chip = binding.qualities.getChildAt(i) as TextView
            // The tag holds a Copy, so comparing it with selected marks the chosen chip.
            val active = chip.tag == selected
            chip.setBackgroundResource(if (active) R.drawable.bg_chip_on else R.drawable.bg_chip)
            chip.setTextColor(getColor(if (active) R.color.on_brand else R.color.text))
        }
        val copy = selected
        binding.download.text = if (copy == null) "No download" else "Download ${copy.quality}"
        val job = movie?.let { Downloads.snapshot()[it.id] }
        binding.download.isEnabled = copy != null && job?.status != "downloading" && job?.status != "done"
    }

    private fun download(m: Movie) {
        // With no selected copy, the tap does nothing.
        val copy = selected ?: return
        // Android 13 needs permission for the progress notification. Ask, but start the download
        // regardless of the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request does not wait for an answer; the service starts on the next line either
            // way.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // The download runs in a service.
        DownloadService.start(this, m, copy)
    }

    /**
     * Converts dp to pixels with truncation; 14 dp at density 2.75 gives 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
