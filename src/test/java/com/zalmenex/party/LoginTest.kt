/*
 * Covers the login screen against the stub server: a refused password, empty fields and a
 * successful sign-in. Every test goes through signIn, which points the session at the server
 * before the screen opens so the address field is prefilled, then fills both fields and taps the
 * button. Results are read from the status text, the started activity or the values saved in
 * Session.
 */
package com.zalmenex.party

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
  private val app = RuntimeEnvironment.getApplication()

  /** Opens the login screen (its address field prefilled from the session) and taps Sign in. */
  private fun signIn(user: String, pass: String): LoginActivity {
    TestEnv.point(app)
    val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    a.findViewById<EditText>(R.id.username).setText(user)
    a.findViewById<EditText>(R.id.password).setText(pass)
    a.findViewById<View>(R.id.signIn).performClick()
    return a
  }

  private fun LoginActivity.status() = findViewById<TextView>(R.id.status).text.toString()

  @Test fun wrongPasswordShowsServerMessage() {
    val a = signIn("alice", "wrong")
    // Waits until the status leaves the in-progress text, then compares the final message.
    assertTrue(TestEnv.waitFor { a.status() != "Signing in…" })
    assertEquals("Wrong username or password.", a.status())
    // The button is enabled again after a refusal, so the user can retry.
    assertTrue(a.findViewById<View>(R.id.signIn).isEnabled)
    assertNull(Session.token(app))
  }

  @Test fun emptyFieldsShowPrompt() {
    // No wait here: the empty password is rejected before any request is sent.
    assertEquals("Enter the API address, username, and password.", signIn("alice", "").status())
  }

  @Test fun rightPasswordOpensHomeAndSavesSession() {
    val a = signIn("alice", "alice-pass")
    assertTrue(TestEnv.waitFor { a.isFinishing })
    // The next started activity is the home screen, taken from the shadow's queue of started
    // intents.
    assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    assertNotNull(Session.token(app))
    assertEquals("Alice", Session.displayName(app))
    assertEquals(TestEnv.server.userId("alice"), Session.userId(app))
    assertEquals(TestEnv.server.base, Session.apiBase(app))
  }
}
