/*
 * Checks the access prompt that the library screen raises before showing the catalog, against a
 * stub that refuses every check and code. Dialogs are found as ShadowDialog's latest dialog and
 * read by walking the dialog's view tree for its text views and its single edit field. One test
 * submits a code and expects a fresh prompt with the refusal message while the library stays
 * closed. The other unlocks the device first and expects the library with no prompt.
 */
package com.zalmenex.party

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog

/** The closed-beta gate in front of the launcher; the stub refuses every check and code. */
@RunWith(RobolectricTestRunner::class)
class GateTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() = TestEnv.point(app)

  private fun prompt() = ShadowDialog.getLatestDialog() as AlertDialog?
  private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
  private fun texts(d: AlertDialog) = views(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

  @Test fun refusedCodeBringsThePromptBackAndKeepsTheLibraryClosed() {
    val a = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
    assertTrue(TestEnv.waitFor { prompt()?.isShowing == true })
    val first = prompt()!!
    assertTrue("Enter your access code" in texts(first))
    views(first.window!!.decorView).filterIsInstance<EditText>().single().setText("RIVU-1234-5678")
    first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Requires a different dialog instance, so the refusal must raise a new prompt rather than
    // leave the first one up.
    assertTrue(TestEnv.waitFor { prompt() !== first && prompt()?.isShowing == true })
    assertFalse(first.isShowing)
    // No latestList view means the library layout was never shown.
    assertNull(a.findViewById<View>(R.id.latestList))
    assertFalse(BetaAccess.cached(app))
    val again = texts(prompt()!!)
    assertTrue(again.toString(), "That access code is not valid, or it was already used." in again)
  }

  @Test fun deviceUnlockedBeforeOpensTheLibraryWhileTheServerRefuses() {
    TestEnv.unlock(app)
    val a = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
    assertTrue(TestEnv.waitFor { a.findViewById<View>(R.id.latestList) != null })
    assertNull(ShadowDialog.getLatestDialog())
    // An unlock saved on the device keeps the cached flag true even though the server refuses the
    // check.
    assertEquals(true, BetaAccess.cached(app))
  }
}
