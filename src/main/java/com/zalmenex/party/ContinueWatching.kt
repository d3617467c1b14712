package com.zalmenex.party

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.io.File

/** The library's "continue" rail: started titles whose finished download is still on the phone. */
object ContinueWatching {
  /**
   * [key] is the movie id, or the group id for a series ([series] true), where [title] is the
   * group's title and [next] the episode watched last.
   */
  data class Entry(
    val key: String,
    val title: String,
    val poster: String,
    val detail: String,
    val next: DownloadJob,
    val file: File,
    val series: Boolean,
  )

  /** Most recently watched first; a series shows once, with its latest episode. */
  fun entries(ctx: Context): List<Entry> {
    val jobs = Downloads.snapshot()
    val movies by lazy { Catalog.load(ctx) }
    val groups by lazy { Downloads.grouped() }
    val result = LinkedHashMap<String, Entry>()
    for (seen in PlayHistory.recent(ctx)) {
      if (!resumable(seen)) continue
      val job = jobs[seen.id]?.takeIf { it.status == "done" } ?: continue
      val file = LibraryFiles.video(ctx, job.movieId) ?: continue
      val series = job.groupId.isNotBlank()
      val key = if (series) job.groupId else job.movieId
      if (key in result) continue
      val title = if (series) {
        groups.firstOrNull { g -> g.jobs.any { it.movieId == job.movieId } }?.title ?: job.title
      } else job.title.ifBlank { seen.title }
      val poster = movies.firstOrNull { it.id == job.movieId }?.poster.orEmpty()
      // A series names the episode, so the card says which one resumes.
      val detail = if (series) "${job.title} · ${left(seen)}" else left(seen)
      result[key] = Entry(key, title, poster, detail, job, file, series)
    }
    return result.values.toList()
  }

  /** A saved position past 5 s that is not within 10 s of the end (an unknown length never ends). */
  fun resumable(entry: PlayHistory.Entry?): Boolean =
    entry != null && entry.positionMs > 5_000 &&
      (entry.durationMs <= 0 || entry.positionMs < entry.durationMs - 10_000)

  /** Lists the group's finished episodes that are still on the phone; a tap hands one to [onPick]. */
  fun pickEpisode(activity: Activity, key: String, title: String, onPick: (DownloadJob, File) -> Unit) {
    val history = PlayHistory.recent(activity).associateBy { it.id }
    val ready = Downloads.snapshot().values
      .filter { it.groupId == key && it.status == "done" }
      .sortedBy { it.title }
      .mapNotNull { job -> LibraryFiles.video(activity, job.movieId)?.let { job to it } }
    val builder = AlertDialog.Builder(activity).setTitle(title).setNegativeButton("Close", null)
    if (ready.isEmpty()) {
      builder.setMessage("No episodes of this title are on this phone.").show()
      return
    }
    // An episode with a resume point says where it picks up.
    val labels = ready.map { (job, _) ->
      val seen = history[job.movieId]
      if (resumable(seen)) "${job.title} · ${left(seen!!)}" else job.title
    }.toTypedArray()
    builder.setItems(labels) { _, which -> ready[which].let { (job, file) -> onPick(job, file) } }.show()
  }

  /** "12 min left" when the length is known (at least 1 min), else "Resume at 0:42". */
  private fun left(entry: PlayHistory.Entry): String {
    if (entry.durationMs > 0) {
      val minutes = ((entry.durationMs - entry.positionMs + 59_999) / 60_000).coerceAtLeast(1)
      return "$minutes min left"
    }
    val s = entry.positionMs / 1000
    val h = s / 3600
    return if (h > 0) "Resume at %d:%02d:%02d".format(h, s % 3600 / 60, s % 60)
    else "Resume at %d:%02d".format(s / 60, s % 60)
  }
}
