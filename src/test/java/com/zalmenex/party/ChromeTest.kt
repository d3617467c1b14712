/*
 * Checks the shared top and bottom bars on real screens, and the profile screen signed out and
 * signed in. Each tab tap is judged by the activity its click starts, read from Robolectric's
 * shadow. The Shared tab's target depends on whether a session exists.
 */
package com.zalmenex.party

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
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
import org.robolectric.Shadows.shadowOf

/** The top and bottom bars (Chrome.bind) and the profile screen. */
@RunWith(RobolectricTestRunner::class)
class ChromeTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() { TestEnv.point(app); TestEnv.unlock(app) }

  private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type).setup().get()
  private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

  /** Clicks [id] and names the screen it started (null when none). */
  private fun Activity.tap(id: Int): String? {
    findViewById<View>(id).performClick()
    // nextStartedActivity takes the intent off the queue, so each tap sees only what its own click
    // started.
    return shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')
  }

  @Test fun tabsOpenTheirScreensAndTintTheCurrentOne() {
    val a = open(DownloadsActivity::class.java)
    val bars = listOf(R.id.navBrowseIcon to R.id.navBrowseLabel, R.id.navHomeIcon to R.id.navHomeLabel,
      R.id.navSharedIcon to R.id.navSharedLabel, R.id.navDownloadsIcon to R.id.navDownloadsLabel)
    // Only index 3, the Downloads tab of the open screen, is tinted brand; the other icons and
    // labels are muted.
    bars.forEachIndexed { i, (icon, label) ->
      val colour = app.getColor(if (i == 3) R.color.brand else R.color.muted)
      assertEquals(colour, ImageViewCompat.getImageTintList(a.findViewById(icon))!!.defaultColor)
      assertEquals(colour, a.findViewById<TextView>(label).currentTextColor)
    }
    assertEquals("BrowseActivity", a.tap(R.id.navBrowse))
    assertEquals("LibraryActivity", a.tap(R.id.navHome))
    // Tapping the current tab starts no screen.
    assertNull(a.tap(R.id.navDownloads))
    assertEquals("LoginActivity", a.tap(R.id.navShared))
    assertEquals("ProfileActivity", a.tap(R.id.profile))
    // After sign-in, the same Shared tab opens HomeActivity instead of LoginActivity.
    TestEnv.signIn(app, "alice")
    assertEquals("HomeActivity", a.tap(R.id.navShared))
    // From another screen, the Downloads tab does start DownloadsActivity.
    assertEquals("DownloadsActivity", open(ProfileActivity::class.java).tap(R.id.navDownloads))
  }

  @Test fun profileSignedOutOffersSignIn() {
    val p = open(ProfileActivity::class.java)
    assertEquals("Not signed in", p.text(R.id.name))
    assertEquals("Sign in", p.text(R.id.shared))
    // Friends and sign-out are disabled while signed out.
    assertFalse(p.findViewById<View>(R.id.friends).isEnabled)
    assertFalse(p.findViewById<View>(R.id.signOut).isEnabled)
    assertEquals("LoginActivity", p.tap(R.id.shared))
  }

  @Test fun profileShowsTheNameAndSignsOutToTheLibrary() {
    TestEnv.signIn(app, "alice")
    val p = open(ProfileActivity::class.java)
    assertEquals("Alice", p.text(R.id.name))
    assertEquals("FriendsActivity", p.tap(R.id.friends))
    // Sign-out clears the token, sends the user to the library and finishes the profile screen.
    assertEquals("LibraryActivity", p.tap(R.id.signOut))
    assertNull(Session.token(app))
    assertTrue(p.isFinishing)
  }
}
