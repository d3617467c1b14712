package com.zalmenex.party

import android.content.Context

/** A TMDB search result; mediaType is "movie" or "tv". Unknown year/rating are 0. */
data class TmdbHit(
  val mediaType: String,
  val tmdbId: Int,
  val title: String,
  val overview: String,
  val year: Int,
  val rating: Double,
  val poster: String,
)

/** TMDB look-ups made through the app server (no key in the app). Blocking; run off the UI thread. */
object Tmdb {
  /** Throws on a network or server failure; the message is shown to the user. */
  fun search(context: Context, q: String): List<TmdbHit> =
    Api.tmdbSearch(Session.apiBase(context), q).optJSONArray("results").objects().map {
      TmdbHit(
        it.optString("mediaType"),
        it.optInt("tmdbId"),
        it.optString("title"),
        it.optString("overview"),
        it.optInt("year"),
        it.optDouble("rating", 0.0),
        it.optString("poster"),
      )
    }

  /** A sharper backdrop URL for the title, or "" when the server has none. */
  fun sharpBackdrop(context: Context, title: String, year: Int): String =
    Api.tmdbBackdrop(Session.apiBase(context), title, year).optString("backdrop")
}
