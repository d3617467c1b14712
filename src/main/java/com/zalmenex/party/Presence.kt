/*
 * Runs a polling loop on the main looper every 20 seconds while a session token exists. Each tick
 * pings presence and checks the friends endpoint on a background thread. New incoming pending
 * invites become notifications that open FriendsActivity. Their ids are kept in shared preferences
 * so each invite is notified once. The started flag keeps a second loop from starting, and it is
 * cleared when the token disappears so a later start can begin again.
 */
package com.zalmenex.party

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import kotlin.concurrent.thread

import org.json.JSONObject

/** Keeps the signed-in account's presence fresh and surfaces friend invites as notifications. */
object Presence {
    private val main = Handler(Looper.getMainLooper())
    private var started = false

    /**
     * Does nothing while a loop is already scheduled.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        // The application context is held so the loop does not keep the caller alive.
        val app = context.applicationContext
        main.post(object : Runnable {
            override fun run() {
                val token = Session.token(app)
                // With no token the loop ends without rescheduling.
                if (token == null) {
                    started = false
                    return
                }
                val base = Session.apiBase(app)
                thread {
                    // Each call is wrapped on its own, so a failed presence ping does not skip the
                    // invite check.
                    runCatching { Api.presence(base, token) }
                    runCatching { notifyInvites(app, base, token) }
                }
                // Reschedules without waiting for the background work, so ticks can overlap on
                // slow networks.
                main.postDelayed(this, 20_000)
            }
        })
    }

    private fun notifyInvites(context: Context, base: String, token: String) {
        val invites = Api.friends(base, token).optJSONArray("invites") ?: return
        val prefs = context.getSharedPreferences("rivu-party", Context.MODE_PRIVATE)
        // The set from getStringSet must not be modified, so it is copied before adding ids.
        val seen = prefs.getStringSet("seenInvites", emptySet())?.toMutableSet() ?: mutableSetOf()
        var changed = false
        for (i in 0 until invites.length()) {
            val invite = invites.optJSONObject(i) ?: continue
            if (!invite.optBoolean("incoming") || invite.optString("status") != "pending") continue
            val id = invite.optString("id")
            // add returns false for an id already recorded, so repeats across ticks or within one
            // response are skipped.
            if (id.isBlank() || !seen.add(id)) continue
            changed = true
            val from = invite.optJSONObject("from") ?: JSONObject()
            val name = from.optString("displayName").ifBlank { "A friend" }
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel("rivu-share", "Share Play", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val open = Intent(context, FriendsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context,
                id.hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, "rivu-share")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Share Play")
                .setContentText("$name invited you. Download the title first if you don't have it.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            manager.notify(id.hashCode(), notification)
        }
        // Writes back only when a new id was added.
        if (changed) prefs.edit().putStringSet("seenInvites", seen).apply()
    }
}
