package com.zalmenex.party

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() { TestEnv.point(app); TestEnv.unlock(app) }

  @Test fun probe() {
    val video = File(app.filesDir, "movies/night-harbor/Night.Harbor.mp4").apply { parentFile!!.mkdirs() }
    File("stubs/data/sample.mp4").copyTo(video, true)
    val c = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)
      .putExtra("path", video.absolutePath).putExtra("title", "Night Harbor").putExtra("movie", "night-harbor")).setup()
    val exo = c.get().findViewById<PlayerView>(R.id.player).player!!
    val end = System.currentTimeMillis() + 10_000
    while (exo.playbackState != Player.STATE_READY && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
    }
    println("PROBE state=${exo.playbackState} dur=${exo.duration} err=${c.get().findViewById<TextView>(R.id.error).text} tracks=${exo.currentTracks.groups.map { it.type.toString() + ":" + it.isSupported }}")
    repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(2) }
    println("PROBE pos=${exo.currentPosition} state=${exo.playbackState} playing=${exo.isPlaying}")
    c.pause().stop().destroy()
    println("PROBE hist=${PlayHistory.recent(app)}")
  }
}
