/*
 * Wraps the party server's HTTP JSON endpoints in one stateless object: the caller passes the base
 * URL and, where needed, the bearer token on every call. Every wrapper except openEvents goes
 * through request, which sets the verb, timeouts and headers, writes an optional UTF-8 JSON body,
 * and either returns the parsed reply or throws HttpException for a non-2xx status. The wrappers
 * only build paths, with codes and ids encoded, and small JSON bodies. Calls block the calling
 * thread. openEvents instead hands back an unconnected connection for a server-sent event stream
 * that the caller reads itself.
 */
package com.zalmenex.party

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {
  /**
   * Thrown by request for any status outside 200..299, with the status kept next to the message
   * request extracts from the error body.
   */
  class HttpException(val status: Int, message: String) : Exception(message)

  /**
   * Form-style UTF-8 encoding applied to every caller value spliced into a path or query; for
   * example "a b/c" becomes "a+b%2Fc".
   */
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

  // HttpURLConnection rejects some verbs (e.g. PATCH); set the method field reflectively instead.
  private fun setMethod(conn: HttpURLConnection, method: String) {
    try {
      conn.requestMethod = method
    } catch (_: ProtocolException) {
      // The field is declared on HttpURLConnection itself, so this lookup finds it whatever
      // subclass openConnection returned.
      HttpURLConnection::class.java.getDeclaredField("method").apply {
        isAccessible = true
        set(conn, method)
      }
    }
  }

  /**
   * Blocking round trip; a null token sends no Authorization header and a null body sends no
   * request body at all.
   */
  private fun request(method: String, url: String, token: String?, body: String?): JSONObject {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      // The verb and headers must be set before outputStream is touched below, because opening
      // that stream commits the request line and headers.
      setMethod(this, method)
      // Milliseconds: 15 s to connect and 20 s of silence while reading before a timeout
      // exception.
      connectTimeout = 15000
      readTimeout = 20000
      setRequestProperty("Accept", "application/json")
      if (token != null) setRequestProperty("Authorization", "Bearer $token")
      if (body != null) {
        val data = body.toByteArray(Charsets.UTF_8)
        doOutput = true
        // Declares the exact byte length up front, so the body is streamed with a Content-Length
        // header instead of being buffered.
        setFixedLengthStreamingMode(data.size)
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(data) }
      }
    }
    // Reading the status sends the request if no body already did, which is the case for GET
    // calls.
    val status = conn.responseCode
    // errorStream can be null, for example when an error reply has no body, hence the safe calls
    // on the next line.
    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
    val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
    if (status !in 200..299) {
      // Picks a readable message: {"error":"Room full"} gives "Room full";
      // {"error":{"message":"x"}} gives "x"; a nested error with a blank message gives that
      // object's JSON text; otherwise the top-level "message". Text that is not JSON falls back to
      // the trimmed body, and a blank result becomes for example "Request failed (502)".
      val message = runCatching {
        val json = JSONObject(text)
        when (val err = json.opt("error")) {
          is String -> err
          is JSONObject -> err.optString("message").ifBlank { err.toString() }
          else -> json.optString("message")
        }
      }.getOrElse { text.trim() }.ifBlank { "Request failed ($status)" }
      throw HttpException(status, message)
    }
    // A blank or non-JSON success body, such as an empty 204 reply, becomes an empty object, so
    // the wrappers that return nothing never fail on parsing.
    return if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
  }

  // Closed-beta gate: anonymous, keyed by the device id.
  fun checkBeta(apiBase: String, deviceId: String): JSONObject =
    request("GET", "$apiBase/beta/check?deviceId=${enc(deviceId)}", null, null)

  /**
   * Anonymous like checkBeta: no token is sent.
   */
  fun activateBeta(apiBase: String, code: String, deviceId: String, platform: String, deviceLabel: String): JSONObject =
    request(
      "POST",
      "$apiBase/beta/activate",
      null,
      JSONObject().put("code", code).put("deviceId", deviceId).put("platform", platform).put("deviceLabel", deviceLabel).toString(),
    )

  fun login(apiBase: String, username: String, password: String): JSONObject =
    request("POST", "$apiBase/auth/login", null, JSONObject().put("username", username).put("password", password).toString())

  /**
   * Same endpoint as createParty and createLobby; sourceType "library", "external" or "lobby"
   * selects the kind of room.
   */
  fun createLibraryRoom(apiBase: String, token: String, hash: String, title: String, quality: String): JSONObject =
    request(
      "POST",
      "$apiBase/shared/rooms",
      token,
      JSONObject().put("sourceType", "library").put("infoHash", hash).put("titleName", title).apply {
        // A blank quality leaves the key out of the body entirely.
        if (quality.isNotBlank()) put("quality", quality)
      }.toString(),
    )

  fun createParty(apiBase: String, token: String, provider: String, watchUrl: String): JSONObject =
    request(
      "POST",
      "$apiBase/shared/rooms",
      token,
      JSONObject().put("sourceType", "external").put("provider", provider).put("watchUrl", watchUrl).toString(),
    )

  fun openRooms(apiBase: String, token: String): JSONObject =
    request("GET", "$apiBase/shared/rooms", token, null)

  fun createLobby(apiBase: String, token: String, titleName: String): JSONObject =
    request(
      "POST",
      "$apiBase/shared/rooms",
      token,
      JSONObject().put("sourceType", "lobby").put("titleName", titleName).toString(),
    )

  fun deleteRoom(apiBase: String, token: String, code: String) {
    // DELETE here carries an empty "{}" body, unlike removeFriend, which sends none.
    request("DELETE", "$apiBase/shared/rooms/${enc(code)}", token, JSONObject().toString())
  }

  fun startLobby(apiBase: String, token: String, code: String, provider: String, watchUrl: String) {
    // PATCH is one of the verbs that relies on the reflective fallback in setMethod.
    request(
      "PATCH",
      "$apiBase/shared/rooms/${enc(code)}",
      token,
      JSONObject().put("provider", provider).put("watchUrl", watchUrl).toString(),
    )
  }

  fun joinParty(apiBase: String, token: String, code: String): JSONObject =
    request("POST", "$apiBase/shared/rooms/${enc(code)}/join", token, JSONObject().toString())

  fun decideJoin(apiBase: String, token: String, code: String, userId: String, action: String) {
    request(
      "POST",
      "$apiBase/shared/rooms/${enc(code)}/requests/${enc(userId)}",
      token,
      JSONObject().put("action", action).toString(),
    )
  }

  fun leaveParty(apiBase: String, token: String, code: String) {
    request("POST", "$apiBase/shared/rooms/${enc(code)}/leave", token, JSONObject().toString())
  }

  /**
   * positionSeconds is sent as a JSON number, for example 12.5.
   */
  fun control(apiBase: String, token: String, code: String, action: String, positionSeconds: Double) {
    request(
      "POST",
      "$apiBase/shared/rooms/${enc(code)}/control",
      token,
      JSONObject().put("action", action).put("positionSeconds", positionSeconds).toString(),
    )
  }

  fun sendVoice(apiBase: String, token: String, code: String, body: String) {
    // The body is sent as given under an application/json Content-Type, so the caller must pass
    // JSON text.
    request("POST", "$apiBase/shared/rooms/${enc(code)}/voice", token, body)
  }

  fun sendChat(apiBase: String, token: String, code: String, text: String) {
    request(
      "POST",
      "$apiBase/shared/rooms/${enc(code)}/messages",
      token,
      JSONObject().put("body", text).toString(),
    )
  }

  fun messages(apiBase: String, token: String, code: String): JSONObject =
    request("GET", "$apiBase/shared/rooms/${enc(code)}/messages", token, null)

  // Presence heartbeat.
  fun presence(apiBase: String, token: String) {
    request("POST", "$apiBase/presence", token, JSONObject().toString())
  }

  // ICE servers for WebRTC. Returns the iceServers array as JSON text, or "[]".
  fun iceServers(apiBase: String, token: String): String =
    request("GET", "$apiBase/voice/ice", token, null).optJSONArray("iceServers")?.toString() ?: "[]"

  // --- Friends ---
  fun friends(apiBase: String, token: String): JSONObject =
    request("GET", "$apiBase/friends", token, null)

  fun requestFriend(apiBase: String, token: String, username: String): JSONObject =
    request("POST", "$apiBase/friends", token, JSONObject().put("username", username).toString())

  fun acceptFriend(apiBase: String, token: String, id: String) {
    request("POST", "$apiBase/friends/${enc(id)}/accept", token, JSONObject().toString())
  }

  fun removeFriend(apiBase: String, token: String, id: String) {
    request("DELETE", "$apiBase/friends/${enc(id)}", token, null)
  }

  // Invites a friend to play; a non-blank roomCode names the room to play in.
  fun requestPlay(apiBase: String, token: String, userId: String, roomCode: String): JSONObject =
    request(
      "POST",
      "$apiBase/friends/${enc(userId)}/play",
      token,
      JSONObject().apply { if (roomCode.isNotBlank()) put("roomCode", roomCode) }.toString(),
    )

  fun acceptPlayInvite(apiBase: String, token: String, id: String): JSONObject =
    request("POST", "$apiBase/play-invites/${enc(id)}/accept", token, JSONObject().toString())

  fun declinePlayInvite(apiBase: String, token: String, id: String) {
    request("POST", "$apiBase/play-invites/${enc(id)}/decline", token, JSONObject().toString())
  }

  fun updateWatchUrl(apiBase: String, token: String, code: String, watchUrl: String) {
    // Same PATCH route as startLobby, but only watchUrl is sent, so provider is left out of the
    // request.
    request("PATCH", "$apiBase/shared/rooms/${enc(code)}", token, JSONObject().put("watchUrl", watchUrl).toString())
  }

  // --- Library (anonymous): the catalog and TMDB look-ups the server makes for the app ---
  fun catalog(apiBase: String): JSONObject = request("GET", "$apiBase/catalog", null, null)

  fun tmdbSearch(apiBase: String, query: String): JSONObject =
    request("GET", "$apiBase/tmdb/search?query=${enc(query)}", null, null)

  /**
   * year is an Int and goes into the query unencoded.
   */
  fun tmdbBackdrop(apiBase: String, title: String, year: Int): JSONObject =
    request("GET", "$apiBase/tmdb/backdrop?title=${enc(title)}&year=$year", null, null)

  // Subtitle search on SubtitleSearch's own service.
  fun subtitles(service: String, movieId: String, title: String): JSONObject =
    request("GET", "$service/search?movieId=${enc(movieId)}&title=${enc(title)}", null, null)

  // Open the room SSE stream. The token is passed as a ?token= query parameter.
  fun openEvents(apiBase: String, token: String, code: String): HttpURLConnection {
    // The token travels in the query string, encoded like any other value, rather than in an
    // Authorization header.
    val url = URL("$apiBase/shared/rooms/${enc(code)}/events?token=${enc(token)}")
    return (url.openConnection() as HttpURLConnection).apply {
      setRequestProperty("Accept", "text/event-stream")
      connectTimeout = 15000
      // Zero disables the read timeout, so long idle gaps in the event stream do not end the read;
      // the caller connects, reads and disconnects this connection.
      readTimeout = 0
    }
  }
}
