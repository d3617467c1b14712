// Stands in for the app server's catalog and TMDB look-ups (data/catalog.json, data/tmdb.json), the image host
// (a plain PNG drawn per name) and the online subtitle service SubtitleSearch uses (data/subtitles.json + .srt).
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

class Library(private val dataDir: File, private val base: String, torrents: Torrents) {
  private val catalog = JSONArray()
  private val tmdb = JSONObject(File(dataDir, "tmdb.json").readText()).getJSONArray("results")
  private val subtitles = JSONObject(File(dataDir, "subtitles.json").readText()).getJSONArray("subtitles")

  init {
    // Each copy becomes a real torrent of the sample files; its hash and .torrent address come from what was built.
    val movies = JSONObject(File(dataDir, "catalog.json").readText()).getJSONArray("movies")
    for (i in 0 until movies.length()) {
      val m = movies.getJSONObject(i)
      val copies = JSONArray()
      val spec = m.optJSONArray("copies") ?: JSONArray()
      for (j in 0 until spec.length()) spec.getJSONObject(j).let { c ->
        val files = (0 until c.getJSONArray("files").length()).map { File(dataDir, c.getJSONArray("files").getString(it)) }
        val t = torrents.build(c.getString("name"), files, c.optBoolean("served", true))
        copies.put(JSONObject().put("quality", c.getString("quality")).put("size", size(t.size)).put("hash", t.hash)
          .put("torrent", "$base/torrents/${t.hash}.torrent"))
      }
      catalog.put(JSONObject().put("id", m.getString("id")).put("title", m.getString("title")).put("year", m.getInt("year"))
        .put("backdrop", image(m.getString("backdrop"))).put("poster", image(m.getString("poster")))
        .put("rating", m.getDouble("rating")).put("genres", m.getJSONArray("genres")).put("overview", m.optString("overview"))
        .put("copies", copies))
    }
  }

  fun handle(c: Call) {
    c.at("GET", "catalog")?.let { return c.reply(JSONObject().put("movies", catalog)) }
    c.at("GET", "tmdb/search")?.let {
      val words = c.query["query"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
      if (words.isEmpty()) throw ApiError(400, "query is required.")
      val hits = entries(tmdb).filter { e -> words.all { it in e.getString("title").lowercase() } }.map {
        JSONObject().put("mediaType", it.getString("mediaType")).put("tmdbId", it.getInt("tmdbId")).put("title", it.getString("title"))
          .put("overview", it.optString("overview")).put("year", it.getInt("year")).put("rating", it.getDouble("rating"))
          .put("poster", image(it.getString("poster")))
      }
      return c.reply(JSONObject().put("results", JSONArray(hits)))
    }
    c.at("GET", "tmdb/backdrop")?.let {
      val title = c.query["title"].orEmpty().trim()
      val year = c.query["year"]?.toIntOrNull() ?: 0
      if (title.isEmpty()) throw ApiError(400, "title is required.")
      val hit = entries(tmdb).firstOrNull { it.getString("title").equals(title, true) && (year == 0 || it.getInt("year") == year) }
      return c.reply(JSONObject().put("backdrop", hit?.optString("backdrop")?.takeIf { it.isNotEmpty() }?.let(::image) ?: ""))
    }
    c.at("GET", "images/*")?.let { (file) ->
      val name = file.removeSuffix(".png")
      if (!file.endsWith(".png") || !name.matches(Regex("[a-z0-9-]+"))) throw ApiError(404, "No image $file.")
      return c.send(200, png(name), "image/png")
    }
    c.at("GET", "subtitles/search")?.let {
      val id = c.query["movieId"].orEmpty()
      val title = c.query["title"].orEmpty().trim()
      if (id.isEmpty() && title.isEmpty()) throw ApiError(400, "Give a movieId or a title.")
      val hits = entries(subtitles).filter { (id.isNotEmpty() && it.getString("movieId") == id) || (title.isNotEmpty() && it.getString("title").equals(title, true)) }
      return c.reply(JSONObject().put("results", JSONArray(hits.map {
        JSONObject().put("label", it.getString("label")).put("language", it.getString("language"))
          .put("url", "$base/subtitles/files/${it.getString("file")}")
      })))
    }
    c.at("GET", "subtitles/files/*")?.let { (name) ->
      if (entries(subtitles).none { it.getString("file") == name }) throw ApiError(404, "No subtitle file $name.")
      return c.send(200, File(dataDir, name).readBytes(), "application/x-subrip; charset=utf-8")
    }
    throw ApiError(404, "No such endpoint: ${c.method} /${c.parts.joinToString("/")}")
  }

  private fun entries(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

  private fun image(name: String) = "$base/images/$name.png"

  private fun size(bytes: Long) = if (bytes < 1 shl 20) "${(bytes + 1023) / 1024} KB" else "%.1f MB".format(bytes / 1048576.0)

  /** A solid PNG (posters 2:3, others 16:9) whose colour comes from the name, with a darker lower third. */
  private fun png(name: String): ByteArray {
    val (w, h) = if (name.endsWith("poster")) 120 to 180 else 320 to 180
    val hash = name.hashCode()
    val rgb = intArrayOf(40 + (hash and 0x9f), 40 + (hash shr 8 and 0x9f), 40 + (hash shr 16 and 0x9f))
    val raw = ByteArrayOutputStream()
    for (y in 0 until h) {
      raw.write(0)
      repeat(w) { rgb.forEach { raw.write(if (y > h * 2 / 3) it / 2 else it) } }
    }
    val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
      val body = type.toByteArray() + data
      out.write(ByteBuffer.allocate(4).putInt(data.size).array())
      out.write(body)
      out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", idat)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
  }
}
