package com.zalmenex.party

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/**
 * Joins a library room ({code, infoHash, titleName, quality}): plays the finished download of that
 * copy in the room, or downloads it first and opens the player in the room when it is done (while
 * the app runs). The waiting room is kept in prefs "rivu-library-share".
 */
object LibraryShare {
  private var stopWatching: (() -> Unit)? = null

  fun offer(activity: Activity, room: JSONObject) {
    val hash = room.optString("infoHash")
    val code = room.optString("code")
    val job = Downloads.snapshot().values.firstOrNull { it.hash.equals(hash, true) && it.status == "done" }
    val file = job?.let { LibraryFiles.video(activity, it.movieId) }
    if (job != null && file != null) return activity.startActivity(player(activity, job, file, code))
    find(Catalog.load(activity), hash)?.let { return download(activity, it, code) }
    // Not in the saved catalog: it may be newer than the last refresh.
    Thread {
      val found = find(Catalog.refresh(activity).movies, hash)
      activity.runOnUiThread {
        if (found != null) download(activity, found, code)
        else tell(activity, "This title isn't in your library catalog.")
      }
    }.start()
  }

  /** Forgets the room waiting for its download (the player is in a room now). */
  fun clear(context: Context) {
    prefs(context).edit().clear().apply()
    stopWatching?.invoke()
    stopWatching = null
  }

  private fun find(movies: List<Movie>, hash: String) =
    movies.firstNotNullOfOrNull { m -> m.copies.firstOrNull { it.hash.equals(hash, true) }?.let { m to it } }

  private fun download(activity: Activity, found: Pair<Movie, Copy>, code: String) {
    val (movie, copy) = found
    prefs(activity).edit().putString("hash", copy.hash).putString("room", code).apply()
    watch(activity.applicationContext)
    DownloadService.start(activity, movie, copy)
    tell(activity, "Downloading ${movie.title} for Share Play…")
  }

  // One app-wide listener: when the remembered copy is done, open the player in its room.
  private fun watch(app: Context) {
    if (stopWatching != null) return
    stopWatching = Downloads.listen { jobs ->
      val hash = prefs(app).getString("hash", null) ?: return@listen
      val code = prefs(app).getString("room", null) ?: return@listen
      val job = jobs.values.firstOrNull { it.hash.equals(hash, true) && it.status == "done" } ?: return@listen
      val file = LibraryFiles.video(app, job.movieId) ?: return@listen
      clear(app)
      app.startActivity(player(app, job, file, code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  private fun player(context: Context, job: DownloadJob, file: File, code: String) =
    Intent(context, PlayerActivity::class.java)
      .putExtra(PlayerActivity.EXTRA_PATH, file.absolutePath)
      .putExtra(PlayerActivity.EXTRA_TITLE, job.title)
      .putExtra(PlayerActivity.EXTRA_HASH, job.hash)
      .putExtra(PlayerActivity.EXTRA_QUALITY, job.quality)
      .putExtra(PlayerActivity.EXTRA_MOVIE, job.movieId)
      .putExtra(PlayerActivity.EXTRA_ROOM, code)

  private fun tell(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

  private fun prefs(context: Context) = context.getSharedPreferences("rivu-library-share", Context.MODE_PRIVATE)
}
