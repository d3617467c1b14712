// Stands in for the app's own server (Session.apiBase, paths as Api.kt calls them): closed-beta gate (always refuses),
// sign-in, presence, friends and play invites, Shared Play rooms with chat, playback, voice relay and SSE events.
// Join rule: the host, members and users invited to that room join at once; anyone else joining a lobby, or a room
// whose host is not their friend, waits in the room's requests ({"status":"pending","code":...}) until the host decides.
package stubs

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class AppApi(private val seed: File) {
  private class User(val id: String, val username: String, val password: String, val displayName: String)
  private class Friendship(val id: String, val from: String, val to: String, var accepted: Boolean)
  private class Invite(val id: String, val from: String, val to: String, val roomCode: String, var status: String = "pending")
  private class Stream(val userId: String) { val queue = LinkedBlockingQueue<String>() }
  private class Room(val code: String, val sourceType: String, val host: String, val titleName: String, val quality: String, val infoHash: String) {
    var provider = ""
    var watchUrl = ""
    val members = LinkedHashSet<String>()
    val requests = LinkedHashSet<String>()
    val invited = HashSet<String>()
    var playing = false
    var position = 0.0
    var updatedBy = ""
    var updatedAt = 0L
    val messages = ArrayList<JSONObject>()
    val streams = ArrayList<Stream>()
  }

  private val users = LinkedHashMap<String, User>()
  private val tokens = HashMap<String, String>()
  private val seen = HashMap<String, Long>()
  private val friendships = ArrayList<Friendship>()
  private val invites = ArrayList<Invite>()
  private val rooms = LinkedHashMap<String, Room>()
  private var seq = 0
  private val end = "END"
  private val random = java.util.Random()

  init { reset() }

  @Synchronized fun reset() {
    closeAll()
    listOf(users, tokens, seen, rooms).forEach { it.clear() }
    friendships.clear(); invites.clear()
    val data = JSONObject(seed.readText())
    val list = data.getJSONArray("users")
    for (i in 0 until list.length()) list.getJSONObject(i).let {
      users[it.getString("id")] = User(it.getString("id"), it.getString("username"), it.getString("password"), it.getString("displayName"))
    }
    for (key in listOf("friends", "requests")) {
      val pairs = data.optJSONArray(key) ?: JSONArray()
      for (i in 0 until pairs.length()) pairs.getJSONArray(i).let {
        friendships += Friendship(next("f"), userId(it.getString(0)), userId(it.getString(1)), key == "friends")
      }
    }
  }

  @Synchronized fun closeAll() = rooms.values.toList().forEach { close(it) }

  @Synchronized fun userId(username: String): String =
    users.values.firstOrNull { it.username.equals(username, true) }?.id ?: throw ApiError(404, "No user named '$username'.")

  /** Signs a user in; a null [password] (test hook) skips the check. */
  @Synchronized fun login(username: String, password: String?): JSONObject {
    val user = users.values.firstOrNull { it.username.equals(username.trim(), true) }
    // 403, not 401: the JVM's HttpURLConnection (the app's host here) drops a 401's body for a
    // request sent in streaming mode, and the app shows the server's message.
    if (user == null || (password != null && password != user.password)) throw ApiError(403, "Wrong username or password.")
    val token = UUID.randomUUID().toString()
    tokens[token] = user.id
    return JSONObject().put("token", token).put("user", person(user.id))
  }

  fun handle(c: Call) {
    c.at("GET", "shared/rooms/*/events")?.let { return events(c, it[0]) }
    synchronized(this) { c.reply(route(c)) }
  }

  private fun route(c: Call): JSONObject {
    val me by lazy { auth(c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")) }
    c.at("GET", "beta/check")?.let { throw ApiError(403, "This device is not on the closed beta yet. Ask the team for an access code.") }
    c.at("POST", "beta/activate")?.let { throw ApiError(403, "That access code is not valid, or it was already used.") }
    c.at("POST", "auth/login")?.let {
      val body = c.json()
      if (body.optString("username").isBlank() || body.optString("password").isBlank()) throw ApiError(400, "Enter a username and password.")
      return login(body.getString("username"), body.getString("password"))
    }
    c.at("POST", "presence")?.let { seen[me] = System.currentTimeMillis(); return person(me) }
    // This machine's own (loopback) address only: nothing outside is named.
    c.at("GET", "voice/ice")?.let { me; return JSONObject().put("iceServers", JSONArray().put(JSONObject().put("urls", "stun:127.0.0.1:3478"))) }
    c.at("GET", "friends")?.let { return friendsOf(me) }
    c.at("POST", "friends")?.let { return requestFriend(me, c.json().optString("username").trim()) }
    c.at("POST", "friends/*/accept")?.let { (id) ->
      val f = friendships.firstOrNull { it.id == id && !it.accepted } ?: throw ApiError(404, "No such friend request.")
      if (f.to != me) throw ApiError(403, "Only the person asked can accept this request.")
      f.accepted = true
      return JSONObject().put("friendshipId", f.id).put("user", person(f.from))
    }
    c.at("DELETE", "friends/*")?.let { (id) ->
      if (!friendships.removeIf { it.id == id && me in listOf(it.from, it.to) }) throw ApiError(404, "No such friend or request.")
      return JSONObject()
    }
    c.at("POST", "friends/*/play")?.let { (userId) -> return invite(me, userId, c.json().optString("roomCode").trim()) }
    c.at("POST", "play-invites/*/accept")?.let { (id) ->
      val inv = pending(id)
      if (inv.to != me) throw ApiError(403, "Only the invited friend can accept.")
      if (inv.roomCode.isNotEmpty()) (rooms[inv.roomCode] ?: throw ApiError(404, "That room has closed.")).invited += me
      inv.status = "accepted"
      return JSONObject().put("id", inv.id).put("status", inv.status).put("roomCode", inv.roomCode)
    }
    c.at("POST", "play-invites/*/decline")?.let { (id) ->
      val inv = pending(id)
      if (me != inv.to && me != inv.from) throw ApiError(403, "That invite is not yours.")
      inv.status = "declined"
      return JSONObject().put("id", inv.id).put("status", inv.status)
    }
    c.at("POST", "shared/rooms")?.let { return create(me, c.json()) }
    c.at("GET", "shared/rooms")?.let {
      val mine = rooms.values.filter { me == it.host || me in it.members || me in it.invited || me in it.requests || friends(me, it.host) }
      return JSONObject().put("rooms", JSONArray(mine.map { roomJson(it) }))
    }
    c.at("PATCH", "shared/rooms/*")?.let { (code) ->
      val room = hosted(code, me)
      val body = c.json()
      val url = body.optString("watchUrl").trim()
      if (!url.startsWith("http")) throw ApiError(400, "watchUrl must be an http(s) address.")
      room.watchUrl = url
      body.optString("provider").takeIf { it.isNotBlank() }?.let { room.provider = it }
      return roomJson(room).also { emit(room, "room", it.toString()) }
    }
    c.at("DELETE", "shared/rooms/*")?.let { (code) -> close(hosted(code, me)); return JSONObject() }
    c.at("POST", "shared/rooms/*/join")?.let { (code) -> return join(me, room(code)) }
    c.at("POST", "shared/rooms/*/requests/*")?.let { (code, userId) ->
      val room = hosted(code, me)
      val action = c.json().optString("action")
      if (action != "accept" && action != "decline") throw ApiError(400, "action must be accept or decline.")
      if (!room.requests.remove(userId)) throw ApiError(404, "No pending request from that user.")
      if (action == "accept") { room.members += userId; emitMembers(room) }
      return roomJson(room)
    }
    c.at("POST", "shared/rooms/*/leave")?.let { (code) ->
      val room = room(code)
      room.requests -= me
      if (room.members.remove(me)) if (me == room.host || room.members.isEmpty()) close(room) else emitMembers(room)
      return JSONObject()
    }
    c.at("POST", "shared/rooms/*/control")?.let { (code) ->
      val room = member(code, me)
      val body = c.json()
      val action = body.optString("action")
      val at = body.optDouble("positionSeconds")
      if (action !in listOf("play", "pause", "seek")) throw ApiError(400, "action must be play, pause or seek.")
      if (at.isNaN() || at < 0) throw ApiError(400, "positionSeconds must be a number of seconds.")
      if (action != "seek") room.playing = action == "play"
      room.position = at; room.updatedBy = me; room.updatedAt = System.currentTimeMillis()
      return playback(room).also { emit(room, "playback", it.toString()) }
    }
    c.at("GET", "shared/rooms/*/messages")?.let { (code) -> return JSONObject().put("messages", JSONArray(member(code, me).messages)) }
    c.at("POST", "shared/rooms/*/messages")?.let { (code) ->
      val room = member(code, me)
      val text = c.json().optString("body").trim()
      if (text.isEmpty() || text.length > 2000) throw ApiError(400, "A message needs 1 to 2000 characters.")
      val msg = JSONObject().put("id", next("m")).put("userId", me).put("displayName", users.getValue(me).displayName)
        .put("body", text).put("at", System.currentTimeMillis())
      room.messages += msg
      return msg.also { emit(room, "chat", it.toString()) }
    }
    c.at("POST", "shared/rooms/*/voice")?.let { (code) ->
      val room = member(code, me)
      if (c.body.isBlank()) throw ApiError(400, "Empty voice message.")
      emit(room, "voice", c.body) { it != me }
      return JSONObject()
    }
    throw ApiError(404, "No such endpoint: ${c.method} /${c.parts.joinToString("/")}")
  }

  private fun next(prefix: String) = "$prefix${++seq}"

  private fun auth(token: String?): String {
    if (token.isNullOrBlank()) throw ApiError(401, "Sign in first.")
    return tokens[token] ?: throw ApiError(401, "Your session has expired. Sign in again.")
  }

  private fun person(id: String): JSONObject {
    val u = users.getValue(id)
    val online = System.currentTimeMillis() - (seen[id] ?: 0L) < 60_000
    return JSONObject().put("id", u.id).put("username", u.username).put("displayName", u.displayName)
      .put("online", online).put("loggedIn", tokens.containsValue(id))
  }

  private fun friends(a: String, b: String) = friendships.any { it.accepted && setOf(it.from, it.to) == setOf(a, b) }

  private fun friendsOf(me: String): JSONObject {
    val mine = friendships.filter { me == it.from || me == it.to }
    val other = { f: Friendship -> if (f.from == me) f.to else f.from }
    return JSONObject()
      .put("invites", JSONArray(invites.filter { (me == it.from || me == it.to) && it.status != "declined" }.map {
        JSONObject().put("id", it.id).put("incoming", it.to == me).put("status", it.status).put("roomCode", it.roomCode)
          .put("from", person(it.from)).put("to", person(it.to))
      }))
      .put("incoming", JSONArray(mine.filter { !it.accepted && it.to == me }.map { JSONObject().put("id", it.id).put("user", person(it.from)) }))
      .put("friends", JSONArray(mine.filter { it.accepted }.map { JSONObject().put("friendshipId", it.id).put("user", person(other(it))) }))
      .put("outgoing", JSONArray(mine.filter { !it.accepted && it.from == me }.map { JSONObject().put("id", it.id).put("user", person(it.to)) }))
  }

  private fun requestFriend(me: String, username: String): JSONObject {
    if (username.isEmpty()) throw ApiError(400, "Enter a username.")
    val them = userId(username)
    if (them == me) throw ApiError(400, "You can't add yourself.")
    val existing = friendships.firstOrNull { setOf(it.from, it.to) == setOf(me, them) }
    when {
      existing == null -> friendships += Friendship(next("f"), me, them, false)
      existing.accepted -> throw ApiError(409, "You are already friends.")
      existing.from == me -> throw ApiError(409, "Request already sent.")
      else -> existing.accepted = true // they asked first: this accepts
    }
    val f = friendships.first { setOf(it.from, it.to) == setOf(me, them) }
    return JSONObject().put("id", f.id).put("status", if (f.accepted) "accepted" else "pending").put("user", person(them))
  }

  private fun invite(me: String, userId: String, code: String): JSONObject {
    if (userId !in users) throw ApiError(404, "No such user.")
    if (!friends(me, userId)) throw ApiError(403, "You can only invite friends.")
    val roomCode = if (code.isEmpty()) "" else member(code, me).code
    val inv = Invite(next("i"), me, userId, roomCode).also { invites += it }
    return JSONObject().put("id", inv.id).put("status", inv.status).put("roomCode", roomCode).put("to", person(userId))
  }

  private fun pending(id: String): Invite {
    val inv = invites.firstOrNull { it.id == id } ?: throw ApiError(404, "No such invite.")
    if (inv.status != "pending") throw ApiError(409, "This invite was already ${inv.status}.")
    return inv
  }

  private fun create(me: String, body: JSONObject): JSONObject {
    val type = body.optString("sourceType")
    val title = body.optString("titleName").trim()
    val hash = body.optString("infoHash").trim().lowercase()
    val url = body.optString("watchUrl").trim()
    when (type) {
      "library" -> if (!hash.matches(Regex("[0-9a-f]{40}"))) throw ApiError(400, "infoHash must be 40 hex digits.")
      "external" -> if (!url.startsWith("http")) throw ApiError(400, "watchUrl must be an http(s) address.")
      "lobby" -> if (title.isEmpty()) throw ApiError(400, "Give the lobby a title.")
      else -> throw ApiError(400, "sourceType must be library, external or lobby.")
    }
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    var code: String
    // java.util.Random, not kotlin.random: Kotlin's first use probes android.os.Build, which breaks under Robolectric.
    do code = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") while (code in rooms)
    val room = Room(code, type, me, title, body.optString("quality"), hash)
    room.watchUrl = url
    room.provider = body.optString("provider")
    room.members += me
    rooms[code] = room
    return roomJson(room)
  }

  private fun room(code: String) = rooms[code.uppercase()] ?: throw ApiError(404, "No room with code $code.")

  private fun hosted(code: String, me: String) =
    room(code).also { if (it.host != me) throw ApiError(403, "Only the host can do that.") }

  private fun member(code: String, me: String) =
    room(code).also { if (me !in it.members) throw ApiError(403, "Join the room first.") }

  private fun join(me: String, room: Room): JSONObject {
    if (me !in room.members) {
      val ask = me != room.host && me !in room.invited && (room.sourceType == "lobby" || !friends(me, room.host))
      if (ask) {
        room.requests += me
        return JSONObject().put("status", "pending").put("code", room.code)
      }
      room.requests -= me
      room.members += me
      emitMembers(room)
    }
    return roomJson(room)
  }

  private fun roomJson(r: Room): JSONObject = JSONObject()
    .put("code", r.code).put("sourceType", r.sourceType).put("hostUserId", r.host)
    .put("titleName", r.titleName).put("quality", r.quality)
    .put("infoHash", r.infoHash).put("provider", r.provider).put("watchUrl", r.watchUrl)
    .put("members", members(r)).put("playback", playback(r))
    .put("requests", JSONArray(r.requests.map { JSONObject().put("userId", it).put("displayName", users.getValue(it).displayName) }))

  private fun members(r: Room) =
    JSONArray(r.members.map { JSONObject().put("id", it).put("displayName", users.getValue(it).displayName) })

  /** Playback state; while playing, the position runs on from the last update. */
  private fun playback(r: Room): JSONObject {
    val run = if (r.playing) (System.currentTimeMillis() - r.updatedAt) / 1000.0 else 0.0
    return JSONObject().put("playing", r.playing).put("positionSeconds", r.position + run).put("updatedByUserId", r.updatedBy)
  }

  private fun emitMembers(r: Room) = emit(r, "members", members(r).toString())

  private fun frame(name: String, data: String) =
    "event: $name\n" + data.lines().joinToString("") { "data: $it\n" } + "\n"

  private fun emit(r: Room, name: String, data: String, to: (String) -> Boolean = { true }) {
    val text = frame(name, data)
    r.streams.filter { to(it.userId) }.forEach { it.queue += text }
  }

  private fun close(r: Room) {
    rooms.remove(r.code)
    invites.removeIf { it.roomCode == r.code }
    emit(r, "room", JSONObject().put("code", r.code).put("hostUserId", r.host).put("closed", true).toString())
    r.streams.forEach { it.queue += end }
  }

  /** GET /shared/rooms/{code}/events?token=: a text/event-stream held open; a ping comment every 15 s. */
  private fun events(c: Call, code: String) {
    val stream = synchronized(this) {
      val me = auth(c.query["token"] ?: c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
      val room = member(code, me)
      Stream(me).also {
        room.streams += it
        it.queue += frame("members", members(room).toString())
        if (room.updatedBy.isNotEmpty()) it.queue += frame("playback", playback(room).toString())
      }
    }
    c.ex.responseHeaders.set("Content-Type", "text/event-stream")
    c.ex.responseHeaders.set("Cache-Control", "no-cache")
    c.ex.sendResponseHeaders(200, 0)
    val out = c.ex.responseBody
    try {
      while (true) {
        val text = stream.queue.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
        if (text === end) break
        out.write(text.toByteArray()); out.flush()
      }
    } catch (_: IOException) {
    } catch (_: InterruptedException) {
    } finally {
      synchronized(this) { rooms[code.uppercase()]?.streams?.remove(stream) }
      runCatching { out.close() }
    }
  }
}
