/*
 * Lists the download groups from Downloads and lets the user play, pause or resume, and delete
 * them. Between onStart and onStop a listener registered with Downloads rebuilds the list from
 * Downloads.grouped() whenever it fires, and swaps in an empty message when there are no groups.
 * Playing picks the finished jobs whose video file still exists and opens PlayerActivity, asking
 * which one when there are several. Pause, resume and delete act on each job of a group through
 * DownloadService.
 */
package com.zalmenex.party

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmenex.party.databinding.ActivityDownloadsBinding

class DownloadsActivity : AppCompatActivity() {
    private lateinit var b: ActivityDownloadsBinding
    /**
     * Unsubscribe function returned by Downloads.listen; it is non-null only between onStart and
     * onStop.
     */
    private var stop: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Downloads.attach(this)
        b = ActivityDownloadsBinding.inflate(layoutInflater)
        setContentView(b.root)
        Chrome.bind(this, Chrome.DOWNLOADS)
        b.list.layoutManager = LinearLayoutManager(this)
    }

    override fun onStart() {
        super.onStart()
        // Each callback builds a new adapter from a fresh grouped() snapshot, so the adapter never
        // holds stale groups; the empty view and the list are always set to opposite visibilities.
        stop = Downloads.listen {
            val groups = Downloads.grouped()
            b.empty.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
            b.list.visibility = if (groups.isEmpty()) View.GONE else View.VISIBLE
            b.list.adapter = DownloadAdapter(
                groups,
                onPlay = { playGroup(it) },
                onToggle = { g ->
                    // Pause everything that is running; if nothing is running, resume unfinished jobs.
                    val active = g.jobs.any { j -> j.status == "downloading" }
                    for (j in g.jobs) {
                        // For jobs [downloading, paused, done] only the first is paused; for
                        // [paused, done] only the paused one is resumed, and a done job is never
                        // resumed.
                        if (active && j.status == "downloading") DownloadService.pause(this, j)
                        if (!active && j.status != "done") DownloadService.resume(this, j)
                    }
                },
                onDelete = { g ->
                    AlertDialog.Builder(this)
                        .setTitle("Delete ${g.title}?")
                        .setMessage("This removes the download from this phone.")
                        .setPositiveButton("Delete") { _, _ -> for (j in g.jobs) DownloadService.remove(this, j) }
                        .setNegativeButton("Cancel", null).show()
                })
        }
    }

    /**
     * A job counts as ready only if its status is "done" and LibraryFiles still finds its video;
     * with none ready the tap does nothing.
     */
    private fun playGroup(group: DownloadGroup) {
        val ready = group.jobs.filter { it.status == "done" && LibraryFiles.video(this, it.movieId) != null }
        if (ready.size == 1) {
            play(ready.first())
        } else {
            if (ready.isEmpty()) return
            AlertDialog.Builder(this)
                .setTitle(group.title)
                .setItems(ready.map { it.title }.toTypedArray()) { _, i -> play(ready[i]) }
                .show()
        }
    }

    /**
     * Looks the file up again and returns silently if it has gone, then passes its path plus the
     * job's title, hash, quality and movie id as extras.
     */
    private fun play(j: DownloadJob) {
        val file = LibraryFiles.video(this, j.movieId) ?: return
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_PATH, file.absolutePath)
                .putExtra(PlayerActivity.EXTRA_TITLE, j.title)
                .putExtra(PlayerActivity.EXTRA_HASH, j.hash)
                .putExtra(PlayerActivity.EXTRA_QUALITY, j.quality)
                .putExtra(PlayerActivity.EXTRA_MOVIE, j.movieId)
        )
    }

    override fun onStop() {
        // Ends the subscription made in onStart, so each onStart/onStop pair registers exactly one
        // listener.
        stop?.invoke()
        stop = null
        super.onStop()
    }
}
