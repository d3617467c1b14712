/*
 * Drives the friends screen against the stub server with alice signed in, while a second user acts
 * through direct Api calls. The first test reads the list as one "title subtitle" string per row
 * and, after each tap, polls until the whole list equals an exact sequence, so both row order and
 * content are checked. The second test resets the Presence loop flag by reflection and opens the
 * profile screen so heartbeats run. It then checks that each new play invite raises one
 * notification, keyed by the invite id's hash code.
 */
package com.zalmenex.party

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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

/** Friends screen and presence; seed: alice and bob are friends, carol asked alice. Bob acts over HTTP. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Getters, so each read asks TestEnv.server again instead of keeping a value from when the test
   * class was built.
   */
  private val base get() = TestEnv.server.base
  private val alice get() = TestEnv.server.userId("alice")

  /**
   * Runs before each test: points the app at the stub server, unlocks it and signs alice in, so
   * every screen opens already signed in.
   */
  @Before fun setUp() { TestEnv.point(app); TestEnv.unlock(app); TestEnv.signIn(app, "alice") }

  @Test fun requestAcceptRemoveCancelAndDeclineReloadTheList() {
    // Bob's invite uses an empty room code and is sent before the screen opens, so the first load
    // already lists it above the seeded rows.
    Api.requestPlay(base, TestEnv.server.tokenFor("bob"), alice, "")
    val a = Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
    val rows = a.findViewById<ViewGroup>(R.id.rows)
    fun row(i: Int) = rows.getChildAt(i)
    // One string per row, title and subtitle joined by a space, e.g. "Bob @bob · Signed in".
    fun lines() = (0 until rows.childCount).map { "${row(it).findViewById<TextView>(R.id.title).text} ${row(it).findViewById<TextView>(R.id.subtitle).text}" }
    // Polls until the list equals want in order; if it times out, the failure message is the list
    // as last read.
    fun until(vararg want: String) = assertTrue(lines().toString(), TestEnv.waitFor { lines() == want.toList() })
    // Taps button in the first row whose line contains text, so text must be distinctive enough to
    // pick the intended row.
    fun tap(text: String, button: Int) = row(lines().indexOfFirst { text in it }).findViewById<View>(button).performClick()
    fun add(name: String) { a.findViewById<EditText>(R.id.username).setText(name); a.findViewById<View>(R.id.add).performClick() }

    until("Bob Wants to Share Play", "Carol @carol · friend request", "Bob @bob · Signed in")
    tap("Share Play", R.id.secondary) // decline the invite
    until("Carol @carol · friend request", "Bob @bob · Signed in")
    // Accepting carol's request turns her row into a friend row reading Offline, listed after Bob.
    tap("friend request", R.id.primary)
    until("Bob @bob · Signed in", "Carol @carol · Offline")
    tap("@bob", R.id.secondary) // remove
    until("Carol @carol · Offline")
    add("zed")
    // An unknown name adds no row and only sets the status text.
    assertTrue(TestEnv.waitFor { a.findViewById<TextView>(R.id.status).text.toString() == "No user named 'zed'." })
    add("bob")
    // A pending outgoing request shows the bare name as title and "Request sent" as subtitle.
    until("Carol @carol · Offline", "Bob Request sent")
    tap("Request sent", R.id.secondary) // cancel
    until("Carol @carol · Offline")
  }

  @Test fun heartbeatShowsOnlineAndEachInviteNotifiesOnce() {
    // Presence's loop flag outlives the previous test's dropped looper tasks: start afresh.
    Presence::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(Presence, false)
    val bob = TestEnv.server.tokenFor("bob")
    Robolectric.buildActivity(ProfileActivity::class.java).setup()
    assertTrue(TestEnv.waitFor {
      // Bob's first friend is alice in the seed; her online flag turns true once the heartbeat
      // started by the profile screen reaches the server.
      Api.friends(base, bob).getJSONArray("friends").getJSONObject(0).getJSONObject("user").getBoolean("online")
    })
    val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
    fun inviteAndTick(): String {
      val id = Api.requestPlay(base, bob, alice, "").getString("id")
      // Advancing the main looper by 20 s lets the presence loop run its timed work, which picks
      // up the new invite.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
      // The notification id is the invite id's hashCode, so each invite can be looked up on its
      // own.
      assertTrue(TestEnv.waitFor { shown.getNotification(id.hashCode()) != null })
      return id
    }
    inviteAndTick()
    assertEquals(1, shown.size())
    // Clearing all notifications makes the next size() count only what the second tick raises.
    app.getSystemService(NotificationManager::class.java).cancelAll()
    inviteAndTick()
    // Only the new invite: the first one, still pending, is not raised again.
    assertEquals(1, shown.size())
  }
}
