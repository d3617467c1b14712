package com.zalmenex.party

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The library catalog from the app server, saved as the server's JSON in filesDir/catalog.json.
 */
object Catalog {
  /** The movies and, when the refresh failed, its message (the movies are then the saved ones). */
  data class Result(val movies: List<Movie>, val error: String?)

  const val HOUR = 60 * 60_000L

  private fun file(context: Context) = File(context.filesDir, "catalog.json")

  private fun parse(text: String) =
    JSONObject(text).optJSONArray("movies").objects().map { Movie.from(it) }.filter { it.id.isNotBlank() }

  /** The saved catalog; empty when none is saved or it can't be read. */
  fun load(context: Context): List<Movie> =
    runCatching { parse(file(context).readText()) }.getOrDefault(emptyList())

  /** True when nothing is saved or it was saved over an hour ago. */
  fun stale(context: Context): Boolean {
    val f = file(context)
    return !f.exists() || System.currentTimeMillis() - f.lastModified() > HOUR
  }

  /**
   * Fetches the catalog (blocking, anonymous) and saves it. Never throws: on any failure it
   * returns the saved movies and the failure's message.
   */
  fun refresh(context: Context): Result = try {
    val text = Api.catalog(Session.apiBase(context)).toString()
    val movies = parse(text)
    // Written beside and renamed, so a reader never sees half a file.
    val tmp = File(context.filesDir, "catalog.json.tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(file(context))) error("Couldn't save the catalog")
    Result(movies, null)
  } catch (e: Exception) {
    Result(load(context), e.message ?: "Couldn't load titles")
  }
}
