// Stands in for every outside server the app talks to, on 127.0.0.1 only: one HTTP server for the app's API
// (AppApi.kt), the catalog, TMDB look-ups, images and subtitles (Library.kt), .torrent files and the tracker,
// plus a bt seeder (Torrents.kt). Data: stubs/data. Sample movie ids: night-harbor (480p/720p/1080p, video + .srt),
// paper-comets (720p, video only), long-field (no copies), static-bloom (1080p whose .torrent 404s).
// Users: alice/alice-pass, bob/bob-pass, carol/carol-pass (alice and bob are friends; carol asked alice).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class ApiError(val status: Int, message: String) : Exception(message)

/** One request: decoded path parts, query and body, and the ways to answer it. */
class Call(val ex: HttpExchange) {
  val method: String = ex.requestMethod.uppercase()
  val parts = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
  val rawQuery: String = ex.requestURI.rawQuery ?: ""
  val query = params("UTF-8")
  val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }

  /** Query values decoded with [charset] (ISO-8859-1 keeps binary values such as info_hash byte for byte). */
  fun params(charset: String): Map<String, String> = rawQuery.split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), charset) to URLDecoder.decode(it.substringAfter('=', ""), charset) }

  fun json(): JSONObject = if (body.isBlank()) JSONObject() else try {
    JSONObject(body)
  } catch (_: JSONException) {
    throw ApiError(400, "The request body is not a JSON object.")
  }

  /** The "*" parts of [pattern] when method and path match it, else null. */
  fun at(method: String, pattern: String): List<String>? {
    val p = pattern.split('/')
    if (method != this.method || p.size != parts.size) return null
    val out = ArrayList<String>()
    for (i in p.indices) if (p[i] == "*") out += parts[i] else if (p[i] != parts[i]) return null
    return out
  }

  fun send(status: Int, bytes: ByteArray, type: String) {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
  }

  fun reply(o: JSONObject, status: Int = 200) = send(status, o.toString().toByteArray(), "application/json; charset=utf-8")
}

class StubServer private constructor(port: Int, dataDir: File) {
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
  private val work = Files.createTempDirectory("rivu-stubs").toFile()
  val base = "http://127.0.0.1:${http.address.port}"
  private val app = AppApi(File(dataDir, "users.json"))
  private val torrents = Torrents(base, work)
  private val library = Library(dataDir, base, torrents)

  init {
    http.executor = pool
    http.createContext("/") { ex ->
      val c = Call(ex)
      try {
        when (c.parts.firstOrNull()) {
          "catalog", "tmdb", "images", "subtitles" -> library.handle(c)
          "torrents", "announce" -> torrents.handle(c)
          else -> app.handle(c)
        }
      } catch (e: ApiError) {
        runCatching { c.reply(JSONObject().put("error", e.message), e.status) }
      } catch (e: Exception) {
        runCatching { c.reply(JSONObject().put("error", e.toString()), 500) }
      } finally {
        ex.close()
      }
    }
    http.start()
  }

  /** Test hook: signs [username] in and returns a fresh token, to act as that user over HTTP. */
  fun tokenFor(username: String): String = app.login(username, null).getString("token")

  /** Test hook: the id of a seeded user. */
  fun userId(username: String): String = app.userId(username)

  /** Test hook: forgets all rooms, invites, tokens and presence, and reloads the seeded users and friends. */
  fun reset() = app.reset()

  fun stop() {
    app.closeAll()
    torrents.stop()
    http.stop(0)
    pool.shutdownNow()
    work.deleteRecursively()
  }

  companion object {
    fun start(port: Int = 0, dataDir: File = File("stubs/data")): StubServer =
      StubServer(port, dataDir).also { it.torrents.seed() }
  }
}

/** Runs the stubs alone: `stubs.StubServerKt [port]` (default 8080) from the repo root. */
fun main(args: Array<String>) {
  val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 8080)
  Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
  println("Stub servers on ${server.base} (Ctrl-C stops)")
  Thread.currentThread().join()
}
