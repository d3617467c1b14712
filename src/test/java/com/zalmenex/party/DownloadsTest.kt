/*
 * Runs downloads end to end. Clicks on the title and downloads screens send service intents, and
 * runServices feeds them to DownloadService as Android would. The tests then poll
 * Downloads.snapshot and the screens for the result. Every click that sends an intent must be
 * followed by runServices, or the service never sees it.
 */
package com.zalmenex.party

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() {
    TestEnv.point(app)
    TestEnv.unlock(app)
    Catalog.refresh(app)
  }

  /** Runs each service intent the app sent, as Android would; returns the last service. */
  private fun runServices(): DownloadService? {
    var last: DownloadService? = null
    // Runs pending main-thread work first, so services started from it are queued before the loop
    // reads them.
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return last
      // Each intent gets a fresh service instance, created and given startCommand. The loop ends
      // when the queue is empty, returning null if no intent was waiting.
      last = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
    }
  }

  /**
   * Null when Downloads has no job for the id.
   */
  private fun status(id: String) = Downloads.snapshot()[id]?.status

  private fun titlePage(id: String) = Robolectric.buildActivity(
    TitleActivity::class.java, Intent(app, TitleActivity::class.java).putExtra(TitleActivity.EXTRA_ID, id),
  ).setup().get()

  /** A control of the first row on the downloads screen (bound through its adapter). */
  private fun row(screen: DownloadsActivity, id: Int): TextView = cards(screen.findViewById<RecyclerView>(R.id.list)).first().findViewById(id)

  @Test fun titlePageDownloadFinishesAndOffersPlay() {
    val page = titlePage("night-harbor")
    assertEquals("Download 1080p", page.findViewById<TextView>(R.id.download).text)
    page.findViewById<View>(R.id.download).performClick()
    val service = runServices()!!
    // The foreground notification is read straight after the start, while progress is still 0%.
    assertEquals("Downloading Night Harbor · 0%", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    assertTrue(TestEnv.waitFor(30) { status("night-harbor") == "done" })
    val job = Downloads.snapshot().getValue("night-harbor")
    assertEquals(listOf("1080p", 1.0), listOf(job.quality, job.progress))
    val file = LibraryFiles.video(app, "night-harbor")!!
    // The exact byte length checks that the whole file was written under movies/night-harbor/.
    assertTrue(file.path.contains("movies/night-harbor/") && file.length() == 128225L)
    assertEquals(View.VISIBLE, page.findViewById<View>(R.id.play).visibility)
    assertEquals("Ready to play", page.findViewById<TextView>(R.id.status).text)
    // Once done, the service has left the foreground.
    assertTrue(shadowOf(service).isForegroundStopped)
  }

  @Test fun downloadsScreenPausesResumesAndDeletes() {
    val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
    assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)
    val movie = Catalog.load(app).first { it.id == "paper-comets" }
    DownloadService.start(app, movie, movie.copies.first())
    runServices()
    // Paused at once, well before the engine has the torrent and a peer.
    assertEquals("Pause", row(screen, R.id.toggle).text)
    // Each toggle click sends a service intent, which runServices delivers before the status is
    // checked.
    row(screen, R.id.toggle).performClick()
    runServices()
    assertEquals("paused", status("paper-comets"))
    assertEquals("Resume", row(screen, R.id.toggle).text)
    row(screen, R.id.toggle).performClick()
    runServices()
    assertTrue(TestEnv.waitFor(30) { status("paper-comets") == "done" })
    assertEquals("Completed", row(screen, R.id.status).text)
    assertNotNull(LibraryFiles.video(app, "paper-comets"))
    row(screen, R.id.delete).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Deletion is not immediate, so the job's removal and the file's absence are polled together.
    runServices()
    assertTrue(TestEnv.waitFor { Downloads.snapshot().isEmpty() && LibraryFiles.video(app, "paper-comets") == null })
    assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)
  }

  @Test fun missingTorrentFailsWithMessageAndRetryRestarts() {
    titlePage("static-bloom").findViewById<View>(R.id.download).performClick()
    runServices()
    assertTrue(TestEnv.waitFor { status("static-bloom") == "failed" })
    val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
    // The 404 from fetching the torrent reaches the row as its status text.
    assertEquals("Couldn't fetch the torrent (404)", row(screen, R.id.status).text)
    val seen = mutableListOf<String?>()
    // Records the static-bloom status on every update from here on, or null if the job is gone.
    Downloads.listen { seen += it["static-bloom"]?.status }
    assertEquals("Retry", row(screen, R.id.toggle).text)
    row(screen, R.id.toggle).performClick()
    runServices()
    assertTrue(TestEnv.waitFor { seen.size >= 3 })
    // Retry must pass through downloading and end failed again, with no other update in between.
    assertEquals(listOf("failed", "downloading", "failed"), seen)
    assertEquals("Retry", row(screen, R.id.toggle).text)
  }
}
