package com.zalmenex.party

import org.json.JSONArray
import org.json.JSONObject

/**
 * One library title. Unknown values are 0 / "" / empty; continue cards use a bare Movie too.
 */
data class Movie(
  val id: String,
  val title: String,
  val year: Int,
  val backdrop: String,
  val poster: String,
  val rating: Double,
  val genres: List<String>,
  val overview: String = "",
  val copies: List<Copy> = emptyList(),
) {
  /**
   * The meta line with unknowns left out, e.g. "2019 · Drama, Action · ★ 7.5"; a year or rating
   * of zero or less and blank genres are dropped.
   */
  fun details(): String = listOfNotNull(
    year.takeIf { it > 0 }?.toString(),
    genres.filter { it.isNotBlank() }.joinToString(", ").ifEmpty { null },
    rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
  ).joinToString(" · ")

  /** The best copy: 1080p, else 720p, else 480p (case ignored); null when there is none. */
  fun bestCopy(): Copy? =
    listOf("1080p", "720p", "480p").firstNotNullOfOrNull { q -> copies.firstOrNull { it.quality.equals(q, true) } }

  companion object {
    /** Reads the catalog's movie JSON; missing fields become unknowns. */
    fun from(json: JSONObject): Movie = Movie(
      id = json.optString("id"),
      title = json.optString("title"),
      year = json.optInt("year"),
      backdrop = json.optString("backdrop"),
      poster = json.optString("poster"),
      rating = json.optDouble("rating", 0.0),
      genres = strings(json.optJSONArray("genres")),
      overview = json.optString("overview"),
      copies = json.optJSONArray("copies").objects().map {
        Copy(it.optString("quality"), it.optString("size"), it.optString("hash"), it.optString("torrent"))
      },
    )

    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }
  }
}

/** The objects of a JSON array (non-objects skipped); empty for a missing array. */
internal fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

/**
 * One downloadable copy of a title: its quality ("480p", "720p", "1080p"), size label, info hash,
 * and the URL of its .torrent file ("" when there is none).
 */
data class Copy(val quality: String, val size: String, val hash: String, val torrent: String = "")
