/*
 * Runs a shared-viewing room around a WebView. An injected sync script reports the current page
 * and player actions through a JavaScript bridge, and the activity relays them to the server API.
 * Once a room exists, either passed in the launching intent or created when the page reports a
 * video, the activity shows its code, members and chat, reads a server-sent event stream on a
 * background thread, and joins the call audio. Events from that thread are handed to the UI
 * thread, which pushes other members' playback into the page and follows the host's navigation.
 * The room JSON and page state are shared by UI listeners, coroutines and bridge callbacks.
 */
package com.zalmenex.party

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.zalmenex.party.databinding.ActivityPartyBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

class PartyActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPartyBinding
    /**
     * JSON of the current party, null until one is adopted. Its "code" gates chat, voice, video
     * and control, and its "watchUrl" decides which site may load; a room event updates that URL
     * in place.
     */
    private var room: JSONObject? = null
    /**
     * Background thread reading the event stream; each listen call interrupts and replaces it.
     */
    private var events: Thread? = null
    // The event stream's connection: an interrupt does not end a blocked read, so it is closed too.
    @Volatile private var stream: HttpURLConnection? = null
    private val chat = StringBuilder()
    /**
     * Set by the page's "page" bridge message on the bridge thread and read on the UI thread by
     * startParty.
     */
    private var pageHref = ""
    private var pageHasVideo = false
    /**
     * Blocks a second start while one is in flight; only a failure resets it, so after a room is
     * adopted further starts stop at the guard.
     */
    private var starting = false
    /**
     * Last URL this activity told the WebView to load, so a repeated room event with the same
     * watchUrl does not reload the page.
     */
    private var loadedUrl = ""
    /**
     * Last href sent as a watch URL update, so the same href is not sent twice.
     */
    private var patchedHref = ""
    /**
     * Non-null while the page's fullscreen view is shown in place of the WebView.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var voice: VoiceSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPartyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Edge-to-edge + keep the chat input visible above the keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 12dp in pixels, e.g. 36 px at density 3.
        val pad = (12 * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(binding.panel) { view, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // The larger inset wins because an open keyboard already covers the bar area; e.g. ime
            // 800, bars 48 at density 3 gives 836 px of padding.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, pad + maxOf(ime, bars))
            insets
        }
        // Show or hide the chat sheet.
        binding.chatToggle.setOnClickListener {
            val show = binding.chatSheet.visibility != View.VISIBLE
            binding.chatSheet.visibility = if (show) View.VISIBLE else View.GONE
            binding.chatToggle.isSelected = show
            if (show) binding.chatInput.requestFocus()
        }

        // With no session token the activity closes before any web setup; this return compiles
        // because finish returns Unit.
        val token = Session.token(this) ?: return finish()
        binding.web.settings.javaScriptEnabled = true
        binding.web.settings.domStorageEnabled = true
        binding.web.settings.mediaPlaybackRequiresUserGesture = false
        binding.web.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko)" +
                " Chrome/130.0.0.0 Mobile Safari/537.36"
        binding.web.settings.javaScriptCanOpenWindowsAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.web, true)
        // Exposed as window.RivuParty to every page in this WebView; shouldOverrideUrlLoading
        // limits which pages those are while in a room.
        binding.web.addJavascriptInterface(Bridge(), "RivuParty")
        // Grant protected media playback without a permission prompt; camera and microphone stay with the voice session.
        binding.web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only protected media survives the filter: a request for video capture plus
                // protected media grants protected media alone, while video capture alone is
                // denied.
                val allowed = request.resources
                    .filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                    .toTypedArray()
                if (allowed.isEmpty()) request.deny() else request.grant(allowed)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // One fullscreen view at a time; a second request is dismissed at once.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customCallback = callback
                binding.web.visibility = View.GONE
                // Index 0 puts the fullscreen view beneath the other children, and the panel is
                // raised so the controls stay on top.
                binding.root.addView(
                    view,
                    0,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
                binding.panel.bringToFront()
            }

            override fun onHideCustomView() {
                val view = customView ?: return
                binding.root.removeView(view)
                customView = null
                customCallback?.onCustomViewHidden()
                customCallback = null
                binding.web.visibility = View.VISIBLE
            }
        }
        binding.web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Re-injected after every finished page load, since script injected into the
                // previous page does not survive navigation.
                view.evaluateJavascript(assets.open("sync.js").bufferedReader().use { it.readText() }, null)
            }

            // In a room, only the room's site loads here; a link to another site opens in the
            // browser, so no other page can reach the bridge.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframes and same-site main-frame loads proceed; anything else goes to an
                // external app, and runCatching absorbs a failure to find one.
                if (!request.isForMainFrame || onRoomSite(request.url.toString())) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }
        }
        voice = VoiceSession(this) { message -> binding.notice.text = message }
        binding.voice.setOnClickListener {
            val code = room?.optString("code").orEmpty()
            if (code.isBlank()) {
                binding.notice.text = "Start Share Play first, then turn voice on."
                return@setOnClickListener
            }
            val session = voice ?: return@setOnClickListener
            // Stopping the session also clears the video button, since the camera runs inside the
            // same session.
            if (session.running()) {
                session.stop()
                binding.voice.isSelected = false
                binding.video.isSelected = false
            } else {
                session.start(code)
                binding.voice.isSelected = true
            }
        }
        binding.video.setOnClickListener {
            val code = room?.optString("code").orEmpty()
            if (code.isBlank()) {
                binding.notice.text = "Start Share Play first, then turn video on."
                return@setOnClickListener
            }
            val session = voice ?: return@setOnClickListener
            if (binding.video.isSelected) {
                session.hideCamera()
                binding.video.isSelected = false
            } else {
                // Turning the camera on marks voice on too, since the camera joins the call
                // session.
                session.camera(code)
                binding.video.isSelected = true
                binding.voice.isSelected = true
            }
        }
        binding.start.setOnClickListener { startParty(token) }
        binding.send.setOnClickListener { sendChat(token) }
        binding.leave.setOnClickListener { leave(token) }

        // A room from the intent is adopted now; otherwise the bridge starts one when the page
        // first reports a video.
        intent.getStringExtra(EXTRA_ROOM)?.let { adoptRoom(JSONObject(it), token) }
            ?: run {
                binding.codeLabel.text = "Sign in, then press play. The room code appears when the video starts."
            }
        val url = intent.getStringExtra(EXTRA_URL) ?: "https://m.youtube.com"
        binding.web.loadUrl(url)
        loadedUrl = url
    }

    override fun onDestroy() {
        // The interrupt ends the loop, and closing the connection unblocks a read the interrupt
        // cannot.
        events?.interrupt()
        closeStream()
        voice?.release()
        super.onDestroy()
    }

    private fun startParty(token: String) {
        val provider = intent.getStringExtra(EXTRA_PROVIDER)
        val attach = intent.getStringExtra(EXTRA_ATTACH).orEmpty()
        // Needs a provider, a page with a video and an href, and no start in flight. With a room
        // already adopted it goes ahead only with an attach code, and then, since room is set,
        // creates a new party. The notice appears only when there is no room.
        if (provider == null || !pageHasVideo || pageHref.isBlank() || (room != null && attach.isBlank()) || starting) {
            if (room == null) binding.notice.text = "Start the video on this page first."
            return
        }
        starting = true
        binding.notice.text = "Starting the room…"
        binding.start.isEnabled = false
        lifecycleScope.launch {
            try {
                // With an attach code and no room yet, start that lobby and join it; otherwise create a new party.
                val party = withContext(Dispatchers.IO) {
                    if (attach.isNotBlank() && room == null) {
                        Api.startLobby(Session.apiBase(this@PartyActivity), token, attach, provider, pageHref)
                        Api.joinParty(Session.apiBase(this@PartyActivity), token, attach)
                    } else {
                        Api.createParty(Session.apiBase(this@PartyActivity), token, provider, pageHref)
                    }
                }
                // Back on the main thread, since lifecycleScope runs on the main dispatcher.
                adoptRoom(party, token)
            } catch (error: Exception) {
                binding.notice.text = error.message
                binding.start.isEnabled = true
                starting = false
            }
        }
    }

    private fun adoptRoom(next: JSONObject, token: String) {
        // The room is set first so onRoomSite and the event handlers see its site before the
        // stream opens.
        room = next
        binding.codeLabel.text = "Room ${next.optString("code")}"
        binding.startSlot.visibility = View.GONE
        // Replace the start slot with the voice and video controls.
        binding.voiceSlot.visibility = View.VISIBLE
        binding.videoSlot.visibility = View.VISIBLE
        showMembers(next.optJSONArray("members"))
        // getString requires a "code"; a room without one throws here.
        listen(token, next.getString("code"))
        // Join the call audio automatically.
        voice?.start(next.getString("code"))
        binding.voice.isSelected = true
        lifecycleScope.launch {
            try {
                val history = withContext(Dispatchers.IO) {
                    Api.messages(Session.apiBase(this@PartyActivity), token, next.getString("code"))
                }
                // Missing history means an empty list; each message is appended in the order
                // returned.
                val messages = history.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until messages.length()) appendChat(messages.getJSONObject(i))
            } catch (error: Exception) {
                // Chat history failures are ignored.
            }
        }
        // If the sync script is not yet loaded, the rivuApply check makes this a no-op.
        next.optJSONObject("playback")?.let { applyPlayback(it) }
    }

    private fun listen(token: String, code: String) {
        // Only one stream at a time: the previous thread is interrupted and its connection closed
        // first.
        events?.interrupt()
        closeStream()
        val base = Session.apiBase(this)
        events = Thread {
            // Reconnect right away when the stream ends, and after a pause when it fails.
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // The connection is published to stream so closeStream can reach it from other
                    // threads.
                    Api.openEvents(base, token, code).also { stream = it }.inputStream.bufferedReader().use { reader ->
                        var eventName = "message"
                        val data = StringBuilder()
                        while (!Thread.currentThread().isInterrupted) {
                            val line = reader.readLine() ?: break
                            when {
                                // Server-sent event parsing: "event:" sets the name, "data:" lines
                                // are joined without separators, and a blank line dispatches. E.g.
                                // "event: chat", "data: {...}", "" calls onEvent("chat", "{...}"),
                                // then the name resets to "message".
                                line.startsWith("event:") -> eventName = line.substring(6).trim()
                                line.startsWith("data:") -> data.append(line.substring(5).trim())
                                line.isEmpty() && data.isNotEmpty() -> {
                                    val payload = data.toString()
                                    // Copies are taken because data is cleared and the name reset
                                    // before the UI runnable runs.
                                    val received = eventName
                                    runOnUiThread { onEvent(received, payload) }
                                    data.clear()
                                    eventName = "message"
                                }
                            }
                        }
                    }
                    // A stream that ends normally reconnects at once, skipping the pause below.
                    continue
                } catch (error: Exception) {
                    // reconnect below
                }
                // After a failure the thread waits two seconds; an interrupt before or during the
                // wait ends it.
                if (Thread.currentThread().isInterrupted) break
                try {
                    Thread.sleep(2000)
                } catch (error: InterruptedException) {
                    break
                }
            }
        }.apply { isDaemon = true; start() }
    }

    // Off the main thread: on some hosts disconnect waits for the blocked read.
    private fun closeStream() = stream?.let { Thread(it::disconnect).start() }

    private fun onEvent(type: String, data: String) {
        // A members event carries a JSON array; the other events carry an object.
        val payload = runCatching { JSONObject(data) }.getOrNull() ?: if (type == "members") JSONObject() else return
        when (type) {
            "members" -> showMembers(runCatching { JSONArray(data) }.getOrNull())
            "chat" -> appendChat(payload)
            "playback" -> if (payload.optString("updatedByUserId") != Session.userId(this)) applyPlayback(payload)
            // Follow the host when they move to another video: load the new watchUrl here.
            // A move to another site is not followed.
            "room" -> {
                val watchUrl = payload.optString("watchUrl")
                val host = payload.optString("hostUserId")
                val onSite = onRoomSite(watchUrl)
                // The stored watchUrl only changes within the room's site, so onRoomSite keeps the
                // same site.
                if (watchUrl.isNotBlank() && onSite) room?.put("watchUrl", watchUrl)
                // Only a guest follows: the host has already navigated, and the URL must be
                // http(s) and differ from the one last loaded.
                if (onSite && host.isNotEmpty() && host != Session.userId(this) && watchUrl.startsWith("http") && watchUrl != loadedUrl) {
                    loadedUrl = watchUrl
                    binding.web.loadUrl(watchUrl)
                }
            }
            // Call signalling, passed on to the voice session.
            "voice" -> voice?.signal(data)
        }
    }

    /** True outside a room, or when [url] is on the room's site (m.youtube.com and www.youtube.com are one site). */
    private fun onRoomSite(url: String): Boolean {
        val watch = room?.optString("watchUrl").orEmpty()
        // A blank watchUrl allows any site; otherwise hosts are compared by their last two labels.
        return watch.isBlank() || site(url) == site(watch)
    }

    /**
     * Keeps the last two host labels, e.g. "a.b.example.org" gives "example.org"; a URL with no
     * host gives "".
     */
    private fun site(url: String) = Uri.parse(url).host.orEmpty().split('.').takeLast(2).joinToString(".")

    private fun applyPlayback(state: JSONObject) {
        // Base64 keeps quotes and backslashes in the JSON from breaking the JavaScript string
        // literal; atob decodes it in the page.
        val encoded = Base64.encodeToString(state.toString().toByteArray(), Base64.NO_WRAP)
        binding.web.evaluateJavascript(
            "window.rivuApply && window.rivuApply(JSON.parse(atob('$encoded')))",
            null,
        )
    }

    private fun showMembers(array: JSONArray?) {
        if (array == null) return
        // A member without displayName appears as an empty name.
        val names = (0 until array.length()).map { array.getJSONObject(it).optString("displayName") }
        binding.members.text = names.joinToString(" · ")
    }

    private fun appendChat(message: JSONObject) {
        chat.append(message.optString("displayName")).append(": ").append(message.optString("body")).append('\n')
        // The whole log is re-rendered each time; trim drops the trailing newline.
        binding.chatLog.text = chat.toString().trim()
    }

    private fun sendChat(token: String) {
        val body = binding.chatInput.text.toString().trim()
        val code = room?.optString("code").orEmpty()
        // The input is cleared before sending; a failed send shows the error without restoring the
        // text.
        if (body.isEmpty() || code.isEmpty()) return
        binding.chatInput.setText("")
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Api.sendChat(Session.apiBase(this@PartyActivity), token, code, body) }
            } catch (error: Exception) {
                binding.notice.text = error.message
            }
        }
    }

    private fun leave(token: String) {
        val code = room?.optString("code").orEmpty()
        // The leave request runs in the background with its result ignored, and the activity
        // finishes without waiting for it.
        events?.interrupt()
        if (code.isNotEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                runCatching { Api.leaveParty(Session.apiBase(this@PartyActivity), token, code) }
            }
        }
        finish()
    }

    private fun maybeUpdateUrl(token: String, href: String) {
        val party = room ?: return
        // Only the host reports navigation, and not for an href already sent or already the room's
        // watchUrl.
        if (party.optString("hostUserId") != Session.userId(this) || href == patchedHref || href == party.optString("watchUrl")) return
        // Recorded before the request, so a failed update is not retried for the same href.
        patchedHref = href
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Api.updateWatchUrl(Session.apiBase(this@PartyActivity), token, party.getString("code"), href) }
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so UI work is posted with runOnUiThread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun post(raw: String) {
            val message = runCatching { JSONObject(raw) }.getOrNull() ?: return
            val token = Session.token(this@PartyActivity) ?: return
            when (message.optString("type")) {
                "page" -> {
                    pageHref = message.optString("href")
                    pageHasVideo = message.optBoolean("hasVideo")
                    runOnUiThread {
                        // The first page with a video starts a party while there is no room; later
                        // pages may update the watch URL.
                        if (room == null && pageHasVideo) startParty(token) else maybeUpdateUrl(token, pageHref)
                    }
                }
                "control" -> {
                    val code = room?.optString("code").orEmpty()
                    if (code.isEmpty()) return
                    val action = message.optString("action")
                    // optDouble gives NaN when the position is missing.
                    val time = message.optDouble("positionSeconds")
                    lifecycleScope.launch(Dispatchers.IO) {
                        runCatching { Api.control(Session.apiBase(this@PartyActivity), token, code, action, time) }
                    }
                }
                "notice" -> runOnUiThread { binding.notice.text = message.optString("text") }
            }
        }
    }

    /**
     * Intent extra keys read in onCreate and startParty.
     */
    companion object {
        const val EXTRA_ROOM = "room"
        const val EXTRA_URL = "url"
        const val EXTRA_PROVIDER = "provider"
        const val EXTRA_ATTACH = "attach"
    }
}
