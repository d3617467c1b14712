/*
 * Drives the Browse screen over the test catalog: the query, type and genre filters, the sort
 * spinner, the TMDB fallback that opens TmdbActivity, and the message shown when loading fails
 * with nothing saved. Each test starts from a catalog refresh that must report no error.
 */
package com.zalmenex.party

import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() { TestEnv.point(app); assertNull(Catalog.refresh(app).error) }

  private fun BrowseActivity.grid() = titles(findViewById<RecyclerView>(R.id.grid))
  private fun BrowseActivity.query(text: String) = findViewById<EditText>(R.id.query).setText(text)
  /**
   * Picks the first child of the chip row whose text equals label, so a missing label throws and
   * every child must be a TextView.
   */
  private fun BrowseActivity.chip(row: Int, label: String) = findViewById<ViewGroup>(row).let { g ->
    (0 until g.childCount).map { g.getChildAt(it) as TextView }.first { it.text == label }.performClick()
  }

  @Test fun filtersByQueryTypeAndGenreAndSorts() {
    val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
    assertEquals(listOf("Night Harbor", "Paper Comets", "The Long Field", "Static Bloom"), a.grid())
    // The expected result shows that the query is trimmed and matched without regard to case.
    a.query("  HARBOR ")
    assertEquals(listOf("Night Harbor"), a.grid())
    // Clearing the query first lets the type chip filter on its own.
    a.query("")
    a.chip(R.id.types, "Series")
    assertEquals(emptyList<String>(), a.grid())
    // An empty result still updates the count text, to 0 titles.
    assertEquals("0 titles", a.findViewById<TextView>(R.id.count).text.toString())
    a.chip(R.id.types, "All")
    a.chip(R.id.genres, "Drama")
    assertEquals(listOf("Night Harbor", "The Long Field"), a.grid())
    a.chip(R.id.genres, "All genres")
    val sort = a.findViewById<Spinner>(R.id.sort)
    // Sort changes land asynchronously, so the order is polled with waitFor. Selection 2 gives the
    // titles in alphabetical order.
    sort.setSelection(1)
    assertTrue(TestEnv.waitFor { a.grid() == listOf("The Long Field", "Night Harbor", "Paper Comets", "Static Bloom") })
    sort.setSelection(2)
    assertTrue(TestEnv.waitFor { a.grid() == listOf("Night Harbor", "Paper Comets", "Static Bloom", "The Long Field") })
  }

  @Test fun queryWithoutLocalMatchShowsTmdbHitsThatOpenTmdbScreen() {
    val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
    a.query("street")
    // With no local match, the grid fills later with TMDB hits, here the one titled Harbor Street.
    assertTrue(TestEnv.waitFor { a.grid() == listOf("Harbor Street") })
    cards(a.findViewById(R.id.grid))[0].performClick()
    val intent = shadowOf(a).nextStartedActivity
    assertEquals(TmdbActivity::class.java.name, intent.component?.className)
    // The started intent is replayed into TmdbActivity, so its extras must carry the kind, title
    // and overview checked below.
    val tmdb = Robolectric.buildActivity(TmdbActivity::class.java, intent).setup().get()
    assertEquals("Series", tmdb.findViewById<TextView>(R.id.kind).text.toString())
    assertEquals("Harbor Street", tmdb.findViewById<TextView>(R.id.title).text.toString())
    assertEquals("A small-town series about the people who run the docks.", tmdb.findViewById<TextView>(R.id.overview).text.toString())
    tmdb.findViewById<android.view.View>(R.id.back).performClick()
    assertTrue(tmdb.isFinishing)
    // Without a title there is nothing to show.
    assertTrue(Robolectric.buildActivity(TmdbActivity::class.java).setup().get().isFinishing)
  }

  @Test fun failedLoadWithNothingSavedShowsWhy() {
    File(app.filesDir, "catalog.json").delete()
    // Points the stored apiBase at port 1 on the loopback address so the refresh fails, after the
    // saved catalog file was removed.
    app.getSharedPreferences("rivu-session", 0).edit().putString("apiBase", "http://127.0.0.1:1").commit()
    val error = Catalog.refresh(app).error!!
    val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
    // The empty text is read only after the refresh indicator stops.
    assertTrue(TestEnv.waitFor { !a.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing })
    assertEquals(error, a.findViewById<TextView>(R.id.empty).text.toString())
  }
}
