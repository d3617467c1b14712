package com.zalmenex.party

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Online subtitle search and download, plus the local subtitle files beside a video. */
object SubtitleSearch {
  /** The subtitle service's address (runs and tests point it at the stub). */
  var service: String = "http://localhost:8080/subtitles"

  private val EXTENSIONS = setOf("srt", "vtt", "ass", "ssa")
  // Also the cap of PlayerActivity's file import.
  const val MAX_BYTES = 4_000_000

  /** [language] is the display name ("Spanish"); [code] ("es") names the saved file. */
  data class Hit(val label: String, val language: String, val url: String, val code: String)

  /** Blocking. Throws with a readable message when the service fails. */
  fun search(movieId: String, title: String): List<Hit> {
    val json = try {
      Api.subtitles(service, movieId, title)
    } catch (e: IOException) {
      throw IOException("Subtitle search is not reachable right now.", e)
    }
    val results = json.optJSONArray("results") ?: return emptyList()
    return (0 until results.length()).mapNotNull { results.optJSONObject(it) }
      .filter { it.optString("url").isNotBlank() }
      .map {
        val (code, name) = language(it.optString("language"))
        // A relative url is read under the service address.
        val url = URL(URL(service.trimEnd('/') + "/"), it.optString("url")).toString()
        Hit(it.optString("label").ifBlank { name }, name, url, code)
      }
  }

  /** Blocking. Writes the hit as "<video name>.<code>.<ext>" beside [video], replacing an older one. */
  fun save(hit: Hit, video: File): File {
    val conn = (URL(hit.url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15000
      readTimeout = 20000
    }
    val bytes = try {
      if (conn.responseCode !in 200..299) throw IOException("That subtitle could not be downloaded (${conn.responseCode}).")
      conn.inputStream.use { it.readBytes() }
    } finally {
      conn.disconnect()
    }
    if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw IOException("That subtitle file is empty or too large.")
    val ext = hit.url.substringBefore('?').substringAfterLast('.').lowercase(Locale.ROOT).takeIf { it in EXTENSIONS } ?: "srt"
    val tag = hit.code.ifBlank { "sub" }
    return File(video.parentFile, "${video.nameWithoutExtension}.$tag.$ext").apply { writeBytes(bytes) }
  }

  /** Writes a picked file beside [video] under its own name; an unknown extension becomes .srt. */
  fun importFile(bytes: ByteArray, name: String, video: File): File {
    val clean = name.substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|]"), "_").trim()
    val ext = clean.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it in EXTENSIONS } ?: "srt"
    val base = (if (clean.contains('.')) clean.substringBeforeLast('.') else clean).ifBlank { video.nameWithoutExtension }
    var target = File(video.parentFile, "$base.$ext")
    // Never overwrite the video itself.
    if (target.canonicalPath == video.canonicalPath) target = File(video.parentFile, "$base.sub.$ext")
    target.writeBytes(bytes)
    return target
  }

  /**
   * Moves every cue time of an SRT, VTT or ASS/SSA file by [deltaMs] (never below zero) and
   * rewrites it in place. Throws when the file has no cue times.
   */
  fun shift(file: File, deltaMs: Long) {
    // Latin-1 maps each byte to one char, so any encoding survives the round trip untouched.
    val lines = file.readText(Charsets.ISO_8859_1).split("\n")
    var found = 0
    val out = lines.map { line ->
      when {
        // SRT and VTT: "00:00:01,000 --> 00:00:02,500" or "00:01.000 --> 00:02.500".
        "-->" in line -> CUE.replace(line) { m ->
          found++
          val (h, mm, ss, sep, ms) = m.destructured
          val t = ((h.ifEmpty { "0" }.toLong() * 60 + mm.toLong()) * 60 + ss.toLong()) * 1000 + ms.toLong()
          val n = (t + deltaMs).coerceAtLeast(0)
          val clock = "%02d:%02d".format(n / 60_000 % 60, n / 1000 % 60)
          // A VTT time without hours keeps that form until it reaches an hour.
          if (h.isEmpty() && n < 3_600_000) "$clock$sep%03d".format(n % 1000)
          else "%02d:$clock$sep%03d".format(n / 3_600_000, n % 1000)
        }
        // ASS/SSA: the Start and End fields of each event, "0:00:01.00" in centiseconds.
        line.startsWith("Dialogue:") || line.startsWith("Comment:") -> {
          var fields = 0
          ASS.replace(line) { m ->
            if (fields++ >= 2) return@replace m.value
            found++
            val (h, mm, ss, cs) = m.destructured
            val t = ((h.toLong() * 60 + mm.toLong()) * 60 + ss.toLong()) * 1000 + cs.toLong() * 10
            val n = (t + deltaMs).coerceAtLeast(0)
            "%d:%02d:%02d.%02d".format(n / 3_600_000, n / 60_000 % 60, n / 1000 % 60, n % 1000 / 10)
          }
        }
        else -> line
      }
    }
    if (found == 0) throw IOException("No subtitle timings were found in ${file.name}.")
    file.writeBytes(out.joinToString("\n").toByteArray(Charsets.ISO_8859_1))
  }

  private val CUE = Regex("(?:(\\d+):)?(\\d{2}):(\\d{2})([,.])(\\d{3})")
  private val ASS = Regex("(\\d+):(\\d{2}):(\\d{2})\\.(\\d{2})")

  /** A code ("es", "spa") or a name ("Spanish") from the service, as (code, English name). */
  private fun language(value: String): Pair<String, String> {
    val v = value.trim()
    if (v.isEmpty()) return "" to "Other"
    if (v.length <= 3) {
      val code = v.lowercase(Locale.ROOT)
      return code to Locale(code).getDisplayLanguage(Locale.ENGLISH).ifBlank { v }
    }
    val code = Locale.getISOLanguages().firstOrNull { Locale(it).getDisplayLanguage(Locale.ENGLISH).equals(v, true) }
    return (code ?: v.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)) to v
  }
}
