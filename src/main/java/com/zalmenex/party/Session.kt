package com.zalmenex.party

import android.content.Context

/**
 * The signed-in account and the app server's address, kept in the "rivu-session" preferences.
 */
object Session {
  private const val PREFS = "rivu-session"
  private const val DEFAULT_API = "http://localhost:8080"

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** The saved API address, or the default when none (or a blank one) is saved. */
  fun apiBase(context: Context): String =
    prefs(context).getString("apiBase", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_API

  /** Null when signed out. */
  fun token(context: Context): String? = prefs(context).getString("token", null)

  fun userId(context: Context): String? = prefs(context).getString("userId", null)

  fun displayName(context: Context): String? = prefs(context).getString("displayName", null)

  fun saveLogin(context: Context, api: String, token: String, userId: String, displayName: String) {
    prefs(context).edit()
      .putString("apiBase", api)
      .putString("token", token)
      .putString("userId", userId)
      .putString("displayName", displayName)
      .apply()
  }

  /** Signs out: drops the token and the user, but keeps the API address for the next sign-in. */
  fun clear(context: Context) {
    prefs(context).edit().remove("token").remove("userId").remove("displayName").apply()
  }
}
