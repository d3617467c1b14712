/*
 * Starts the app's launcher activity under Robolectric against the stub servers and records what
 * it first shows. start points the app at the servers through TestEnv.point and builds whichever
 * activity the manifest names as launcher. It then runs the main looper until a dialog is showing
 * or a view with id hero exists, and idles three seconds more. Last, it prints the visible texts
 * and writes a PNG of the screen in front, which texts finds by walking the view tree.
 */
package com.zalmenex.party

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The program's start here (README): the stub servers on 127.0.0.1, their address saved as the
 * app's API address, then the manifest's launcher under Robolectric. Prints what the screen shows
 * and leaves target/start.png. Not a test: run it with `-Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @Test fun start() {
    val app = RuntimeEnvironment.getApplication()
    TestEnv.point(app)
    println("Stub servers on ${TestEnv.server.base}")
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
    // The result is ignored, so after 20 seconds without a dialog or hero the run goes on and
    // captures whatever is there.
    TestEnv.waitFor(20) { ShadowDialog.getLatestDialog()?.isShowing == true || activity.findViewById<View>(R.id.hero) != null }
    // The condition never holds, so this only runs the main looper for the full three seconds.
    TestEnv.waitFor(3) { false }
    // A dialog that is showing is drawn in place of the activity.
    val screen = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
    println("Screen of ${activity.javaClass.simpleName}:")
    // The dialog's texts follow the activity's only when the dialog is the screen, so nothing is
    // listed twice.
    texts(activity.window.decorView).plus(if (screen != activity.window.decorView) texts(screen) else emptyList()).forEach { println("  $it") }
    // A view never laid out has size 0, and createBitmap throws for a width or height of 0.
    val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    // The relative path resolves against the working directory, and the target folder must already
    // exist or the stream cannot open.
    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: target/start.png")
  }

  private fun texts(view: View): List<String> = when {
    // A hidden or gone view drops its whole subtree.
    view.visibility != View.VISIBLE -> emptyList()
    // Blank text falls back to the hint in brackets. Empty text with hint "Email" gives "[Email]",
    // and blank text with no hint gives nothing.
    view is TextView -> listOfNotNull((view.text?.toString() ?: "").ifBlank { view.hint?.let { "[$it]" } }?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
