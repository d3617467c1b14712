/*
 * Shows the shared tab: a two-column grid of streaming sites, a room-code join field, lobby
 * creation, and the open rooms with join, delete, accept and decline rows. Most network calls go
 * through act, which shows a status line, runs the work on IO and, on success, calls load to fetch
 * and re-render the room list. The lobby field ties the create button to the site grid: a created
 * lobby code rides along as EXTRA_ATTACH on the next site tap and is then cleared. With no stored
 * token the activity hands off to LoginActivity before building any views.
 */
package com.zalmenex.party

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.zalmenex.party.databinding.ActivityHomeBinding
import com.zalmenex.party.databinding.ItemFriendBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry pairs a provider key with a display name, icon and login page; render also uses the
 * key to name rooms that have no title.
 */
private val SITES: List<WatchSite> = listOf(
    WatchSite("netflix", "Netflix", R.drawable.ic_provider_netflix, "https://www.netflix.com/login"),
    WatchSite(
        "youtube",
        "YouTube",
        R.drawable.ic_provider_youtube,
        "https://accounts.google.com/ServiceLogin?service=youtube&passive=true&continue=https://www.youtube.com"
    ),
    WatchSite("disneyplus", "Disney+", R.drawable.ic_provider_disneyplus, "https://www.disneyplus.com/login"),
    WatchSite("max", "Max", R.drawable.ic_provider_max, "https://play.max.com/login"),
    WatchSite("hulu", "Hulu", R.drawable.ic_provider_hulu, "https://auth.hulu.com/web/login"),
    WatchSite(
        "prime",
        "Prime Video",
        R.drawable.ic_provider_prime,
        "https://www.primevideo.com/auth-redirect/"
    ),
    WatchSite("appletv", "Apple TV", R.drawable.ic_provider_appletv, "https://tv.apple.com/login"),
    WatchSite("dstv", "DStv", R.drawable.ic_provider_dstv, "https://www.dstv.com/en-za/mydstv")
)

/**
 * The Shared tab: the streaming sites, joining a room by its code, a lobby to start on a site, and
 * the open rooms with the host's controls.
 */
class HomeActivity : AppCompatActivity() {
    // Left uninitialized when onCreate redirects to login, which is why onStart checks
    // isInitialized.
    private lateinit var binding: ActivityHomeBinding
    // The lobby made here; the next site tap hands it to PartyActivity to start.
    private var lobby = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return skips inflating the binding, so nothing after this point in the
        // lifecycle may assume binding exists.
        if (Session.token(this) == null) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        // A library room joined here may start a download.
        Downloads.attach(this)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Chrome.bind(this, Chrome.SHARED)
        // Falls back to "there" when Session has no display name.
        binding.greeting.text = "Hi, ${Session.displayName(this) ?: "there"}"
        binding.sites.layoutManager = GridLayoutManager(this, 2)
        binding.sites.adapter = SiteAdapter(SITES) { site ->
            // Only the next tap after creating a lobby starts it.
            val attach = lobby
            lobby = ""
            // With no pending lobby the intent carries only the provider and its login URL.
            startActivity(
                Intent(this, PartyActivity::class.java)
                    .putExtra(PartyActivity.EXTRA_PROVIDER, site.provider)
                    .putExtra(PartyActivity.EXTRA_URL, site.loginUrl)
                    .apply { if (attach.isNotBlank()) putExtra(PartyActivity.EXTRA_ATTACH, attach) },
            )
        }
        binding.join.setOnClickListener {
            val code = binding.roomCode.text.toString().trim()
            // The code is trimmed first; a blank code shows a hint and makes no request.
            if (code.isEmpty()) binding.status.text = "Enter a room code first." else join(code)
        }
        binding.createRoom.setOnClickListener {
            act("Creating a lobby…") {
                // act runs this block on IO, so lobby is assigned there and the status text must
                // switch to Main before it touches the view.
                val room = Api.createLobby(api(), token(), getString(R.string.shared_play))
                lobby = room.getString("code")
                withContext(Dispatchers.Main) { binding.status.text = "Lobby $lobby is ready. Pick a site to start it." }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Skips loading when onCreate redirected to login and never built the views.
        if (::binding.isInitialized) load()
    }

    private fun api() = Session.apiBase(this)
    private fun token() = Session.token(this) ?: ""

    // Joins on IO, then enters on Main because enter changes views and starts activities; act
    // reloads the rooms afterwards.
    private fun join(code: String) = act("Joining…") {
        val room = Api.joinParty(api(), token(), code)
        withContext(Dispatchers.Main) { enter(code, room) }
    }

    /** A library room plays through LibraryShare; any other opens PartyActivity in the room. */
    private fun enter(code: String, room: JSONObject) {
        // Pending is checked first, so a pending library room only shows the waiting message and
        // is not offered yet.
        when {
            room.optString("status") == "pending" -> binding.status.text = "Asked to join $code. Waiting for the host to let you in."
            room.optString("sourceType") == "library" -> LibraryShare.offer(this, room)
            else -> startActivity(
                Intent(this, PartyActivity::class.java)
                    // A lobby not started yet has no page; PartyActivity follows the host when it starts.
                    .apply { room.optString("watchUrl").takeIf { it.isNotBlank() }?.let { putExtra(PartyActivity.EXTRA_URL, it) } }
                    .putExtra(PartyActivity.EXTRA_ROOM, room.toString()),
            )
        }
    }

    // Called from onStart and after every successful act, so the room list reflects the latest
    // change; a failure leaves the old rows and shows the error.
    private fun load() {
        lifecycleScope.launch {
            try { render(withContext(Dispatchers.IO) { Api.openRooms(api(), token()) }) }
            catch (error: Exception) { binding.status.text = error.message }
        }
    }

    private fun render(data: JSONObject) {
        // Rows are rebuilt from scratch each time, so removed rooms and handled requests
        // disappear.
        binding.rooms.removeAllViews()
        val rooms = data.optJSONArray("rooms") ?: JSONArray()
        binding.roomsEmpty.visibility = if (rooms.length() == 0) View.VISIBLE else View.GONE
        val me = Session.userId(this)
        for (i in 0 until rooms.length()) {
            val room = rooms.getJSONObject(i)
            val code = room.getString("code")
            val host = room.optString("hostUserId") == me
            // Title falls back from titleName to the site name for the provider key, then the raw
            // key, then "Room CODE"; an unknown key "abc" shows "abc", a blank key shows "Room
            // CODE".
            val title = room.optString("titleName").ifBlank {
                room.optString("provider").let { key -> SITES.firstOrNull { it.provider == key }?.name ?: key }
            }.ifBlank { "Room $code" }
            // Counts the members array, or 0 when the room has none.
            val watching = room.optJSONArray("members")?.length() ?: 0
            // Only the host gets a Delete button; for others the secondary label is null, which
            // hides it.
            addRow(title, "Room $code · $watching watching", host, "Join",
                if (host) "Delete" else null, { join(code) },
                { act("Deleted room $code") { Api.deleteRoom(api(), token(), code) } })
            // Only the host sees who waits to get in.
            val requests = if (host) room.optJSONArray("requests") ?: JSONArray() else JSONArray()
            // Each request row keeps its own userId and room code, so Accept or Decline answers
            // exactly that request and then reloads.
            for (r in 0 until requests.length()) {
                val request = requests.getJSONObject(r)
                val userId = request.getString("userId")
                // Request rows pass mine = false, so their dot is always the muted color.
                addRow(request.optString("displayName"), "Wants to join room $code", false, "Accept", "Decline",
                    { act("Accepted") { Api.decideJoin(api(), token(), code, userId, "accept") } },
                    { act("Declined") { Api.decideJoin(api(), token(), code, userId, "decline") } })
            }
        }
    }

    private fun addRow(title: String, subtitle: String, mine: Boolean, primary: String, secondary: String?,
                       onPrimary: () -> Unit, onSecondary: () -> Unit) {
        // Inflated with attach = true into binding.rooms, so rows appear in the order added: each
        // room followed by its requests.
        val row = ItemFriendBinding.inflate(layoutInflater, binding.rooms, true)
        row.title.text = title
        row.subtitle.text = subtitle
        // Mutate so the tint does not leak into other rows sharing the drawable.
        val dot = row.dot.background?.mutate()
        row.dot.background = dot
        if (dot is GradientDrawable) dot.setColor(getColor(if (mine) R.color.brand else R.color.muted))
        row.primary.text = primary
        row.primary.setOnClickListener { onPrimary() }
        row.secondary.visibility = if (secondary == null) View.GONE else View.VISIBLE
        row.secondary.text = secondary
        row.secondary.setOnClickListener { onSecondary() }
    }

    /** Runs work on IO with a progress message, then reloads the rooms; a failure shows its message. */
    private fun act(message: String, work: suspend () -> Unit) {
        binding.status.text = message
        lifecycleScope.launch {
            // load runs only when the work succeeds; an exception skips the reload and shows its
            // message.
            try { withContext(Dispatchers.IO) { work() }; load() }
            catch (error: Exception) { binding.status.text = error.message }
        }
    }
}
