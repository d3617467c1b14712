/*
 * Shows the signed-in user's friends screen. It fetches one JSON snapshot from the server and
 * rebuilds a list of rows for play invites, incoming requests, friends and outgoing requests, each
 * row with up to two buttons. The add-friend field and every row button send their request through
 * act, which shows a status message, runs the call on the IO dispatcher and then reloads the list
 * silently. A self-reposting runnable repeats that silent reload every 10 seconds between onStart
 * and onStop.
 */
package com.zalmenex.party

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalmenex.party.databinding.ActivityFriendsBinding
import com.zalmenex.party.databinding.ItemFriendBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FriendsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFriendsBinding
    // Reloads the list silently every 10 seconds while the activity is started.
    private val refresh = object : Runnable {
        // The runnable posts itself again after each run, so the loop keeps going until onStop
        // removes it. Because load is asynchronous, the rows update some time after the repost.
        override fun run() { load(true); binding.root.postDelayed(this, 10_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stored token the screen opens login and finishes before binding is assigned.
        // Calling finish() inside onCreate sends the activity straight to onDestroy, so onStart
        // never touches the uninitialized binding.
        if (Session.token(this) == null) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        binding = ActivityFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Chrome.bind(this, Chrome.SHARED)
        binding.add.setOnClickListener {
            val username = binding.username.text.toString().trim()
            // A blank or whitespace-only username sends nothing.
            if (username.isEmpty()) return@setOnClickListener
            act("Sending request…") { Api.requestFriend(api(), token(), username) }
        }
    }
    override fun onStart() {
        super.onStart()
        load(false)
        // The first load clears the status, and the timer fires 10 seconds after start, so the
        // list loads on start and then every 10 seconds.
        binding.root.postDelayed(refresh, 10_000)
    }
    /**
     * Removing the callback stops the reload loop while the screen is not visible; otherwise the
     * runnable would keep reposting itself.
     */
    override fun onStop() { binding.root.removeCallbacks(refresh); super.onStop() }

    private fun api() = Session.apiBase(this)
    private fun token() = Session.token(this) ?: ""

    /**
     * A silent load keeps the current status, so the message act sets survives the reload it
     * triggers.
     */
    private fun load(silent: Boolean) {
        if (!silent) binding.status.text = ""
        lifecycleScope.launch {
            // The request runs on IO, and render then runs on the lifecycle scope's main thread.
            // Any failure, including malformed JSON, shows the exception message instead.
            try { render(withContext(Dispatchers.IO) { Api.friends(api(), token()) }) }
            catch (error: Exception) { binding.status.text = error.message }
        }
    }

    private fun render(data: JSONObject) {
        // Each load rebuilds every row in the order invites, incoming, friends, outgoing. A
        // missing array skips its section.
        binding.rows.removeAllViews()
        val invites = data.optJSONArray("invites")
        val incoming = data.optJSONArray("incoming")
        val friends = data.optJSONArray("friends")
        val outgoing = data.optJSONArray("outgoing")

        if (invites != null) for (i in 0 until invites.length()) {
            val invite = invites.getJSONObject(i)
            val incomingInvite = invite.optBoolean("incoming")
            val from = invite.getJSONObject("from")
            val to = invite.getJSONObject("to")
            val status = invite.optString("status")
            val room = invite.optString("roomCode")
            // Shows the other person: the sender for an incoming invite, the recipient for one the
            // user sent.
            val other = if (incomingInvite) from.optString("displayName") else to.optString("displayName")
            // Accepted takes precedence over a room code; for example, status "pending" with
            // roomCode "ABC" gives "Share Play · room ABC".
            val subtitle = when {
                status == "accepted" -> "Accepted Share Play"
                room.isNotBlank() -> "Share Play · room $room"
                else -> "Wants to Share Play"
            }
            // Accept appears only on pending invites the user received. Decline appears on any
            // pending invite, and other statuses get no buttons.
            addRow(
                other, subtitle, false,
                if (incomingInvite && status == "pending") "Accept" else null,
                if (status == "pending") "Decline" else null,
                { act("Joining…") {
                    val result = Api.acceptPlayInvite(api(), token(), invite.getString("id"))
                    val code = result.optString("roomCode")
                    // If accepting returns no room code, the only effect is the reload that act
                    // performs afterwards.
                    if (code.isNotBlank()) {
                        val room = Api.joinParty(api(), token(), code)
                        // act runs this work on IO, so it switches to Main before starting
                        // activities.
                        withContext(Dispatchers.Main) {
                            // Library rooms go to LibraryShare; any other room opens PartyActivity
                            // with its watch URL and the full room JSON as a string.
                            if (room.optString("sourceType") == "library") {
                                LibraryShare.offer(this@FriendsActivity, room)
                            } else {
                                startActivity(Intent(this@FriendsActivity, PartyActivity::class.java)
                                    .putExtra(PartyActivity.EXTRA_URL, room.optString("watchUrl"))
                                    .putExtra(PartyActivity.EXTRA_ROOM, room.toString()))
                            }
                        }
                    }
                } }, { act("Declined") { Api.declinePlayInvite(api(), token(), invite.getString("id")) } }
            )
        }

        if (incoming != null) for (i in 0 until incoming.length()) {
            val item = incoming.getJSONObject(i)
            val person = item.getJSONObject("user")
            val name = person.optString("displayName")
            addRow(name, "@${person.optString("username")} · friend request", person.optBoolean("online"),
                "Accept", "Decline",
                { act("Accepted") { Api.acceptFriend(api(), token(), item.getString("id")) } },
                { act("Declined") { Api.removeFriend(api(), token(), item.getString("id")) } })
        }

        if (friends != null) for (i in 0 until friends.length()) {
            val item = friends.getJSONObject(i)
            val person = item.getJSONObject("user")
            val online = person.optBoolean("online")
            val signedIn = person.optBoolean("loggedIn")
            val name = person.optString("displayName")
            // Online beats signed in: online false with loggedIn true gives "@name · Signed in".
            val subtitle = "@${person.optString("username")} · ${if (online) "Online" else if (signedIn) "Signed in" else "Offline"}"
            // Share Play shows only for online friends. The room code is read when the button is
            // clicked and may be empty.
            addRow(name, subtitle, online, if (online) "Share Play" else null, "Remove",
                { val code = binding.roomCode.text.toString().trim(); act("Request sent") { Api.requestPlay(api(), token(), person.getString("id"), code) } },
                { act("Removed") { Api.removeFriend(api(), token(), item.getString("friendshipId")) } })
        }

        if (outgoing != null) for (i in 0 until outgoing.length()) {
            val item = outgoing.getJSONObject(i)
            val person = item.getJSONObject("user")
            val name = person.optString("displayName")
            // The primary label is null, so that button is hidden and its empty handler cannot
            // run.
            addRow(name, "Request sent", false, null, "Cancel", {}, { act("Cancelled") { Api.removeFriend(api(), token(), item.getString("id")) } })
        }
    }

    private fun addRow(title: String, subtitle: String, online: Boolean, primary: String?, secondary: String?,
                       onPrimary: suspend () -> Any?, onSecondary: suspend () -> Any?) {
        // Inflating with attachToParent set adds the row at once, so rows appear in call order.
        val row = ItemFriendBinding.inflate(layoutInflater, binding.rows, true)
        row.title.text = title
        row.subtitle.text = subtitle
        // Mutate so the tint does not leak into other rows sharing the drawable.
        val dot = row.dot.background.mutate()
        row.dot.background = dot
        // Only a GradientDrawable background is recolored; any other type keeps its own color.
        if (dot is GradientDrawable) dot.setColor(
            getColor(if (online) R.color.brand else R.color.muted))
        row.primary.visibility = if (primary == null) View.GONE else View.VISIBLE
        row.primary.text = primary
        row.primary.setOnClickListener { lifecycleScope.launch { onPrimary() } }
        row.secondary.visibility = if (secondary == null) View.GONE else View.VISIBLE
        row.secondary.text = secondary
        row.secondary.setOnClickListener { lifecycleScope.launch { onSecondary() } }
    }

    /**
     * On success the message stays through the silent reload. On failure the exception message
     * replaces it and no reload runs.
     */
    private fun act(message: String, work: suspend () -> Any?) {
        binding.status.text = message
        lifecycleScope.launch {
            try { withContext(Dispatchers.IO) { work() }; load(true) }
            catch (error: Exception) { binding.status.text = error.message }
        }
    }
}
