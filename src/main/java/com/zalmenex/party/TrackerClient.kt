/*
 * Serves bt's HTTP and HTTPS tracker announces: module registers this factory, each request
 * builder call runs announce with its event, and announce sends one GET and turns the bencoded
 * reply into an ok, failure or exceptional TrackerResponse. Nothing is kept between calls.
 */
package com.zalmenex.party

import bt.bencoding.serializers.BEParser
import bt.metainfo.TorrentId
import bt.module.ServiceModule
import bt.runtime.Config
import bt.service.IdentityService
import bt.tracker.CompactPeerInfo
import bt.tracker.Tracker
import bt.tracker.TrackerFactory
import bt.tracker.TrackerRequestBuilder
import bt.tracker.TrackerResponse
import com.google.inject.Inject
import com.google.inject.Module
import java.net.HttpURLConnection
import java.net.URL

/**
 * bt's HTTP tracker client over HttpURLConnection. bt-http-tracker-client needs Apache HttpClient
 * 4.5, which clashes with the org.apache.http classes of older Android (and of Robolectric's
 * android-all). Compact peer lists only.
 */
internal class TrackerClient @Inject constructor(
  private val ids: IdentityService,
  private val config: Config,
) : TrackerFactory {
  companion object {
    /** The runtime module that serves http:// and https:// announce URLs. */
    val module = Module { ServiceModule.extend(it).addTrackerFactory(TrackerClient::class.java, "http", "https") }
  }

  /**
   * close has nothing to release, as each announce opens and disconnects its own connection.
   */
  override fun getTracker(url: String): Tracker = object : Tracker {
    override fun close() {}

    override fun request(id: TorrentId): TrackerRequestBuilder = object : TrackerRequestBuilder(id) {
      override fun start() = announce(url, this, "started")
      override fun stop() = announce(url, this, "stopped")
      override fun complete() = announce(url, this, "completed")
      // A plain query sends no event parameter.
      override fun query() = announce(url, this, null)
    }
  }

  /**
   * Any exception, whether from the connection, the parser or a cast, is returned as an
   * exceptional response rather than thrown.
   */
  private fun announce(url: String, request: TrackerRequestBuilder, event: String?): TrackerResponse = try {
    val query = "info_hash=${escape(request.torrentId.bytes)}&peer_id=${escape(ids.localPeerId.bytes)}" +
      "&port=${config.acceptorPort}&uploaded=0&downloaded=0&left=1&compact=1" +
      "&numwant=${request.numWant ?: config.numberOfPeersToRequestFromTracker}" + (event?.let { "&event=$it" } ?: "")
    // An announce URL that already has a query gets the parameters after '&'.
    val conn = URL(url + (if ('?' in url) "&" else "?") + query).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 15_000
    val answer = try { conn.inputStream.use { BEParser(it.readBytes()).use { p -> p.readMap().value } } } finally { conn.disconnect() }
    val failure = answer["failure reason"]?.value as ByteArray?
    if (failure != null) TrackerResponse.failure(String(failure)) else TrackerResponse.ok().apply {
      // A reply without an interval falls back to 60.
      interval = (answer["interval"]?.value as Number?)?.toInt() ?: 60
      setPeers(CompactPeerInfo(answer["peers"]?.value as? ByteArray ?: ByteArray(0), CompactPeerInfo.AddressType.IPV4))
    }
  } catch (e: Exception) {
    TrackerResponse.exceptional(e)
  }

  /**
   * Percent-encodes every byte as two upper-case hex digits. Formatter treats a negative Byte as
   * unsigned, so -1 becomes %FF.
   */
  private fun escape(bytes: ByteArray) = bytes.joinToString("") { "%%%02X".format(it) }
}
