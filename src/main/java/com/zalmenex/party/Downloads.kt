package com.zalmenex.party

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one store of download jobs, keyed by movie id and saved in prefs "rivu-downloads" so jobs
 * outlive the process. Changes happen on the main thread; listeners hear every one.
 */
object Downloads {
  private val main = Handler(Looper.getMainLooper())
  private val jobs = LinkedHashMap<String, DownloadJob>()
  private val listeners = mutableListOf<(Map<String, DownloadJob>) -> Unit>()
  private var app: Context? = null

  /**
   * Binds the app context and loads the saved jobs once per application. A job saved while
   * downloading lost its engine with the process, so it comes back paused.
   */
  @Synchronized
  fun attach(activity: Context) {
    val context = activity.applicationContext
    if (context === app) return
    app = context
    jobs.clear()
    val saved = JSONArray(prefs(context).getString("jobs", null) ?: "[]")
    for (i in 0 until saved.length()) {
      val job = fromJson(saved.getJSONObject(i))
      jobs[job.movieId] = if (job.status == "downloading") job.copy(status = "paused") else job
    }
  }

  /** Calls listener on the main thread now and after every change; returns its remover. */
  fun listen(listener: (Map<String, DownloadJob>) -> Unit): () -> Unit {
    onMain { listeners += listener; listener(snapshot()) }
    return { onMain { listeners.remove(listener) } }
  }

  @Synchronized
  fun snapshot(): Map<String, DownloadJob> = LinkedHashMap(jobs)

  /** One group per non-blank groupId, else one per job, titled by its first job. */
  fun grouped(): List<DownloadGroup> =
    snapshot().values.groupBy { it.groupId.ifBlank { "job:" + it.movieId } }
      .values.map { DownloadGroup(it.first().title, it) }

  /** Adds or replaces a job (DownloadService). */
  internal fun put(job: DownloadJob) = change { jobs[job.movieId] = job }

  /** Drops a job (DownloadService). */
  internal fun forget(movieId: String) = change { jobs.remove(movieId) }

  private fun change(edit: () -> Unit) = onMain {
    synchronized(this) {
      edit()
      app?.let { prefs(it).edit().putString("jobs", JSONArray(jobs.values.map(::toJson)).toString()).apply() }
    }
    val now = snapshot()
    listeners.toList().forEach { it(now) }
  }

  private fun onMain(block: () -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) block() else main.post(block)
  }

  private fun prefs(context: Context) = context.getSharedPreferences("rivu-downloads", Context.MODE_PRIVATE)

  private fun toJson(j: DownloadJob) = JSONObject()
    .put("movieId", j.movieId).put("title", j.title).put("hash", j.hash).put("quality", j.quality)
    .put("status", j.status).put("progress", j.progress).put("error", j.error ?: "")
    .put("groupId", j.groupId).put("torrent", j.torrent)

  private fun fromJson(o: JSONObject) = DownloadJob(
    o.optString("movieId"), o.optString("title"), o.optString("hash"), o.optString("quality"),
    o.optString("status"), o.optDouble("progress", 0.0), o.optString("error").ifBlank { null },
    o.optString("groupId"), o.optString("torrent"),
  )
}
