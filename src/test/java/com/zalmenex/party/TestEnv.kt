package com.zalmenex.party

import android.content.Context
import android.os.Looper
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Points the app at the stub servers through its own settings, as a run would. */
object TestEnv {
  /** One stub server for the whole run; each test resets its state. */
  val server: StubServer by lazy { StubServer.start() }

  /** Gives the device its id, saves the stub's address as the API address (LoginActivity's setting) and SubtitleSearch's. */
  fun point(context: Context) {
    server.reset()
    // A device has an ANDROID_ID (BetaAccess keys the gate by it); Robolectric's is null.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    context.getSharedPreferences("rivu-session", Context.MODE_PRIVATE).edit().putString("apiBase", server.base).commit()
    SubtitleSearch.service = server.base + "/subtitles"
  }

  /** A device unlocked before: BetaAccess's own cached flag. */
  fun unlock(context: Context) {
    context.getSharedPreferences("rivu-beta", Context.MODE_PRIVATE).edit().putBoolean("ok", true).commit()
  }

  fun signIn(context: Context, username: String = "alice") {
    val login = Api.login(server.base, username, "$username-pass")
    val user = login.getJSONObject("user")
    Session.saveLogin(context, server.base, login.getString("token"), user.getString("id"), user.getString("displayName"))
  }

  /** Runs the main looper until [done] holds or [seconds] pass (background threads post to it). */
  fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return true
      Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
  }
}
