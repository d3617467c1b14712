/*
 * Tests the catalog screens against the stub's four titles: the library's rails and hero, the
 * saved catalog surviving a failed refresh, and the title page's quality chips and download
 * button. The top-level cards and titles helpers bind each adapter position into a newly created
 * holder, so every item can be read without a layout pass. The refresh test breaks the connection
 * by pointing the session's apiBase at an unreachable loopback port.
 */
package com.zalmenex.party

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The cards of a poster list, each bound through its adapter (no layout pass needed). */
@Suppress("UNCHECKED_CAST")
internal fun cards(list: RecyclerView): List<View> {
  // The unchecked cast lets createViewHolder and bindViewHolder be called on an adapter of any
  // holder type.
  val a = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
  // View type 0 is passed for every position and each item gets its own holder, so this fits
  // adapters with a single view type; nothing is recycled.
  return (0 until a.itemCount).map { a.createViewHolder(list, 0).also { h -> a.bindViewHolder(h, it) }.itemView }
}

internal fun titles(list: RecyclerView) = cards(list).map { it.findViewById<TextView>(R.id.title).text.toString() }

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
  private val app = RuntimeEnvironment.getApplication()
  private val all = listOf("Night Harbor", "Paper Comets", "The Long Field", "Static Bloom")

  @Before fun setUp() { TestEnv.point(app); TestEnv.unlock(app) }

  private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

  @Test fun showsCatalogInRailsAndHero() {
    val screen = Robolectric.buildActivity(LibraryActivity::class.java).setup().get().window.decorView
    // A rated rail holding all four items is taken as the sign that the catalog has loaded before
    // every rail is read.
    assertTrue(TestEnv.waitFor { screen.findViewById<RecyclerView?>(R.id.ratedList)?.adapter?.itemCount == 4 })
    assertEquals(all, titles(screen.findViewById(R.id.latestList)))
    assertEquals(listOf("Paper Comets", "Static Bloom", "Night Harbor", "The Long Field"), titles(screen.findViewById(R.id.newestList)))
    assertEquals(listOf("The Long Field", "Night Harbor", "Paper Comets", "Static Bloom"), titles(screen.findViewById(R.id.ratedList)))
    assertEquals("Night Harbor", screen.text(R.id.heroTitle))
    // Year, genres and rating are joined with " · ", the rating after a star.
    assertEquals("2019 · Drama, Thriller · ★ 7.8", screen.text(R.id.heroMeta))
    // The hero's backdrop arrives from the image host.
    assertTrue(TestEnv.waitFor { screen.findViewById<ImageView>(R.id.heroImage).drawable != null })
  }

  @Test fun refreshWithServerDownKeepsSavedTitles() {
    // A first successful refresh saves the catalog that the failing refresh falls back on.
    assertNull(Catalog.refresh(app).error)
    // commit writes synchronously, so the next refresh already reads the unreachable address.
    app.getSharedPreferences("rivu-session", 0).edit().putString("apiBase", "http://127.0.0.1:1").commit()
    val down = Catalog.refresh(app)
    assertEquals(all, down.movies.map { it.title })
    assertTrue(down.error!!.isNotBlank())
    // An hour-old catalog makes the screen refresh on open; the failed refresh keeps the titles.
    File(app.filesDir, "catalog.json").setLastModified(System.currentTimeMillis() - 2 * 3_600_000)
    assertTrue(Catalog.stale(app))
    val screen = Robolectric.buildActivity(LibraryActivity::class.java).setup().get().window.decorView
    // The spinner stopping marks the end of the refresh attempt the screen made on open.
    assertTrue(TestEnv.waitFor { screen.findViewById<SwipeRefreshLayout?>(R.id.refresh)?.isRefreshing == false })
    assertEquals(all, titles(screen.findViewById(R.id.latestList)))
  }

  @Test fun titlePageListsQualitiesAndDisablesDownloadWithoutCopies() {
    assertNull(Catalog.refresh(app).error)
    fun page(id: String) = Robolectric.buildActivity(TitleActivity::class.java, Intent(app, TitleActivity::class.java)
      .putExtra(TitleActivity.EXTRA_ID, id)).setup().get().window.decorView
    val harbor = page("night-harbor")
    val chips = harbor.findViewById<ViewGroup>(R.id.qualities)
    // Only the part of each chip text before " · " is compared, i.e. the quality label.
    assertEquals(listOf("480p", "720p", "1080p"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.split(" · ")[0] })
    assertEquals("Download 1080p", harbor.text(R.id.download))
    assertTrue(harbor.findViewById<View>(R.id.download).isEnabled)
    val field = page("long-field")
    // long-field has no downloadable copies, so it gets no chips and a disabled button.
    assertEquals(0, field.findViewById<ViewGroup>(R.id.qualities).childCount)
    assertEquals("No download", field.text(R.id.download))
    assertFalse(field.findViewById<View>(R.id.download).isEnabled)
  }
}
