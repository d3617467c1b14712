/*
 * Tests Shared Play flows with alice signed in on the device while other users act through Api
 * calls on the stub server. Screens open through launch; started activities are caught by draining
 * Robolectric's started-activity queue until one of the wanted class appears, and every wait goes
 * through waitFor, which fails with "timed out". partyWithBob opens a party from room JSON fetched
 * before the guest joined, so the member line can only come from the live stream. The tests cover
 * the site list, joining by code, lobbies, join requests, staying on a site, friend invites and
 * voice signalling.
 */
package com.zalmenex.party

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shared Play against the stub API; Bob and Carol act over HTTP. */
@RunWith(RobolectricTestRunner::class)
class SharedPlayTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val base get() = TestEnv.server.base
  /**
   * Read from Session on each use; !! fails at once if setUp's sign-in saved no token.
   */
  private val alice get() = Session.token(app)!!
  /**
   * Fetched on first use and then kept for the rest of the test.
   */
  private val bob by lazy { TestEnv.server.tokenFor("bob") }
  private val watch = "https://m.youtube.com/watch?v=abc"

  @Before fun setUp() {
    TestEnv.point(app)
    TestEnv.unlock(app)
    TestEnv.signIn(app, "alice")
  }

  @Test fun sitesOpenPartyAndJoinByCode() {
    val home = launch(HomeActivity::class.java)
    val sites = list(home)
    assertEquals(8, sites.adapter!!.itemCount)
    // findViewHolderForAdapterPosition needs laid-out rows, which list provides.
    sites.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    val site = started(PartyActivity::class.java)
    assertEquals("netflix", site.getStringExtra(PartyActivity.EXTRA_PROVIDER))
    assertEquals("https://www.netflix.com/login", site.getStringExtra(PartyActivity.EXTRA_URL))
    // A site opened straight from the list has no room to attach to.
    assertFalse(site.hasExtra(PartyActivity.EXTRA_ATTACH))

    home.findViewById<View>(R.id.join).performClick()
    // An empty code is rejected on the screen and starts nothing.
    assertEquals("Enter a room code first.", home.text(R.id.status))
    val code = Api.createParty(base, bob, "youtube", watch).getString("code")
    home.findViewById<EditText>(R.id.roomCode).setText(code)
    home.findViewById<View>(R.id.join).performClick()
    val party = started(PartyActivity::class.java)
    assertEquals(watch, party.getStringExtra(PartyActivity.EXTRA_URL))
    // The room extra holds the room as JSON text.
    assertEquals(code, JSONObject(party.getStringExtra(PartyActivity.EXTRA_ROOM)!!).getString("code"))
  }

  @Test fun libraryRoomPlaysTheDownloadInTheRoom() {
    val hash = "ab".repeat(20)
    // Only the extras of the started player are checked, so the file just has to exist at this
    // path.
    val file = File(app.filesDir, "movies/night-harbor/Night.Harbor.mp4").apply { parentFile!!.mkdirs(); writeText("video") }
    val job = JSONObject().put("movieId", "night-harbor").put("title", "Night Harbor").put("hash", hash)
      .put("quality", "720p").put("status", "done").put("progress", 1.0)
    // The job is written straight into the downloads preferences as a one-element JSON array under
    // "jobs".
    app.getSharedPreferences("rivu-downloads", Context.MODE_PRIVATE).edit().putString("jobs", JSONArray().put(job).toString()).commit()
    // The room names only the hash, so joining must resolve the local file by matching the hash of
    // the saved job.
    val code = Api.createLibraryRoom(base, bob, hash, "Night Harbor", "720p").getString("code")
    val home = launch(HomeActivity::class.java)
    home.findViewById<EditText>(R.id.roomCode).setText(code)
    home.findViewById<View>(R.id.join).performClick()
    val player = started(PlayerActivity::class.java)
    assertEquals(code, player.getStringExtra(PlayerActivity.EXTRA_ROOM))
    assertEquals(file.absolutePath, player.getStringExtra(PlayerActivity.EXTRA_PATH))
    assertEquals(hash, player.getStringExtra(PlayerActivity.EXTRA_HASH))
  }

  @Test fun lobbyStartsOnTheSitePage() {
    val home = launch(HomeActivity::class.java)
    home.findViewById<View>(R.id.createRoom).performClick()
    // The status starting with "Lobby" marks the lobby as created on the server.
    waitFor { home.text(R.id.status).startsWith("Lobby") }
    val code = rooms().getJSONObject(0).getString("code")
    // Opening a site while a lobby is open carries the lobby code as the attach extra.
    list(home).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
    val intent = started(PartyActivity::class.java)
    assertEquals(code, intent.getStringExtra(PartyActivity.EXTRA_ATTACH))
    val party = launch(PartyActivity::class.java, intent)
    // The page bridge is taken from the shadow WebView; post stands in for a page message
    // reporting its address and that it has a video.
    val bridge = shadowOf(party.findViewById<WebView>(R.id.web)).getJavascriptInterface("RivuParty") as PartyActivity.Bridge
    bridge.post(JSONObject().put("type", "page").put("href", watch).put("hasVideo", true).toString())
    // Once the label shows the code, the room has been attached and its watch URL and provider set
    // from the page.
    waitFor { party.text(R.id.codeLabel) == "Room $code" }
    val room = rooms().getJSONObject(0)
    assertEquals(watch, room.getString("watchUrl"))
    assertEquals("youtube", room.getString("provider"))
  }

  @Test fun hostAcceptsARequestAndDeletesTheRoom() {
    val code = Api.createLobby(base, alice, "Movie night").getString("code")
    val carol = TestEnv.server.tokenFor("carol")
    // The host is alice, so carol's join waits as a pending request.
    assertEquals("pending", Api.joinParty(base, carol, code).getString("status"))
    val home = launch(HomeActivity::class.java)
    val list = home.findViewById<ViewGroup>(R.id.rooms)
    // Primary on carol's row accepts her, which brings the room to two members.
    tap(list, "Carol", R.id.primary)
    waitFor { rooms().getJSONObject(0).getJSONArray("members").length() == 2 }
    // Secondary on the room row deletes the room, leaving the empty view and no open rooms.
    tap(list, "Room $code", R.id.secondary)
    waitFor { home.findViewById<View>(R.id.roomsEmpty).visibility == View.VISIBLE }
    assertEquals(0, rooms().length())
  }

  @Test fun partyReceivesMembersChatAndPlayback() {
    val (party, code) = partyWithBob()
    Api.sendChat(base, bob, code, "hi all")
    Api.control(base, bob, code, "play", 42.0)
    val web = party.findViewById<WebView>(R.id.web)
    // Chat and playback both arrive through the stream; the playback state is read from the
    // decoded script payload.
    waitFor { party.text(R.id.chatLog).contains("Bob: hi all") && applied(web).contains("\"playing\":true") }
  }

  @Test fun roomKeepsToItsSite() {
    val (party, code) = partyWithBob(bobHosts = true)
    val web = party.findViewById<WebView>(R.id.web)
    // The host's move to another site is not followed; a move on the site is.
    Api.updateWatchUrl(base, bob, code, "https://elsewhere.example/page")
    // The chat is sent after the URL update and waited for, so the update has surely been handled
    // before the WebView address is checked.
    Api.sendChat(base, bob, code, "moved")
    waitFor { party.text(R.id.chatLog).contains("Bob: moved") }
    assertEquals(watch, shadowOf(web).lastLoadedUrl)
    Api.updateWatchUrl(base, bob, code, "https://www.youtube.com/watch?v=next")
    waitFor { shadowOf(web).lastLoadedUrl == "https://www.youtube.com/watch?v=next" }
    // A link to another site opens in the browser; a link on the site stays here.
    assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, link("https://elsewhere.example/x")))
    assertEquals("https://elsewhere.example/x", shadowOf(party).nextStartedActivity.dataString)
    assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, link("https://m.youtube.com/watch?v=other")))
  }

  @Test fun friendsRequestInviteAndAcceptIntoTheRoom() {
    val carol = TestEnv.server.tokenFor("carol")
    // Carol's seeded outgoing request is removed first, so alice's add creates a fresh one.
    Api.removeFriend(base, carol, Api.friends(base, carol).getJSONArray("outgoing").getJSONObject(0).getString("id"))
    var friends = launch(FriendsActivity::class.java)
    friends.findViewById<EditText>(R.id.username).setText("carol")
    friends.findViewById<View>(R.id.add).performClick()
    waitFor { Api.friends(base, carol).getJSONArray("incoming").length() == 1 }
    Api.acceptFriend(base, carol, Api.friends(base, carol).getJSONArray("incoming").getJSONObject(0).getString("id"))
    Api.presence(base, carol)
    val mine = Api.createParty(base, alice, "youtube", watch).getString("code")
    val theirs = Api.createParty(base, carol, "youtube", watch).getString("code")
    // Carol invites alice into carol's own room, which shows on alice's list as "room <code>".
    Api.requestPlay(base, carol, TestEnv.server.userId("alice"), theirs)
    friends = launch(FriendsActivity::class.java)
    // With a code in this field, the primary button on a friend row invites that friend into that
    // room.
    friends.findViewById<EditText>(R.id.roomCode).setText(mine)
    val rows = friends.findViewById<ViewGroup>(R.id.rows)
    tap(rows, "@carol", R.id.primary)
    waitFor { Api.friends(base, carol).getJSONArray("invites").toString().contains("\"roomCode\":\"$mine\"") }
    // Accepting carol's invite opens the party for her room, not the code typed above.
    tap(rows, "room $theirs", R.id.primary)
    assertEquals(theirs, JSONObject(started(PartyActivity::class.java).getStringExtra(PartyActivity.EXTRA_ROOM)!!).getString("code"))
  }

  @Test fun voiceLoadsThePageAndReceivesSignals() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val (party, code) = partyWithBob()
    val content = party.findViewById<FrameLayout>(android.R.id.content)
    // The voice WebView is added straight to the activity's content frame, so it is found there
    // rather than by id.
    fun added() = (0 until content.childCount).map(content::getChildAt).filterIsInstance<WebView>().firstOrNull()
    waitFor { added() != null }
    val voice = added()!!
    assertEquals("file:///android_asset/voice.html", shadowOf(voice).lastLoadedUrl)
    val config = JSONObject((shadowOf(voice).getJavascriptInterface("VoiceBridge") as VoiceSession.Bridge).config())
    assertEquals(TestEnv.server.userId("alice"), config.getString("me"))
    // The ICE server list comes from the stub's config.
    assertEquals("stun:127.0.0.1:3478", config.getJSONArray("iceServers").getJSONObject(0).getString("urls"))
    Api.sendVoice(base, bob, code, """{"type":"hello","from":"bob-id"}""")
    // A signal from Bob is passed to the page by evaluated script naming voiceSignal and the
    // sender.
    waitFor { shadowOf(voice).lastEvaluatedJavascript.orEmpty().let { it.contains("voiceSignal") && it.contains("bob-id") } }
  }

  /** Alice's room (or Bob's) that the other joined after it was fetched (it lists the host alone): the stream's members event names both. */
  private fun partyWithBob(bobHosts: Boolean = false): Pair<Activity, String> {
    // Whichever user hosts creates the room; the other joins it.
    val (host, guest) = if (bobHosts) bob to alice else alice to bob
    val room = Api.createParty(base, host, "youtube", watch)
    val code = room.getString("code")
    Api.joinParty(base, guest, code)
    val party = launch(PartyActivity::class.java, Intent(app, PartyActivity::class.java)
      .putExtra(PartyActivity.EXTRA_URL, watch).putExtra(PartyActivity.EXTRA_ROOM, room.toString()))
    // The members line names the host first, then the guest.
    waitFor { party.text(R.id.members) == if (bobHosts) "Bob · Alice" else "Alice · Bob" }
    return party to code
  }

  /** A tap on a link to [url] in the page. */
  private fun link(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /** The site list, laid out so its rows exist. */
  private fun list(home: Activity) = home.findViewById<RecyclerView>(R.id.sites).apply {
    // An exact 1080 by 2000 measure and layout create the rows, so view holders exist for clicks.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 2000)
  }

  private fun rooms(): JSONArray = Api.openRooms(base, alice).getJSONArray("rooms")

  private fun applied(web: WebView): String {
    val js = shadowOf(web).lastEvaluatedJavascript.orEmpty()
    // Takes the text inside atob('…') of the last evaluated script; with no such call both
    // substrings give an empty string, which decodes to an empty result.
    return String(java.util.Base64.getDecoder().decode(js.substringAfter("atob('", "").substringBefore("'")))
  }

  private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().get()

  private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

  /** Waits for a row showing [text] whose [button] is visible, then taps it. */
  private fun tap(list: ViewGroup, text: String, button: Int) {
    // The first row whose title and subtitle joined by a space contain text, then its button view.
    fun row() = (0 until list.childCount).map(list::getChildAt).firstOrNull {
      "${it.findViewById<TextView>(R.id.title).text} ${it.findViewById<TextView>(R.id.subtitle).text}".contains(text)
    }?.findViewById<View>(button)
    // Both a missing row and a hidden button keep the wait going.
    waitFor { row()?.visibility == View.VISIBLE }
    row()!!.performClick()
  }

  /** The next activity of [type] started (other starts are skipped). */
  private fun started(type: Class<*>): Intent {
    var found: Intent? = null
    waitFor {
      // Each nextStartedActivity call removes one intent from the queue, so non-matching ones are
      // discarded; the loop stops when the queue is empty.
      while (found == null) {
        val next = shadowOf(app).nextStartedActivity ?: break
        if (next.component?.className == type.name) found = next
      }
      // found is kept across polls, so a match from an earlier poll ends the wait.
      found != null
    }
    return found!!
  }

  /**
   * done is passed by name because TestEnv.waitFor takes it as a named argument here.
   */
  private fun waitFor(done: () -> Boolean) = assertTrue("timed out", TestEnv.waitFor(done = done))
}
