/*
 * Exercises the video player on copies of a 30-second sample file, moving playback forward by
 * advancing the main looper clock in small steps. download places the file under movies/<id>/ and
 * records a finished job; play builds a PlayerActivity and keeps its controller in open so that
 * close or tearDown pauses, stops and destroys it. Dialog helpers read the latest AlertDialog's
 * list by label. Tests cover resume and restart, local and online subtitles, subtitle time
 * shifting, the continue rail, and Share Play chat and sync with a second user over HTTP.
 */
package com.zalmenex.party

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The player on a real downloaded video (stubs/data/sample.mp4, 30 s) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Controllers of players still open; close removes an entry so tearDown does not destroy the
   * same activity twice.
   */
  private val open = mutableListOf<ActivityController<PlayerActivity>>()

  @Before fun setUp() { TestEnv.point(app); TestEnv.unlock(app) }
  /**
   * runCatching lets teardown go on to the remaining players when one fails to shut down.
   */
  @After fun tearDown() = open.forEach { runCatching { it.pause().stop().destroy() } }

  /** Puts the sample video in movies/<id>/ and a finished job into the download store. */
  private fun download(id: String, title: String, hash: String = "ab".repeat(20)): File {
    // Spaces in the title become dots, e.g. "Night Harbor" gives
    // movies/night-harbor/Night.Harbor.mp4; the parent folders are created first.
    val video = File(app.filesDir, "movies/$id/${title.replace(' ', '.')}.mp4").apply { parentFile!!.mkdirs() }
    // Overwrite is on, so copying over an existing file does not throw.
    File("stubs/data/sample.mp4").copyTo(video, true)
    // Downloads is attached to the app before the finished job is put into its store.
    Downloads.attach(app)
    Downloads.put(DownloadJob(id, title, hash, "720p", "done", 1.0))
    return video
  }

  private fun play(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { open += it }.get()
  private fun play(video: File, id: String, title: String, hash: String = "") = play(Intent(app, PlayerActivity::class.java)
    .putExtra("path", video.absolutePath).putExtra("title", title).putExtra("movie", id).putExtra("hash", hash))
  /**
   * Shutting the activity down is the point where a test then reads the saved history.
   */
  private fun close(player: PlayerActivity) = open.first { it.get() === player }.also { open -= it }.pause().stop().destroy()

  private fun PlayerActivity.exo() = findViewById<PlayerView>(R.id.player).player!!
  private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
  /**
   * True while a text track is selected in the player's current tracks.
   */
  private fun PlayerActivity.textOn() = exo().currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT)

  /** Runs the clock (and so playback) in 50 ms steps until [done] or [ms] of play time pass. */
  private fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
    // ms / 50 steps, e.g. 12_000 gives 240 steps of 50 ms; the 2 ms real sleep gives threads
    // outside the looper time to run between steps.
    repeat((ms / 50).toInt()) {
      if (done()) return true
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(2)
    }
    // One last check after the final step, so a condition met on it still counts.
    return done()
  }
  private fun PlayerActivity.ready() = assertTrue(run(10_000) { exo().playbackState == Player.STATE_READY })

  private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
  /**
   * An empty list when the dialog has no list view or adapter.
   */
  private fun items(d: AlertDialog = dialog()) = d.listView?.adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }.orEmpty()
  /** Waits for a dialog listing [label] and taps it. */
  private fun pick(label: String) {
    assertTrue(label, TestEnv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && label in items() })
    // Clicks the item at the label's position, which also updates the list's checked position.
    dialog().listView.performItemClick(null, items().indexOf(label), 0)
  }
  private fun PlayerActivity.subtitleMenu(): AlertDialog {
    findViewById<android.view.View>(R.id.subtitles).performClick()
    return dialog()
  }

  @Test fun recordsHistoryResumesAndStartsOverWhenFinished() {
    val video = download("night-harbor", "Night Harbor")
    val first = play(video, "night-harbor", "Night Harbor")
    first.ready()
    run(12_000)
    close(first)
    val saved = PlayHistory.recent(app).single()
    assertEquals("night-harbor" to "Night Harbor", saved.id to saved.title)
    // About 12 s of play was run, so the saved position is expected near 12_000 with some slack
    // either way.
    assertTrue("${saved.positionMs}", saved.positionMs in 11_000..13_500)
    assertEquals(30_000L, saved.durationMs)

    val again = play(video, "night-harbor", "Night Harbor")
    // The resume notice shows minutes:seconds of the saved position, 0:11 to 0:13 given the range
    // above.
    assertTrue(again.text(R.id.error), again.text(R.id.error).matches(Regex("Resuming at 0:1[123]")))
    again.ready()
    assertTrue(again.exo().currentPosition >= 11_000)
    // From about 11 s in, the 30 s file ends well within 25 s of play; finishing stores position
    // 0.
    assertTrue(run(25_000) { again.exo().playbackState == Player.STATE_ENDED })
    close(again)
    assertEquals(0L, PlayHistory.recent(app).single().positionMs)

    val fresh = play(video, "night-harbor", "Night Harbor")
    fresh.ready()
    // With position 0 saved, the next open starts at the beginning with no resume notice.
    assertFalse(fresh.text(R.id.error).startsWith("Resuming"))
    assertTrue(fresh.exo().currentPosition < 1_000)
  }

  @Test fun subtitleMenuListsTheFileBesideTheVideoAndTurnsItOnAndOff() {
    val video = download("night-harbor", "Night Harbor")
    // A subtitle is found by sharing the video's base name, followed by a language code, in the
    // same folder.
    File("stubs/data/sample.en.srt").copyTo(File(video.parentFile, "Night.Harbor.en.srt"))
    val player = play(video, "night-harbor", "Night Harbor")
    player.ready()
    assertEquals(listOf("Off", "English"), items(player.subtitleMenu()))
    // Off, at position 0, is checked until a track is chosen.
    assertEquals(0, dialog().listView.checkedItemPosition)
    pick("English")
    assertTrue(run(2_000) { player.textOn() })
    assertEquals(1, player.subtitleMenu().listView.checkedItemPosition)
    pick("Off")
    assertEquals(0, player.subtitleMenu().listView.checkedItemPosition)
    assertTrue(run(2_000) { !player.textOn() })
    // A video right in movies/ takes only the files beside it, not another title's.
    File(video.parentFile, "Night.Harbor.es.srt").writeText(File("stubs/data/sample-online.es.srt").readText())
    val loose = File("stubs/data/sample.mp4").copyTo(File(app.filesDir, "movies/Loose.mp4"))
    File("stubs/data/sample.en.srt").copyTo(File(loose.parentFile, "Loose.en.srt"))
    val other = play(loose, "loose", "Loose")
    other.ready()
    assertEquals(listOf("Off", "English"), items(other.subtitleMenu()))
  }

  @Test fun onlineSearchDownloadsTheHitAndTurnsItOn() {
    val video = download("night-harbor", "Night Harbor")
    val player = play(video, "night-harbor", "Night Harbor")
    player.ready()
    // The neutral button opens the online search.
    player.subtitleMenu().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
    pick("Search online")
    pick("Spanish (online)")
    assertTrue(TestEnv.waitFor { player.text(R.id.error) == "Spanish subtitles on" })
    // The fetched subtitle is saved beside the video with a language suffix, so later menus list
    // it as a local file.
    val saved = File(video.parentFile, "Night.Harbor.es.srt")
    assertEquals(File("stubs/data/sample-online.es.srt").readText(), saved.readText())
    assertTrue(run(3_000) { player.textOn() })
    val menu = player.subtitleMenu()
    assertEquals(listOf("Off", "Spanish"), items(menu))
    assertEquals(1, menu.listView.checkedItemPosition)
  }

  @Test fun onlineSearchWithoutHitsSaysSo() {
    // The stub returns no online hits for this title.
    val video = download("long-field", "The Long Field")
    val player = play(video, "long-field", "The Long Field")
    player.subtitleMenu().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
    pick("Search online")
    assertTrue(TestEnv.waitFor { player.text(R.id.error) == "No subtitles were found online." })
  }

  /**
   * Shifting moves every cue time and clamps at zero: the sample's 00:00:01,000 cue becomes 01,500
   * after +500, returns after -500, and after -1500 its start clamps to 0 while its 04,000 end
   * becomes 02,500. WebVTT uses mm:ss.mmm; ASS uses h:mm:ss.cc, so 0.20 minus 0.50 clamps to 0.00
   * and 2.00 becomes 1.50.
   */
  @Test fun shiftMovesEveryTimeAndStopsAtZero() {
    val dir = File(app.filesDir, "subs").apply { mkdirs() }
    val srt = File("stubs/data/sample.en.srt").copyTo(File(dir, "a.en.srt"))
    SubtitleSearch.shift(srt, 500)
    assertTrue(srt.readText().contains("00:00:01,500 --> 00:00:04,500"))
    assertTrue(srt.readText().contains("00:00:24,500 --> 00:00:28,500"))
    SubtitleSearch.shift(srt, -500)
    assertEquals(File("stubs/data/sample.en.srt").readText(), srt.readText())
    SubtitleSearch.shift(srt, -1_500)
    assertTrue(srt.readText().contains("00:00:00,000 --> 00:00:02,500"))
    val vtt = File(dir, "a.vtt").apply { writeText("WEBVTT\n\n00:01.000 --> 00:02.000\nHi\n") }
    SubtitleSearch.shift(vtt, -500)
    assertEquals("WEBVTT\n\n00:00.500 --> 00:01.500\nHi\n", vtt.readText())
    val ass = File(dir, "a.ass").apply { writeText("Dialogue: 0,0:00:00.20,0:00:02.00,Default,,0,0,0,,Hi\n") }
    SubtitleSearch.shift(ass, -500)
    assertEquals("Dialogue: 0,0:00:00.00,0:00:01.50,Default,,0,0,0,,Hi\n", ass.readText())
  }

  @Test fun continueRailShowsAPartlyWatchedDownloadAndResumesIt() {
    val video = download("night-harbor", "Night Harbor")
    // The paper-comets job stays recorded but its file is deleted, so only night-harbor qualifies
    // for the rail.
    download("paper-comets", "Paper Comets").delete()
    PlayHistory.record(app, "paper-comets", "Paper Comets", 12_000, 30_000)
    PlayHistory.record(app, "night-harbor", "Night Harbor", 12_000, 30_000)
    val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
    val rail = library.findViewById<RecyclerView>(R.id.continueList)
    assertTrue(TestEnv.waitFor { rail.adapter?.itemCount == 1 })
    val card = cards(rail).single()
    assertEquals("Night Harbor", card.findViewById<TextView>(R.id.title).text.toString())
    // 12 s of 30 leaves 18 s, shown as "1 min left".
    assertEquals("1 min left", card.findViewById<TextView>(R.id.meta).text.toString())
    card.performClick()
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(video.absolutePath, intent.getStringExtra(PlayerActivity.EXTRA_PATH))
    // The captured intent is opened as is, so the resume comes from history through the rail's
    // extras.
    assertEquals("Resuming at 0:12", play(intent).text(R.id.error))
  }

  @Test fun sharePlayInvitesAFriendAndChatGoesBothWays() {
    TestEnv.signIn(app, "alice")
    // Microphone permission is granted before the player opens.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val base = TestEnv.server.base
    val bob = TestEnv.server.tokenFor("bob")
    // The player gets the 40-character hash from the download record, tying the room to this file.
    val player = play(download("night-harbor", "Night Harbor"), "night-harbor", "Night Harbor", "ab".repeat(20))
    player.findViewById<android.view.View>(R.id.share).performClick()
    pick("Bob")
    assertTrue(TestEnv.waitFor { player.text(R.id.error).startsWith("Asked Bob to Share Play.") })
    val invite = Api.friends(base, bob).getJSONArray("invites").getJSONObject(0)
    assertEquals("Alice", invite.getJSONObject("from").getString("displayName"))
    val code = invite.getString("roomCode")
    val room = Api.openRooms(base, bob).getJSONArray("rooms").getJSONObject(0)
    // The room Bob sees carries the invite's code, a library source and the title.
    assertEquals(listOf(code, "library", "Night Harbor"), listOf("code", "sourceType", "titleName").map(room::getString))
    Api.acceptPlayInvite(base, bob, invite.getString("id"))
    // Bob accepts and joins over HTTP, so he counts as a room member for chat and playback reads.
    Api.joinParty(base, bob, code)

    player.findViewById<EditText>(R.id.chatInput).setText("Hi Bob")
    player.findViewById<android.view.View>(R.id.chatSend).performClick()
    assertTrue(TestEnv.waitFor { "Alice: Hi Bob" in player.text(R.id.chatLog) })
    assertEquals("Hi Bob", Api.messages(base, bob, code).getJSONArray("messages").getJSONObject(0).getString("body"))
    Api.sendChat(base, bob, code, "Hi Alice")
    assertTrue(TestEnv.waitFor { player.text(R.id.chatLog).endsWith("Bob: Hi Alice") })

    // A seek makes the player buffer a moment; that is no pause, so the room keeps playing.
    fun playback() = Api.openRooms(base, bob).getJSONArray("rooms").getJSONObject(0).getJSONObject("playback")
    player.ready()
    assertTrue(TestEnv.waitFor { playback().getBoolean("playing") })
    // Jumping to 20 s while the room already plays; the checks below confirm the server still
    // reports playing.
    player.exo().seekTo(20_000)
    // The main looper stands still, so the player is not ready again before the room is read.
    Thread.sleep(1_000)
    val state = playback()
    assertTrue(state.getDouble("positionSeconds") >= 20)
    assertTrue(state.getBoolean("playing"))
  }
}
