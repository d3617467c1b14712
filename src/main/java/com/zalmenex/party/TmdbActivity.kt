package com.zalmenex.party

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalmenex.party.databinding.ActivityTmdbBinding

/**
 * A TMDB hit from Browse search that the library doesn't have: its kind, title and overview.
 */
class TmdbActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val title = intent.getStringExtra("tmdbTitle")
    // Nothing to show without a title.
    if (title.isNullOrBlank()) { finish(); return }
    val b = ActivityTmdbBinding.inflate(layoutInflater)
    setContentView(b.root)
    b.back.setOnClickListener { finish() }
    b.kind.text = if (intent.getStringExtra("tmdbType") == "tv") "Series" else "Movie"
    b.title.text = title
    b.overview.text = intent.getStringExtra("tmdbOverview").orEmpty().ifBlank { "No overview yet." }
  }
}
