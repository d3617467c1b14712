package com.zalmenex.party

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

// Three daemon threads fetch images, so a slow host never blocks the UI or keeps the process alive.
private val loader = Executors.newFixedThreadPool(3) { Thread(it, "remote-image").apply { isDaemon = true } }
private val main = Handler(Looper.getMainLooper())
// Decoded images by URL, sized in KB to an eighth of the heap, so rebinding a rail is instant.
private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
  override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024 + 1
}

/**
 * Loads [url] into this view off the main thread. The view remembers the URL it wants (tag
 * R.id.poster), so a recycled row bound to another title drops the older image when it arrives.
 * A blank URL, or a new one until it loads, shows the placeholder (the layouts put it in the
 * view's background); a failed load leaves it.
 */
fun ImageView.loadRemote(url: String) {
  val shown = getTag(R.id.poster)
  setTag(R.id.poster, url)
  if (url.isBlank()) { setImageDrawable(null); return }
  cache.get(url)?.let { setImageBitmap(it); return }
  if (shown != url) setImageDrawable(null)
  loader.execute {
    val bitmap = runCatching {
      val conn = URL(url).openConnection().apply { connectTimeout = 15000; readTimeout = 20000 }
      conn.getInputStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return@execute
    cache.put(url, bitmap)
    main.post { if (getTag(R.id.poster) == url) setImageBitmap(bitmap) }
  }
}
