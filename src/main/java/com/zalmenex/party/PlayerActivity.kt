/*
 * Plays a video file from local storage in ExoPlayer, adds subtitle files found near it, and saves
 * a resume position in the play history while the activity is started. A room code can come from
 * the intent or from inviting a friend; startSync then joins that room. Local play, pause and seek
 * go out through sendControl. A background thread reads a server-sent event stream and hands
 * playback, voice and chat events to the main thread. The followRemote and suppressUntil fields
 * are shared by both directions, so a remote change applied by applyPlayback is not sent back.
 * Subtitle changes rebuild the media item through reloadWithSubtitle, and onTracksChanged selects
 * the new track once it appears.
 */
package com.zalmenex.party

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.common.io.ByteStreams
import com.zalmenex.party.databinding.ActivityPlayerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import kotlin.math.abs

/**
 * Expects EXTRA_PATH to name an existing file. Without one, only the error line and the chrome are
 * shown and no player is built, though room, chat and voice still work.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * One selectable subtitle track: a label made unique by textTracks, the group and index a
     * TrackSelectionOverride needs, and whether the player has it selected right now.
     */
    private data class TextTrack(
        val label: String,
        val group: Tracks.Group,
        val index: Int,
        val selected: Boolean
    )
    companion object {
        /**
         * Intent extra keys. A non-blank EXTRA_ROOM joins that room as follower, EXTRA_HASH shows
         * the share button and is needed to create a room, and EXTRA_MOVIE keys both the play
         * history and the online subtitle search.
         */
        const val EXTRA_PATH = "path"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MOVIE = "movie"
        const val EXTRA_ROOM = "room"
        const val EXTRA_QUALITY = "quality"
        const val EXTRA_HASH = "hash"
        /**
         * Menu item ids used by showOrientationMenu; the chosen id is stored in orientation, and
         * only ORIENTATION_AUTO leaves the rotate icon untinted.
         */
        private const val ORIENTATION_LANDSCAPE = 1
        private const val ORIENTATION_PORTRAIT = 2
        private const val ORIENTATION_AUTO = 3
        /**
         * Extensions, compared in lowercase, that subtitleFiles collects; subtitleMime treats
         * anything other than vtt, ssa and ass as SubRip.
         */
        private val SUBTITLE_EXT = setOf("srt", "vtt", "ass", "ssa")
        /**
         * Two-letter and three-letter codes both map to a display name. subtitleLanguage only
         * accepts file-name parts that are keys here, while languageName returns an unknown code
         * unchanged, so a track tagged "sv" is shown as "sv".
         */
        private val LANGUAGES = mapOf(
            "en" to "English", "eng" to "English", "es" to "Spanish", "spa" to "Spanish",
            "fr" to "French", "fre" to "French", "fra" to "French", "pt" to "Portuguese",
            "por" to "Portuguese", "de" to "German", "ger" to "German", "deu" to "German",
            "it" to "Italian", "ita" to "Italian", "zh" to "Chinese", "chi" to "Chinese",
            "zho" to "Chinese", "ja" to "Japanese", "jpn" to "Japanese", "ko" to "Korean",
            "kor" to "Korean", "ar" to "Arabic", "ara" to "Arabic", "hi" to "Hindi",
            "hin" to "Hindi", "ru" to "Russian", "rus" to "Russian", "nl" to "Dutch",
            "dut" to "Dutch", "nld" to "Dutch", "af" to "Afrikaans", "afr" to "Afrikaans",
            "zu" to "Zulu", "zul" to "Zulu", "xh" to "Xhosa", "xho" to "Xhosa"
        )
    }

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Null until onCreate finds the file, and null again after onDestroy; every method that drives
     * playback returns early while it is null.
     */
    private var player: ExoPlayer? = null
    /**
     * Last choice from the orientation menu; it only drives the rotate icon tint, while
     * requestedOrientation holds the actual request.
     */
    private var orientation = ORIENTATION_AUTO
    /**
     * While true, the shield covers the screen, back only reveals the unlock button, the chrome
     * ignores controller visibility, and picture-in-picture is not entered.
     */
    private var locked = false
    /**
     * Set by startSync; while it is null, sendControl, sendChat and the voice and video buttons do
     * nothing.
     */
    private var roomCode: String? = null
    /**
     * True for a follower from joining until applyPlayback applies the first remote state. While
     * it is true, local play, pause and seek are not sent, so the follower's own start-up cannot
     * overwrite the room's state.
     */
    private var followRemote = false
    /**
     * Wall-clock time in ms before which local player changes count as echoes of a remote update
     * and are not sent. startSync sets it 1500 ms ahead for followers, and applyPlayback sets it
     * 900 ms ahead.
     */
    private var suppressUntil = 0L
    /**
     * At most one reader is kept: each startSync interrupts the previous one before starting a new
     * one, and onDestroy interrupts the last.
     */
    private var events: Thread? = null
    /**
     * This is the event stream's connection. An interrupt does not end a blocked read, so the
     * connection is closed too.
     */
    @Volatile private var stream: HttpURLConnection? = null
    /**
     * Every chat line received so far, joined with newlines; each appendChat shows the whole
     * buffer again.
     */
    private val chat = StringBuilder()
    /**
     * Main-thread handler for every delayed UI job, so onDestroy can drop all of them with one
     * removeCallbacksAndMessages(null).
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * showUnlock schedules this 1800 ms out, and setLocked cancels it in both directions.
     */
    private val hideUnlock = Runnable { if (::binding.isInitialized) binding.unlock.isVisible = false }
    /**
     * Absolute path of a subtitle file to select after a track change. It is cleared only when
     * selectSubtitleFile finds a matching track, so it survives track updates that arrive before
     * the reloaded subtitle exists.
     */
    private var pendingSubtitle: String? = null
    /**
     * Resume point read from the play history at start, 0 when there is none; it is set even when
     * joining a room, where no seek is made.
     */
    private var resumeAt = 0L
    /**
     * Set once onCreate has issued its resume seek and play. Before that, and when no file was
     * found, persistPosition writes nothing and onStart starts no save tick.
     */
    private var resumeApplied = false
    /**
     * Reposts itself every 5000 ms, so any code that posts it again must remove the pending copy
     * first, or two save loops would run.
     */
    private val saveTick = object : Runnable {
        override fun run() { persistPosition(); ui.postDelayed(this, 5000) }
    }
    /**
     * Registered when the activity is constructed, as the Activity Result API requires
     * registration before the activity starts; a cancelled pick delivers null and is ignored.
     */
    private val pickSubtitle =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let(::importSubtitle)
        }

    /**
     * Created in onCreate before any room can start; onDestroy checks isInitialized because the
     * activity may be destroyed before onCreate reaches that line.
     */
    private lateinit var voice: VoiceSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        applyInsets()
        binding.back.setOnClickListener { finish() }
        binding.rotate.setOnClickListener { showOrientationMenu() }
        binding.lock.setOnClickListener { setLocked(true) }
        binding.unlock.setOnClickListener { setLocked(false) }
        binding.lockShield.setOnClickListener { showUnlock() }
        binding.subtitles.setOnClickListener { showSubtitles() }
        // The button appears only when the intent carries a hash, which inviteFriend needs to
        // create the room.
        binding.share.isVisible = !intent.getStringExtra(EXTRA_HASH).isNullOrBlank()
        binding.share.setOnClickListener { shareDownload() }
        // Errors reported by the voice session are written to the shared error line.
        voice = VoiceSession(this) { binding.error.text = it }
        // Ignored until a room exists. Turning voice off also resets the video label, because the
        // video handler reads its own button text to decide whether the camera is on.
        binding.voice.setOnClickListener {
            val code = roomCode ?: return@setOnClickListener
            if (voice.running()) {
                voice.stop()
                binding.voice.text = "Voice"
                binding.video.text = "Video"
            } else { voice.start(code); binding.voice.text = "Voice on" }
        }
        // Opening the sheet without a room replaces the log with a hint; the buffered chat is
        // shown again on the next appendChat.
        binding.chatToggle.setOnClickListener {
            val open = !binding.chatSheet.isVisible
            binding.chatSheet.isVisible = open
            binding.chatToggle.isSelected = open
            if (open && roomCode == null) {
                binding.chatLog.text = "Start Share Play first, then messages show up here."
            }
        }
        binding.chatSend.setOnClickListener { sendChat() }
        // The button text is the only record of the camera state here: "Video on" means the next
        // tap hides the camera, and any other text starts it with the room code.
        binding.video.setOnClickListener {
            val code = roomCode ?: return@setOnClickListener
            if (binding.video.text == "Video on") {
                voice.hideCamera()
                binding.video.text = "Video"
            } else {
                voice.camera(code)
                binding.video.text = "Video on"
                binding.voice.text = "Voice on"
            }
        }
        // Joins as follower. Events that the reader thread posts to the main thread run only after
        // onCreate returns, when the player already exists.
        intent.getStringExtra(EXTRA_ROOM)?.takeIf { it.isNotBlank() }?.let(::startSync)
        // While locked, back only reveals the unlock button instead of leaving the player.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (locked) showUnlock() else finish()
                }
            }
        )
        // The top chrome shows and hides together with the player's controls, except while locked,
        // when it must stay hidden.
        binding.player.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                if (!locked) binding.chrome.visibility = visibility
            }
        )
        // With a missing file no player is built, so every later player-dependent call returns at
        // its null check.
        val file = intent.getStringExtra(EXTRA_PATH)?.let(::File)
        if (file == null || !file.exists()) {
            binding.error.text = "That file is no longer on this phone."
            binding.player.useController = false
            return
        }
        // Scanned once here; reloadWithSubtitle scans again so that newly saved files are
        // included.
        val subtitles = subtitleFiles(file)
        // With EXTENSION_RENDERER_MODE_ON, extension renderers are used after the built-in ones,
        // and decoder fallback lets playback try another decoder when the first one fails to
        // start.
        val exo = ExoPlayer.Builder(
            this,
            DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
        ).build()
        player = exo
        binding.player.player = exo
        // Text tracks start disabled, so subtitles show only after the user picks a track or a
        // pending subtitle file is selected. English audio is preferred when a file has several
        // audio tracks.
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioLanguage("en")
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        exo.setMediaItem(mediaItem(file, subtitles))
        // Every playback error shows the same partial-download message; nothing here retries the
        // playback.
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                binding.error.text = "This file isn't ready to play yet. Let the download go a bit further."
            }
            // Each track change first tries the pending subtitle, so a file loaded through
            // reloadWithSubtitle is turned on as soon as its track exists. Then the icon tint is
            // refreshed.
            override fun onTracksChanged(tracks: Tracks) {
                pendingSubtitle?.let { path ->
                    if (selectSubtitleFile(path)) pendingSubtitle = null
                }
                paintSubtitle()
            }
        })
        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Local play and pause go to the room only when this device is not still waiting
                // for the room's first state, no remote update was applied in the last moments,
                // and a room exists. Without these checks, changes made by applyPlayback would be
                // sent straight back as if the user had made them. A stop while playWhenReady
                // holds (buffering, for example after a seek) is no pause and is not sent.
                if (!followRemote && System.currentTimeMillis() >= suppressUntil && roomCode != null &&
                    (isPlaying || !exo.playWhenReady)) {
                    // Positions are sent in seconds as a Double, so 83250 ms becomes 83.25.
                    sendControl(if (isPlaying) "play" else "pause", exo.currentPosition / 1000.0)
                }
            }
            // Sends only seeks. Other discontinuities, such as auto-transitions, are ignored, and
            // the same follower, echo-window and room checks apply as for play and pause.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                if (
                    reason == Player.DISCONTINUITY_REASON_SEEK &&
                    !followRemote &&
                    System.currentTimeMillis() >= suppressUntil &&
                    roomCode != null
                ) sendControl("seek", exo.currentPosition / 1000.0)
            }
        })
        exo.prepare()
        // A blank EXTRA_MOVIE still reaches PlayHistory.record below, but persistPosition never
        // saves a position for it.
        val movieId = intent.getStringExtra(EXTRA_MOVIE).orEmpty()
        val last = PlayHistory.recent(this).firstOrNull { it.id == movieId }
        resumeAt = last?.positionMs ?: 0L
        // The seek is made only when not joining a room, so a follower takes the room's position.
        // ContinueWatching.resumable gets the entry, which may be null, and decides whether to
        // seek.
        if (intent.getStringExtra(EXTRA_ROOM).isNullOrBlank() &&
            ContinueWatching.resumable(last)) {
            exo.seekTo(resumeAt)
            binding.error.text = "Resuming at ${clock(resumeAt)}"
            // The message is cleared after 3500 ms, but only if nothing has replaced it meanwhile.
            ui.postDelayed({
                if (binding.error.text.startsWith("Resuming")) binding.error.text = ""
            }, 3500)
        }
        exo.play()
        // From here on, persistPosition may write and onStart may restart the save tick.
        resumeApplied = true
        // This call passes no positionMs or durationMs; the save tick supplies them from its first
        // run, 5000 ms later.
        PlayHistory.record(this, movieId, intent.getStringExtra(EXTRA_TITLE).orEmpty())
        ui.postDelayed(saveTick, 5000)
        binding.player.showController()
    }

    /** Enters picture-in-picture when the user leaves while a video is playing. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val exo = player ?: return
        if (!exo.isPlaying || locked) return
        // For 1920x1080 the allowed widths are 452..2580, so 16:9 passes unchanged. A 3000x1000
        // frame gives bounds 419..2389 and becomes 2389/1000. An unknown size falls back to 16:9.
        val aspect = exo.videoSize.let {
            if (it.width > 0 && it.height > 0) {
                // Keep the ratio within 1:2.39 .. 2.39:1.
                val w = it.width.coerceIn(it.height * 100 / 239 + 1, it.height * 239 / 100 - 1)
                Rational(w, it.height)
            } else Rational(16, 9)
        }
        // runCatching drops the exception that enterPictureInPictureMode throws when the device
        // does not support picture-in-picture or rejects the parameters; playback carries on in
        // full screen.
        runCatching {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(aspect).build()
            )
        }
    }

    /** Hides the controls and chrome in picture-in-picture and brings them back on leaving it. */
    override fun onPictureInPictureModeChanged(
        inPictureInPicture: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig)
        binding.player.useController = !inPictureInPicture
        binding.chrome.isVisible = !inPictureInPicture
        // The chat sheet is closed on entering picture-in-picture and stays closed after leaving
        // it.
        if (inPictureInPicture) binding.chatSheet.isVisible = false
    }

    /**
     * The tick is cancelled and a final save is made before pausing. onStart restarts the tick but
     * does not resume playback.
     */
    override fun onStop() {
        ui.removeCallbacks(saveTick)
        persistPosition()
        player?.pause()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Removing the tick first keeps a single loop. Before onCreate reaches play, resumeApplied
        // is false, and onCreate posts the first tick itself.
        if (resumeApplied) { ui.removeCallbacks(saveTick); ui.postDelayed(saveTick, 5000) }
    }

    /** Writes the current position into the play history. */
    private fun persistPosition() {
        val exo = player ?: return
        val movieId = intent.getStringExtra(EXTRA_MOVIE).orEmpty()
        // Nothing is saved for a blank movie id or before the resume seek has been issued.
        if (!resumeApplied || movieId.isBlank()) return
        // Never overwrite a real resume point with 0 just because the player
        // has not caught up with the seek yet.
        if (exo.playbackState != Player.STATE_READY && exo.playbackState != Player.STATE_ENDED) return
        val at = exo.currentPosition
        // If the stored point was past 5 s, a reading under 1 s means the seek has not landed yet.
        // For example, resumeAt 600000 with at 400 skips the save.
        if (resumeAt > 5000 && at < 1000) return
        val total = exo.duration
        // Within 10s of the end counts as finished: clear the resume point.
        val finished = total > 0 && at >= total - 10_000
        // With a duration of 5400000 ms, a position of 5392000 is within the last 10 s, so 0 is
        // stored. An unknown duration (C.TIME_UNSET is negative) is stored as 0 and never counts
        // as finished.
        PlayHistory.record(
            this, movieId, intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            positionMs = if (finished) 0 else at,
            durationMs = total.coerceAtLeast(0)
        )
    }

    /**
     * Formats milliseconds as h:mm:ss, or m:ss under an hour. 3725000 gives 1:02:05, 65000 gives
     * 1:05, and negative input gives 0:00.
     */
    private fun clock(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    override fun onDestroy() {
        // The event thread is interrupted, its connection closed and all posted callbacks are
        // removed, including the save tick and the message clears.
        events?.interrupt()
        closeStream()
        events = null
        if (::voice.isInitialized) voice.release()
        ui.removeCallbacksAndMessages(null)
        // The view is detached before the release, so it no longer refers to the released player.
        binding.player.player = null
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Needs a signed-in token and a non-blank hash. The friend list is fetched off the main
     * thread, then one friend is picked in a dialog and passed to inviteFriend.
     */
    private fun shareDownload() {
        val token = Session.token(this)
        val hash = intent.getStringExtra(EXTRA_HASH).orEmpty()
        if (token == null) return run { binding.error.text = "Sign in before Share Play." }
        if (hash.isBlank()) return
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    loadFriends(token)
                }
                // A missing "friends" array counts as empty.
                val friends = result.optJSONArray("friends") ?: JSONArray()
                if (friends.length() == 0) {
                    binding.error.text = "Add a friend first."
                    return@launch
                }
                // Each entry must hold a "user" object; otherwise getJSONObject throws, and the
                // catch below shows that message.
                val names = Array(friends.length()) { index ->
                    friends.getJSONObject(index).getJSONObject("user").optString("displayName")
                }
                AlertDialog.Builder(this@PlayerActivity)
                    .setTitle("Share Play with")
                    .setItems(names) { _, selected ->
                        val friend = friends.getJSONObject(selected).getJSONObject("user")
                        inviteFriend(token, hash, friend)
                    }
                    .show()
            } catch (e: Exception) {
                // Network and JSON failures both end here; an exception without a message leaves
                // the error line empty.
                binding.error.text = e.message
            }
        }
    }

    /**
     * Creates a room for this download with the chosen friend, then joins it as leader; the
     * returned object must contain "code", or getString throws into the catch.
     */
    private fun inviteFriend(token: String, hash: String, friend: JSONObject) {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            .ifBlank { "Downloaded title" }
        val quality = intent.getStringExtra(EXTRA_QUALITY).orEmpty()
        lifecycleScope.launch {
            try {
                val room = withContext(Dispatchers.IO) {
                    inviteFriendRoom(token, hash, title, quality, friend)
                }
                // As leader, startSync sends this device's play or pause state and position at
                // once, so the room starts from here.
                startSync(room.getString("code"), leader = true)
                binding.error.text =
                    "Asked ${friend.optString("displayName")} to Share Play. " +
                        "They download the file first if they don't have it."
            } catch (e: Exception) {
                binding.error.text = e.message
            }
        }
    }

    /**
     * A leader sends its state immediately. A follower keeps followRemote set and sends nothing
     * until the first remote state arrives. Voice starts in both cases, before the token check.
     */
    private fun startSync(code: String, leader: Boolean = false) {
        roomCode = code
        binding.voice.isVisible = true
        binding.video.isVisible = true
        followRemote = !leader
        // Followers also get a 1500 ms echo window starting now.
        if (!leader) suppressUntil = System.currentTimeMillis() + 1500
        LibraryShare.clear(this)
        voice.start(code)
        binding.voice.text = "Voice on"
        if (leader) {
            player?.let { sendControl(if (it.isPlaying) "play" else "pause", it.currentPosition / 1000.0) }
        }
        // Without a token, neither the event stream nor the chat history is loaded, although voice
        // has already started.
        val token = Session.token(this) ?: return
        val api = Session.apiBase(this)
        // Only one event stream runs per activity; any earlier one is interrupted and closed before
        // a new one starts.
        events?.interrupt()
        closeStream()
        // Reads the stream as server-sent events: "event:" sets the type, "data:" lines are
        // trimmed and joined without separators, and a blank line dispatches. Only playback, voice
        // and chat are handled, each on the main thread. After an error the thread waits 2000 ms
        // and reconnects, until it is interrupted.
        events = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // The connection is stored in stream before reading starts, so closeStream on
                    // another thread can break a blocked read.
                    Api.openEvents(api, token, code).also { stream = it }.inputStream.bufferedReader().use { reader ->
                        var evt = "message"
                        val payload = StringBuilder()
                        while (!Thread.currentThread().isInterrupted) {
                            // A null line means the server closed the stream, which leads to the
                            // reconnect below.
                            val l = reader.readLine() ?: break
                            when {
                                l.startsWith("event:") -> evt = l.substring(6).trim()
                                l.startsWith("data:") -> payload.append(l.substring(5).trim())
                                // A blank line with no collected data dispatches nothing and keeps
                                // the current event type.
                                l.isEmpty() && payload.isNotEmpty() -> {
                                    val data = payload.toString()
                                    when (evt) {
                                        "playback" -> runOnUiThread { applyPlayback(JSONObject(data)) }
                                        "voice" -> runOnUiThread { voice.signal(data) }
                                        "chat" -> runOnUiThread { appendChat(JSONObject(data)) }
                                    }
                                    // The type falls back to "message" after every event, so a
                                    // data block without its own "event:" line matches none of the
                                    // handled types.
                                    payload.clear(); evt = "message"
                                }
                            }
                        }
                    }
                    // The stream ended normally: reconnect straight away.
                    continue
                } catch (e: Exception) { /* reconnect below */ }
                // An interrupt ends the thread here, including when closeStream's disconnect made
                // a blocked read throw.
                if (Thread.currentThread().isInterrupted) return@Thread
                // An interrupt during the pause ends the thread right away instead of
                // reconnecting.
                try { Thread.sleep(2000) } catch (e: InterruptedException) { return@Thread }
            }
        }.also { it.start() }
        // Load the room's earlier chat messages.
        lifecycleScope.launch {
            // Failures are ignored. Each history message goes through appendChat exactly like a
            // live one.
            runCatching {
                withContext(Dispatchers.IO) { chatHistory(token, code) }
            }
                .onSuccess { h ->
                    h.optJSONArray("messages")?.let { m ->
                        for (i in 0 until m.length()) appendChat(m.getJSONObject(i))
                    }
                }
        }
    }

    /** Off the main thread: on some hosts disconnect waits for the blocked read. */
    private fun closeStream() = stream?.let { Thread(it::disconnect).start() }

    /**
     * The text is not added to the log here; the log grows only through chat events and history.
     * The input is cleared before the send completes, and a failure is reported only on the error
     * line.
     */
    private fun sendChat() {
        val code = roomCode
        val token = Session.token(this)
        val text = binding.chatInput.text.toString().trim()
        if (code == null || token == null) {
            binding.chatLog.text = "Start Share Play first, then messages show up here."
            binding.chatSheet.isVisible = true
            return
        }
        if (text.isEmpty()) return
        binding.chatInput.setText("")
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { sendChatMessage(token, code, text) }
            }
                .onFailure { binding.error.text = it.message }
        }
    }

    /**
     * optString turns missing fields into empty strings, so a message without them still adds a
     * line of ": ".
     */
    private fun appendChat(message: JSONObject) {
        val line = "${message.optString("displayName")}: ${message.optString("body")}"
        if (chat.isNotEmpty()) chat.append('\n')
        chat.append(line)
        binding.chatLog.text = chat.toString()
    }

    /**
     * The echo window is set first, 900 ms ahead, so listener events caused by the seek, play or
     * pause below are not sent back. A seek is made only when the gap exceeds 2000 ms: local 61000
     * against remote 62500 is left alone, while 65000 seeks.
     */
    private fun applyPlayback(state: JSONObject) {
        // Ignore our own playback updates echoed back by the server.
        if (state.optString("updatedByUserId") == Session.userId(this)) return
        val exo = player ?: return
        suppressUntil = System.currentTimeMillis() + 900
        // A missing positionSeconds gives NaN, which toLong turns into 0.
        val remoteMs = (state.optDouble("positionSeconds") * 1000).toLong()
        if (abs(exo.currentPosition - remoteMs) > 2000) exo.seekTo(remoteMs)
        if (state.optBoolean("playing")) exo.play() else exo.pause()
        // From the first applied state on, this follower's own actions are sent to the room.
        followRemote = false
    }

    /**
     * Each call starts a new thread. Failures are dropped and nothing is retried, so the caller
     * gets no result.
     */
    private fun sendControl(action: String, positionSeconds: Double) {
        val code = roomCode ?: return
        val token = Session.token(this) ?: return
        val api = Session.apiBase(this)
        Thread { runCatching { Api.control(api, token, code, action, positionSeconds) } }.start()
    }

    /** Keeps the overlay controls clear of the system bars and the keyboard. */
    private fun applyInsets() {
        // Every listener returns the insets unconsumed, so the next views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.chrome) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The chrome's bottom padding is a fixed 12 dp with no bar inset.
            v.setPadding(bars.left + dp(12), bars.top + dp(12), bars.right + dp(12), dp(12))
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.chatToggle) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The casts require these views to be direct children of a FrameLayout.
            v.layoutParams = (v.layoutParams as FrameLayout.LayoutParams).apply {
                // The larger of the navigation bar and the keyboard insets is used, so the button
                // sits above the keyboard while it is open.
                bottomMargin = maxOf(bars.bottom, keyboard.bottom) + dp(16)
                marginEnd = bars.right + dp(16)
            }
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.chatSheet) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.layoutParams = (v.layoutParams as FrameLayout.LayoutParams).apply {
                // 76 dp against the toggle's 16 dp keeps the open sheet above the toggle button.
                bottomMargin = maxOf(bars.bottom, keyboard.bottom) + dp(76)
                marginStart = bars.left + dp(16)
                marginEnd = bars.right + dp(16)
            }
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.unlock) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.layoutParams = (v.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = bars.top + dp(12)
                marginEnd = bars.right + dp(12)
            }
            insets
        }
    }

    /**
     * Item ids are the ORIENTATION_* constants, so itemId can be stored directly. The sensor
     * variants still allow flipping within the chosen orientation, and Auto clears the request.
     */
    private fun showOrientationMenu() {
        val menu = PopupMenu(this, binding.rotate)
        menu.menu.add(0, ORIENTATION_LANDSCAPE, 0, "Landscape")
        menu.menu.add(0, ORIENTATION_PORTRAIT, 1, "Portrait")
        menu.menu.add(0, ORIENTATION_AUTO, 2, "Auto")
        menu.setOnMenuItemClickListener { item ->
            orientation = item.itemId
            requestedOrientation = when (item.itemId) {
                ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            paintRotate()
            true
        }
        menu.show()
    }

    /**
     * Both directions hide the unlock button and cancel its pending hide. Locking turns the
     * controller off so that touches reach the shield, and unlocking shows the controls again but
     * leaves the chat sheet closed.
     */
    private fun setLocked(value: Boolean) {
        locked = value
        binding.lockShield.isVisible = locked
        binding.unlock.isVisible = false
        ui.removeCallbacks(hideUnlock)
        if (locked) {
            binding.chrome.isVisible = false
            binding.chatToggle.isVisible = false
            binding.chatSheet.isVisible = false
            binding.player.hideController()
            binding.player.useController = false
        } else {
            binding.player.useController = true
            binding.player.showController()
            binding.chrome.isVisible = true
            binding.chatToggle.isVisible = true
        }
    }

    /**
     * Each tap on the shield restarts the 1800 ms timer.
     */
    private fun showUnlock() {
        binding.unlock.isVisible = true
        ui.removeCallbacks(hideUnlock)
        ui.postDelayed(hideUnlock, 1800)
    }

    /**
     * There are three cases. If the player is not ready and has no tracks, a loading note appears.
     * If it is ready with no tracks, a none-found note appears. Otherwise a single-choice list
     * starts with Off, so list index i maps to groups[i - 1].
     */
    private fun showSubtitles() {
        val exo = player ?: return
        val groups = textTracks(exo)
        if (exo.playbackState != Player.STATE_READY && groups.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Subtitles")
                .setMessage("Subtitles are still loading. Try again in a moment.")
                .setPositiveButton("OK", null)
                .setNeutralButton("More") { _, _ -> subtitleOptions() }
                .show()
            return
        }
        if (groups.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Subtitles")
                .setMessage("No subtitles came with this download.")
                .setPositiveButton("OK", null)
                .setNeutralButton("More") { _, _ -> subtitleOptions() }
                .show()
            return
        }
        val labels = arrayOf("Off") + groups.map { it.label }
        val current = if (exo.trackSelectionParameters.disabledTrackTypes
                .contains(C.TRACK_TYPE_TEXT)) {
            0
        } else {
            // When text is enabled but no listed track is selected, Off is checked.
            groups.indexOfFirst { it.selected }.let { if (it < 0) 0 else it + 1 }
        }
        AlertDialog.Builder(this)
            .setTitle("Subtitles")
            .setSingleChoiceItems(labels, current) { dialog, selected ->
                val params = exo.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                if (selected == 0) {
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                } else {
                    val group = groups[selected - 1]
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .addOverride(TrackSelectionOverride(group.group.mediaTrackGroup, group.index))
                }
                // Text overrides are cleared before the new one is added, so at most one text
                // track is forced at a time.
                exo.trackSelectionParameters = params.build()
                paintSubtitle()
                dialog.dismiss()
            }
            .setNeutralButton("More") { _, _ -> subtitleOptions() }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * The order of the item array must match the when branches below.
     */
    private fun subtitleOptions() {
        AlertDialog.Builder(this)
            .setTitle("Subtitles")
            .setItems(
                arrayOf("Search online", "Load from file", "Show earlier", "Show later")
            ) { _, which ->
                when (which) {
                    0 -> searchSubtitles()
                    // launch throws when no app can handle the open-document request, which leads
                    // to the message below.
                    1 -> runCatching { pickSubtitle.launch(arrayOf("*/*")) }
                        .onFailure { binding.error.text = "This phone has no file picker." }
                    // Each tap moves the timing by 500 ms.
                    2 -> shiftSubtitles(-500)
                    3 -> shiftSubtitles(500)
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * The display name, or "subtitle.srt" when the provider gives none, goes to
     * SubtitleSearch.importFile together with the video. The reading runs on a new thread, and the
     * result is shown and applied on the main thread.
     */
    private fun importSubtitle(uri: Uri) {
        val video = intent.getStringExtra(EXTRA_PATH)?.let(::File) ?: return
        val name = contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "subtitle.srt"
        Thread {
            val result = runCatching {
                // Reading stops one byte past the limit, so a large file is never held whole.
                val bytes = contentResolver.openInputStream(uri)?.use { ByteStreams.limit(it, SubtitleSearch.MAX_BYTES + 1L).readBytes() }
                    ?: throw IllegalStateException("That file could not be read.")
                // A file of exactly MAX_BYTES is accepted; reading MAX_BYTES + 1 bytes means the
                // file was larger.
                if (bytes.size > SubtitleSearch.MAX_BYTES) throw IllegalStateException("That file is too large for a subtitle.")
                SubtitleSearch.importFile(bytes, name, video)
            }
            runOnUiThread {
                result.onSuccess { subtitle ->
                    binding.error.text = "Subtitles loaded"
                    ui.postDelayed({ if (binding.error.text == "Subtitles loaded") binding.error.text = "" }, 3000)
                    reloadWithSubtitle(video, subtitle)
                }.onFailure { binding.error.text = it.message ?: "That subtitle could not be loaded." }
            }
        }.start()
    }

    /**
     * Only a selected text track whose id contains the path of a side-loaded file qualifies,
     * because mediaItem uses each file's absolute path as its id; embedded tracks are refused. The
     * file is changed in place on the main thread, and the media is then reloaded to pick up the
     * new timing.
     */
    private fun shiftSubtitles(delta: Long) {
        val exo = player ?: return
        val video = intent.getStringExtra(EXTRA_PATH)?.let(::File) ?: return
        val active = exo.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { group ->
                (0 until group.length)
                    .filter { group.isTrackSelected(it) }
                    .map { group.getTrackFormat(it).id.orEmpty() }
            }
            .firstOrNull()
        // The match uses contains rather than equality, as selectSubtitleFile does, so a track id
        // with extra text around the path still matches.
        val subtitle = subtitleFiles(video).firstOrNull { active?.contains(it.absolutePath) == true }
        if (subtitle == null) {
            binding.error.text = "Timing can only change for subtitle files. Turn one on first."
            return
        }
        runCatching { SubtitleSearch.shift(subtitle, delta) }
            .onSuccess {
                binding.error.text = if (delta < 0) "Subtitles show earlier" else "Subtitles show later"
                ui.postDelayed({
                    if (binding.error.text.startsWith("Subtitles show")) binding.error.text = ""
                }, 2500)
                reloadWithSubtitle(video, subtitle)
            }
            .onFailure { binding.error.text = "The subtitle timing could not be changed." }
    }

    /**
     * Searches by movie id and title on a new thread. The status line is cleared before results
     * are shown, and a picked hit goes to downloadSubtitle.
     */
    private fun searchSubtitles() {
        val movieId = intent.getStringExtra(EXTRA_MOVIE).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        binding.error.text = "Searching for subtitles…"
        Thread {
            val result = runCatching { SubtitleSearch.search(movieId, title) }
            runOnUiThread {
                binding.error.text = ""
                result.onSuccess { hits ->
                    if (hits.isEmpty()) {
                        binding.error.text = "No subtitles were found online."
                    } else {
                        val labels = hits.map { it.label }.toTypedArray()
                        AlertDialog.Builder(this)
                            .setTitle("Subtitles online")
                            .setItems(labels) { _, selected -> downloadSubtitle(hits[selected]) }
                            .setNegativeButton("Close", null)
                            .show()
                    }
                }.onFailure { binding.error.text = it.message ?: "No subtitles were found online." }
            }
        }.start()
    }

    /**
     * SubtitleSearch.save runs for this hit and video on a new thread, and the player then reloads
     * with the file it returns.
     */
    private fun downloadSubtitle(hit: SubtitleSearch.Hit) {
        val video = intent.getStringExtra(EXTRA_PATH)?.let(::File) ?: return
        binding.error.text = "Loading ${hit.language} subtitles…"
        Thread {
            val result = runCatching { SubtitleSearch.save(hit, video) }
            runOnUiThread {
                result.onSuccess { subtitle ->
                    binding.error.text = "${hit.language} subtitles on"
                    // The clear checks the "subtitles on" ending, so it removes only this message.
                    ui.postDelayed({ if (binding.error.text.endsWith("subtitles on")) binding.error.text = "" }, 3000)
                    reloadWithSubtitle(video, subtitle)
                }.onFailure { binding.error.text = it.message ?: "That subtitle could not be loaded." }
            }
        }.start()
    }

    /**
     * Rebuilds the media item with every subtitle file now found and keeps the position and
     * play-or-pause state. The new file can only be selected later, by onTracksChanged through
     * pendingSubtitle, because its track exists only after this reload is prepared.
     */
    private fun reloadWithSubtitle(video: File, subtitle: File) {
        val exo = player ?: return
        val position = exo.currentPosition
        val wasPlaying = exo.playWhenReady
        pendingSubtitle = subtitle.absolutePath
        exo.setMediaItem(mediaItem(video, subtitleFiles(video)), position)
        exo.prepare()
        exo.playWhenReady = wasPlaying
    }

    /**
     * Returns true once a text track whose id contains the path is found and forced on, replacing
     * any other text override. Returns false if that track has not appeared yet, which leaves
     * pendingSubtitle set for the next track change.
     */
    private fun selectSubtitleFile(path: String): Boolean {
        val exo = player ?: return false
        for (group in exo.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (index in 0 until group.length) {
                if (group.getTrackFormat(index).id?.contains(path) == true) {
                    exo.trackSelectionParameters = exo.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .addOverride(TrackSelectionOverride(group.mediaTrackGroup, index))
                        .build()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Lists supported text tracks in player order. The label is the format's label, else the
     * language name, else "Subtitles". Repeats get a counter, so two English tracks become
     * "English" and "English (2)".
     */
    private fun textTracks(exo: ExoPlayer): List<TextTrack> {
        val result = mutableListOf<TextTrack>()
        val used = mutableMapOf<String, Int>()
        for (group in exo.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (index in 0 until group.length) {
                if (!group.isTrackSupported(index)) continue
                val format = group.getTrackFormat(index)
                val base = format.label?.takeIf(String::isNotBlank) ?: languageName(format.language) ?: "Subtitles"
                val count = (used[base] ?: 0) + 1
                used[base] = count
                result.add(TextTrack(if (count == 1) base else "$base ($count)", group, index, group.isTrackSelected(index)))
            }
        }
        return result
    }

    /**
     * The icon is tinted only when text is enabled and a listed track is selected.
     */
    private fun paintSubtitle() {
        val exo = player
        val enabled = exo != null &&
            !exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) &&
            textTracks(exo).any { it.selected }
        binding.subtitles.tint(enabled)
    }

    private fun paintRotate() {
        binding.rotate.tint(orientation != ORIENTATION_AUTO)
    }

    /**
     * Active uses the brand colour; otherwise the normal text colour is used.
     */
    private fun ImageView.tint(active: Boolean) {
        setColorFilter(getColor(if (active) R.color.brand else R.color.text))
    }

    /**
     * Each subtitle's absolute path becomes its configuration id; selectSubtitleFile and
     * shiftSubtitles rely on this to find a file's track.
     */
    private fun mediaItem(video: File, subtitles: List<File>): MediaItem {
        val configured = subtitles.map { subtitle ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitle))
                .setMimeType(subtitleMime(subtitle))
                .setLabel(subtitleLabel(subtitle))
                .setLanguage(subtitleLanguage(subtitle))
                .setId(subtitle.absolutePath)
                .build()
        }
        return MediaItem.Builder()
            .setUri(Uri.fromFile(video))
            .setSubtitleConfigurations(configured)
            .build()
    }

    /**
     * For movies/Film/Extras/a.mkv, the search climbs to movies/Film and covers that whole tree.
     * For movies/a.mkv or downloads/a.mkv, only the video's own folder is read at depth 1. Empty
     * files are skipped, and results are sorted by name.
     */
    private fun subtitleFiles(video: File): List<File> {
        // Walk up to the folder directly below "movies", if there is one.
        val folder = video.parentFile ?: return emptyList()
        var root = folder
        while (root.parentFile != null) {
            if (root.parentFile?.name == "movies") break
            root = root.parentFile ?: break
        }
        // Without a folder directly below "movies" (the video lies in movies itself, or outside
        // it), only the files beside the video are searched.
        val walk = if (root.parentFile?.name == "movies") root.walkTopDown() else folder.walkTopDown().maxDepth(1)
        return walk
            .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in SUBTITLE_EXT && it.length() > 0 }
            .sortedBy { it.name }
            .toList()
    }

    private fun subtitleMime(file: File): String = when (file.extension.lowercase(Locale.ROOT)) {
        "vtt" -> MimeTypes.TEXT_VTT
        "ssa", "ass" -> MimeTypes.TEXT_SSA
        else -> MimeTypes.APPLICATION_SUBRIP
    }

    /**
     * Falls back to the file's base name when no known language code is found.
     */
    private fun subtitleLabel(file: File): String {
        val code = subtitleLanguage(file) ?: return file.nameWithoutExtension
        return languageName(code) ?: file.nameWithoutExtension
    }

    /**
     * Splits the base name on dot, underscore, dash and space and takes the last known code.
     * "Film.en.forced" gives "en", and a name with no known part gives null.
     */
    private fun subtitleLanguage(file: File): String? =
        file.nameWithoutExtension.split('.', '_', '-', ' ').asReversed()
            .firstOrNull { it.lowercase(Locale.ROOT) in LANGUAGES }
            ?.lowercase(Locale.ROOT)

    /**
     * Unknown codes come back unchanged, so null is returned only for null or blank input.
     */
    private fun languageName(code: String?): String? =
        code?.takeIf(String::isNotBlank)?.let { LANGUAGES[it.lowercase(Locale.ROOT)] ?: it }

    /**
     * Truncates toward zero, so 12 dp at density 2.625 gives 31 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
