package com.zalmenex.party

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A room's voice and video call: WebRTC runs in assets/voice.html inside a small WebView laid over
 * the activity (1 px until the camera is on). The page signals through [Bridge]; the room's "voice"
 * events come back through [signal]. Construct it in onCreate (it registers a permission request).
 */
class VoiceSession(private val activity: AppCompatActivity, private val onMessage: (String) -> Unit) {
  private var web: WebView? = null
  @Volatile private var code: String? = null
  @Volatile private var video = false
  @Volatile private var ice = "[]"
  // Signalling goes out one message at a time, so an offer always precedes its ICE candidates.
  private val outbox = Executors.newSingleThreadExecutor()
  private var granted: (() -> Unit)? = null
  private var refused = ""
  private val ask = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    val next = granted
    granted = null
    if (result.values.all { it }) next?.invoke() else onMessage(refused)
  }

  fun running() = code != null

  /** Asks for the microphone, then joins the call of room [code]. */
  fun start(code: String) {
    if (this.code == code) return
    need(arrayOf(Manifest.permission.RECORD_AUDIO), "Microphone permission is needed for voice.") { join(code) }
  }

  /** Adds the camera (joining first if needed) and shows the video. */
  fun camera(code: String) {
    need(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), "Camera permission is needed for video.") {
      video = true
      if (this.code != code) join(code) else web?.evaluateJavascript("window.voiceCamera && window.voiceCamera(true)", null)
      resize(true)
    }
  }

  fun hideCamera() {
    video = false
    web?.evaluateJavascript("window.voiceCamera && window.voiceCamera(false)", null)
    resize(false)
  }

  /** Hands one "voice" event of the room to the page; anything but a JSON object is dropped. */
  fun signal(data: String) {
    val json = runCatching { JSONObject(data).toString() }.getOrNull() ?: return
    web?.evaluateJavascript("window.voiceSignal && window.voiceSignal($json)", null)
  }

  /** Hangs up: says bye to the room and closes the page. */
  fun stop() {
    val left = code ?: return
    code = null
    video = false
    val token = Session.token(activity)
    val api = Session.apiBase(activity)
    val bye = JSONObject().put("type", "bye").put("from", Session.userId(activity).orEmpty()).toString()
    if (token != null) post(api, token, left, bye)
    web?.let {
      it.evaluateJavascript("window.voiceHangup && window.voiceHangup()", null)
      (it.parent as? ViewGroup)?.removeView(it)
      it.destroy()
    }
    web = null
  }

  fun release() {
    stop()
    outbox.shutdown()
  }

  private fun need(permissions: Array<String>, message: String, then: () -> Unit) {
    val missing = permissions.filter {
      ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) return then()
    granted = then
    refused = message
    ask.launch(missing.toTypedArray())
  }

  private fun join(next: String) {
    if (code != null) stop()
    val token = Session.token(activity) ?: return onMessage("Sign in to use voice.")
    code = next
    activity.lifecycleScope.launch {
      ice = try {
        withContext(Dispatchers.IO) { Api.iceServers(Session.apiBase(activity), token) }
      } catch (error: Exception) {
        "[]"
      }
      if (code == next && web == null) load()
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun load() {
    val view = WebView(activity)
    view.settings.javaScriptEnabled = true
    view.settings.mediaPlaybackRequiresUserGesture = false
    view.addJavascriptInterface(Bridge(), "VoiceBridge")
    view.webChromeClient = object : WebChromeClient() {
      // Capture is granted to our own page only.
      override fun onPermissionRequest(request: PermissionRequest) {
        val capture = request.resources.filter {
          it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }
        if (request.origin.scheme == "file" && capture.isNotEmpty()) request.grant(capture.toTypedArray()) else request.deny()
      }
    }
    activity.findViewById<FrameLayout>(android.R.id.content).addView(view)
    web = view
    resize(video)
    view.loadUrl(PAGE)
  }

  private fun resize(show: Boolean) {
    val view = web ?: return
    val dp = activity.resources.displayMetrics.density
    view.layoutParams = FrameLayout.LayoutParams(
      if (show) (120 * dp).toInt() else 1,
      if (show) (160 * dp).toInt() else 1,
      Gravity.TOP or Gravity.END,
    ).apply { if (show) setMargins(0, (72 * dp).toInt(), (12 * dp).toInt(), 0) }
  }

  /** What the page calls: its start-up settings, what to tell the user, and its outgoing signalling. */
  inner class Bridge {
    @JavascriptInterface
    fun config(): String =
      JSONObject().put("me", Session.userId(activity).orEmpty()).put("video", video)
        .put("iceServers", runCatching { JSONArray(ice) }.getOrDefault(JSONArray())).toString()

    @JavascriptInterface
    fun notice(text: String) = activity.runOnUiThread { onMessage(text) }

    @JavascriptInterface
    fun send(json: String) {
      val room = code ?: return
      val token = Session.token(activity) ?: return
      val api = Session.apiBase(activity)
      post(api, token, room, json)
    }
  }

  // After release() the outbox refuses new work; a late message from the page is then dropped.
  private fun post(api: String, token: String, room: String, json: String) {
    runCatching { outbox.execute { runCatching { Api.sendVoice(api, token, room, json) } } }
  }

  private companion object {
    const val PAGE = "file:///android_asset/voice.html"
  }
}
