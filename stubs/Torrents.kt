// Stands in for public BitTorrent trackers and peers: builds a .torrent per catalog copy from the sample files,
// serves it at /torrents/<hash>.torrent, answers /announce as an HTTP tracker (compact peers) and seeds every
// served copy with a bt 1.10 client on 127.0.0.1 (no DHT, no local discovery, plaintext only). The seeder has no
// tracker client (bt's uses Apache HttpClient, which android-all shadows): it is entered in the swarm directly.
package stubs

import bt.Bt
import bt.data.file.FileSystemStorage
import bt.metainfo.MetadataService
import bt.protocol.crypto.EncryptionPolicy
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

class Torrents(private val base: String, work: File) {
  /** A built torrent: [files] are (path in the torrent, source file); one file is stored without a folder. */
  class Built(val name: String, val hash: String, val bytes: ByteArray, val info: ByteArray, val size: Long, val served: Boolean, val files: List<Pair<String, File>>)
  private class Peer(val ip: ByteArray, val port: Int, val seen: Long)

  private val built = LinkedHashMap<String, Built>()
  private val peers = HashMap<String, LinkedHashMap<String, Peer>>()
  private val seedDir = File(work, "seed")
  private var runtime: BtRuntime? = null
  private val clients = ArrayList<BtClient>()

  /** Builds the torrent of [files] named [name] (several files share a folder [name], each renamed after it). */
  fun build(name: String, files: List<File>, served: Boolean): Built {
    val named = if (files.size == 1) listOf(name to files[0]) else files.map { "$name.${it.name.substringAfter('.')}" to it }
    val data = named.fold(ByteArray(0)) { acc, f -> acc + f.second.readBytes() }
    val piece = 16384
    val pieces = ByteArrayOutputStream()
    for (at in data.indices step piece) pieces.write(sha1(data.copyOfRange(at, minOf(at + piece, data.size))))
    val info = mutableMapOf<String, Any>("name" to name, "piece length" to piece, "pieces" to pieces.toByteArray())
    if (named.size == 1) info["length"] = data.size
    else info["files"] = named.map { mapOf("length" to it.second.length(), "path" to listOf(it.first)) }
    val hash = sha1(bencode(info)).joinToString("") { "%02x".format(it) }
    val torrent = bencode(mapOf("announce" to "$base/announce", "info" to info, "created by" to "rivu stubs"))
    return Built(name, hash, torrent, bencode(mapOf("info" to info)), data.size.toLong(), served, named).also { built[hash] = it }
  }

  fun handle(c: Call) {
    c.at("GET", "torrents/*")?.let { (file) ->
      val t = built[file.removeSuffix(".torrent").lowercase()]?.takeIf { it.served && file.endsWith(".torrent") }
        ?: throw ApiError(404, "No torrent $file.")
      return c.send(200, t.bytes, "application/x-bittorrent")
    }
    c.at("GET", "announce")?.let { return c.send(200, announce(c), "text/plain") }
    throw ApiError(404, "No such endpoint: ${c.method} /${c.parts.joinToString("/")}")
  }

  /** BEP 3 announce: remembers the peer per info hash and answers the others as 6-byte compact entries. */
  private fun announce(c: Call): ByteArray {
    val q = c.params("ISO-8859-1")
    val hash = q["info_hash"]?.toByteArray(Charsets.ISO_8859_1)?.joinToString("") { "%02x".format(it) }
    val peerId = q["peer_id"]
    val port = q["port"]?.toIntOrNull()
    fun fail(why: String) = bencode(mapOf("failure reason" to why))
    if (hash == null || peerId == null || port == null || port !in 1..65535) return fail("info_hash, peer_id and port are required")
    if (built[hash]?.served != true) return fail("unknown torrent")
    // Peers are on this machine: take a loopback "ip" literal if given, else the caller's address.
    val ip = q["ip"]?.takeIf { it.matches(Regex("127\\.\\d+\\.\\d+\\.\\d+")) }?.let { InetAddress.getByName(it) }
      ?: (c.ex.remoteAddress.address as? Inet4Address) ?: InetAddress.getByName("127.0.0.1")
    synchronized(peers) {
      val now = System.currentTimeMillis()
      val swarm = peers.getOrPut(hash) { LinkedHashMap() }
      swarm.values.removeIf { now - it.seen > 600_000 }
      if (q["event"] == "stopped") swarm.remove(peerId) else swarm[peerId] = Peer(ip.address, port, now)
      val others = swarm.filterKeys { it != peerId }.values
      val compact = ByteArrayOutputStream()
      others.forEach { compact.write(it.ip); compact.write(it.port shr 8); compact.write(it.port and 0xff) }
      return bencode(mapOf("interval" to 30, "complete" to others.size, "incomplete" to 0, "peers" to compact.toByteArray()))
    }
  }

  /** Seeds every served torrent from a copy of its files; returns once each one has checked its data (or after 20 s). */
  fun seed() {
    val served = built.values.filter { it.served }
    if (served.isEmpty()) return
    for (t in served) for ((path, src) in t.files) src.copyTo(File(seedDir, if (t.files.size == 1) path else "${t.name}/$path"), true)
    val port = freePort()
    val rt = BtRuntime.builder(config(port)).disableLocalServiceDiscovery().disableAutomaticShutdown().build()
    runtime = rt
    val ready = CountDownLatch(served.size)
    for (t in served) {
      // Given without "announce", so the client needs no tracker; same info dict, so same info hash.
      val client = Bt.client(rt).storage(FileSystemStorage(seedDir.toPath())).torrent(Supplier { MetadataService().fromByteArray(t.info) }).build()
      clients += client
      var done = false
      client.startAsync({ if (!done && it.piecesTotal > 0 && it.piecesRemaining == 0) { done = true; ready.countDown() } }, 100)
      synchronized(peers) { peers.getOrPut(t.hash) { LinkedHashMap() }["-stub-seeder-"] = Peer(byteArrayOf(127, 0, 0, 1), port, Long.MAX_VALUE / 2) }
    }
    ready.await(20, TimeUnit.SECONDS)
  }

  fun stop() {
    clients.forEach { runCatching { it.stop() } }
    runCatching { runtime?.shutdown() }
  }

  companion object {
    /** The bt settings that work here: loopback acceptor on a free port, plaintext, quick tracker and peer retries. */
    fun config(port: Int) = Config().apply {
      acceptorAddress = InetAddress.getLoopbackAddress()
      acceptorPort = port
      encryptionPolicy = EncryptionPolicy.REQUIRE_PLAINTEXT
      trackerQueryInterval = Duration.ofSeconds(30)
      peerDiscoveryInterval = Duration.ofSeconds(1)
      peerConnectionRetryInterval = Duration.ofSeconds(1)
    }

    fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    fun sha1(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(b)

    /** Bencodes strings, byte arrays, numbers, lists and maps (keys sorted). */
    fun bencode(v: Any, out: ByteArrayOutputStream = ByteArrayOutputStream()): ByteArray {
      fun bytes(b: ByteArray) { out.write("${b.size}:".toByteArray()); out.write(b) }
      when (v) {
        is ByteArray -> bytes(v)
        is String -> bytes(v.toByteArray())
        is Number -> out.write("i${v.toLong()}e".toByteArray())
        is List<*> -> { out.write('l'.code); v.forEach { bencode(it!!, out) }; out.write('e'.code) }
        is Map<*, *> -> {
          out.write('d'.code)
          v.entries.sortedBy { it.key as String }.forEach { bytes((it.key as String).toByteArray()); bencode(it.value!!, out) }
          out.write('e'.code)
        }
        else -> error("cannot bencode $v")
      }
      return out.toByteArray()
    }
  }
}
