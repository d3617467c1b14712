package com.zalmenex.party

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** What was watched and where it stopped, newest first, kept as JSON in SharedPreferences. */
object PlayHistory {
  private const val PREFS = "rivu-history"
  private const val KEY = "entries"
  // Older entries past this count are dropped.
  private const val LIMIT = 100

  /** [at] is the wall-clock time of the last record, in ms. */
  data class Entry(val id: String, val title: String, val positionMs: Long, val durationMs: Long, val at: Long)

  fun recent(ctx: Context): List<Entry> {
    val text = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
    // A damaged value reads as an empty history rather than crashing the caller.
    val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
      Entry(it.optString("id"), it.optString("title"), it.optLong("positionMs"), it.optLong("durationMs"), it.optLong("at"))
    }.sortedByDescending { it.at }
  }

  /**
   * Moves [movieId] to the front. A null position or duration keeps the saved one (0 for a new
   * entry); a blank title keeps the saved title. A blank id is not recorded.
   */
  @Synchronized
  fun record(ctx: Context, movieId: String, title: String, positionMs: Long? = null, durationMs: Long? = null) {
    if (movieId.isBlank()) return
    val all = recent(ctx)
    val old = all.firstOrNull { it.id == movieId }
    // The time never goes backwards for an id, so the newest record always sorts first.
    val now = maxOf(System.currentTimeMillis(), (all.firstOrNull()?.at ?: 0L) + 1)
    val entry = Entry(
      movieId,
      title.ifBlank { old?.title.orEmpty() },
      positionMs ?: old?.positionMs ?: 0L,
      durationMs ?: old?.durationMs ?: 0L,
      now,
    )
    val array = JSONArray()
    (listOf(entry) + all.filter { it.id != movieId }).take(LIMIT).forEach {
      array.put(
        JSONObject().put("id", it.id).put("title", it.title).put("positionMs", it.positionMs)
          .put("durationMs", it.durationMs).put("at", it.at)
      )
    }
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
  }
}
