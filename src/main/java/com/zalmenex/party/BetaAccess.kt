package com.zalmenex.party

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.UUID

/**
 * Closed-beta gate: each device is unlocked with a one-time access code.
 */
object BetaAccess {
  private const val PREFS = "rivu-beta"
  private const val DEVICE = "deviceId"
  private const val OK = "ok"

  fun deviceId(context: Context): String {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A stored id is reused so the device keeps one identity across launches. A blank stored value
    // counts as absent.
    sp.getString(DEVICE, null)?.takeIf { it.isNotBlank() }?.let { return it }
    val android = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // If ANDROID_ID is blank, a random UUID is used instead. Because it is saved below, it is
    // generated only once.
    val id = "android-" + (android.ifBlank { UUID.randomUUID().toString() })
    sp.edit().putString(DEVICE, id).apply()
    return id
  }

  fun cached(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(OK, false)

  fun remember(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(OK, true).apply()
  }

  /** Returns true when this device is unlocked. Falls back to the cached result if the check fails. */
  fun check(context: Context): Boolean {
    val id = deviceId(context)
    // Only a call that returns without throwing unlocks, and the response body is ignored. Any
    // exception, including a non-2xx refusal, returns the cached flag, so a device unlocked before
    // stays unlocked offline.
    return try {
      Api.checkBeta(Session.apiBase(context), id)
      remember(context)
      true
    } catch (_: Exception) {
      cached(context)
    }
  }

  fun activate(context: Context, code: String, platform: String) {
    // The unlock is remembered only after activation returns without throwing.
    Api.activateBeta(Session.apiBase(context), code, deviceId(context), platform, Build.MODEL)
    remember(context)
  }

  /** Runs [then] on the UI thread when unlocked, otherwise prompts for the one-time code. */
  fun require(activity: Activity, platform: String, then: () -> Unit) {
    // check makes a blocking network call, so it runs on a worker thread. UI work is posted back.
    Thread {
      if (check(activity)) {
        activity.runOnUiThread { then() }
      } else {
        activity.runOnUiThread { prompt(activity, platform, then) }
      }
    }.start()
  }

  private fun prompt(activity: Activity, platform: String, then: () -> Unit, message: String? = null) {
    val input = EditText(activity).apply {
      hint = "RIVU-XXXX-XXXX"
      setSingleLine()
    }
    val note = TextView(activity).apply {
      text = message ?: "This unlocks this device only. Code only works once."
      setPadding(0, 18, 0, 0)
    }
    val container = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(40, 12, 40, 0)
      addView(input)
      addView(note)
    }
    // Not cancelable, so the only way past the dialog is a code that activates.
    AlertDialog.Builder(activity)
      .setTitle("Enter your access code")
      .setView(container)
      .setCancelable(false)
      .setPositiveButton("Unlock") { _, _ ->
        Thread {
          try {
            activate(activity, input.text.toString(), platform)
            activity.runOnUiThread { then() }
          } catch (e: Exception) {
            activity.runOnUiThread {
              // The positive button has already dismissed this dialog, so a failed code opens a
              // fresh prompt, with the reason in its note, to keep the gate in place.
              prompt(activity, platform, then, e.message ?: "That code did not work.")
            }
          }
        }.start()
      }
      .show()
  }
}
