/*
 * Runs OfficeChatModule against the local XMPP server, as JS would, and reads its results from the
 * promise it settles and from the events StubReactContext records. A second account, acme-205, on
 * a plain Smack connection joins the office room and stands in for another extension, collecting
 * what reaches it. The tests cover connecting, a wrong password, sending to the room and to an
 * extension, receiving both kinds, and sending while offline. tearDown closes both connections so
 * the next test starts offline with an empty room.
 */
package com.galrovex.landlineim

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.ConnectionCreationListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.reactnative.StubReactContext

// Talks to the local prosody that stubs/xmpp/start runs before the tests.
@RunWith(RobolectricTestRunner::class)
class OfficeChatModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val js = app.reactHost.currentReactContext as StubReactContext
  private val chat = js.getNativeModule("OfficeChat") as OfficeChatModule
  /**
   * Kept so tearDown can close the peer connection whichever test opened it.
   */
  private var peer: XMPPTCPConnection? = null

  @After
  fun tearDown() {
    chat.disconnect()
    peer?.disconnect()
  }

  /**
   * Runs a promised call as JS would and gives what it resolved with, or "rejected <code>". RN's
   * PromiseImpl is not used: its reject builds a WritableNativeMap, which needs the native library.
   */
  private fun call(start: (Promise) -> Unit): Any? {
    // Completed by the first resolve or reject; a reject with code "offline" gives "rejected
    // offline".
    val result = CompletableFuture<Any?>()
    start(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      result.complete(if (m.name == "resolve") args[0] else "rejected ${args[0]}"); null
    } as Promise)
    // Waits at most 20 s, so a call that never settles fails the test instead of hanging it.
    return result.get(20, TimeUnit.SECONDS)
  }

  private fun connect(token: String = "secret") = call { chat.connect("acme-204", "acme.pbx.example", token, it) }

  /** Events JS has been sent so far under that name. */
  private fun events(name: String): List<ReadableMap> {
    shadowOf(Looper.getMainLooper()).idle()
    // Iterating a synchronizedList is guarded only while its lock is held, and the module may add
    // events from other threads.
    return synchronized(js.emitted) { js.emitted.filter { it.first == name }.map { it.second as ReadableMap } }
  }

  private fun statuses() = events("OfficeChatStatus").map { it.getString("state") }

  private fun waitFor(what: String, check: () -> Boolean) {
    // Up to 100 checks 100 ms apart, about 10 s, before the test fails.
    repeat(100) { if (check()) return; Thread.sleep(100) }
    fail("no $what")
  }

  private fun ReadableArray.strings() = (0 until size()).map { getString(it) }

  private fun messages() = events("OfficeChatMessage").map {
    // Flattened to strings, so a message compares equal to a listOf literal with "true" or
    // "false".
    listOf(it.getString("conversation"), it.getString("from"), it.getString("body"), it.getBoolean("outgoing").toString())
  }

  /** acme-205 on a plain Smack connection, in the office room; what reaches it lands in [got]. */
  private fun peerInRoom(got: MutableList<String> = ArrayList()) = XMPPTCPConnection(
    XMPPTCPConnectionConfiguration.builder()
      .setUsernameAndPassword("acme-205", "secret")
      .setXmppDomain("acme.chat.example")
      .setHost("xmpp.example")
      .build()
  ).also { c ->
    peer = c
    c.connect().login()
    // The "direct:" and "room:" prefixes keep the two paths apart in one list; room messages with
    // no body are skipped.
    ChatManager.getInstanceFor(c).addIncomingListener { _, m, _ -> got.add("direct: ${m.body}") }
    val room = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom("office@acme-office.chat.example"))
    room.addMessageListener { m -> m.body?.let { got.add("room: $it") } }
    room.join(Resourcepart.from("205.peer"))
  }

  @Test
  fun connectGoesOnlineWithTheDirectory() {
    assertEquals(true, connect())
    waitFor("online") { "online" in statuses() }
    assertEquals("connecting", statuses().first())
    assertTrue("205" in events("OfficeChatPresence").last().getArray("contacts")!!.strings())

    // Connecting again while online still resolves true and leads to a second "online" status.
    assertEquals(true, connect())
    waitFor("online again") { statuses().count { it == "online" } == 2 }
  }

  @Test
  fun aWrongPasswordIsRejected() {
    val made = Collections.synchronizedList(ArrayList<XMPPConnection>())
    val listener = ConnectionCreationListener { made.add(it) }
    // Records every connection made during connect, so the test can check that the rejected one
    // was closed.
    XMPPConnectionRegistry.addConnectionCreationListener(listener)
    val result = connect("wrong")
    XMPPConnectionRegistry.removeConnectionCreationListener(listener)
    // The helper's "rejected" prefix plus the code "rejected".
    assertEquals("rejected rejected", result)
    assertEquals("rejected", statuses().last())
    // The rejected connection is closed, not left open.
    assertFalse(made.single().isConnected)
  }

  @Test
  fun sendReachesTheRoomAndTheExtension() {
    val got = Collections.synchronizedList(ArrayList<String>())
    peerInRoom(got)
    assertEquals(true, connect())

    // The body is trimmed: 205 gets "hello room", and the room echoes it back as an outgoing
    // message from 204.
    assertEquals(true, call { chat.send("office", " hello room ", it) })
    waitFor("room message at 205") { "room: hello room" in got }
    waitFor("own room message") { listOf("office", "204", "hello room", "true") in messages() }

    // A direct message is filed under conversation "205", sent by "204".
    assertEquals(true, call { chat.send("205", "hi", it) })
    waitFor("direct message at 205") { "direct: hi" in got }
    assertTrue(listOf("205", "204", "hi", "true") in messages())

    // A body of only spaces is rejected with the code "empty".
    assertEquals("rejected empty", call { chat.send("205", "  ", it) })
  }

  @Test
  fun incomingMessagesAndRoomUsersReachJs() {
    assertEquals(true, connect())
    // The peer joins after connect, so 205 must reach the presence event's exts as it arrives.
    val c = peerInRoom()
    waitFor("205 in the room") { events("OfficeChatPresence").any { "205" in it.getArray("exts")!!.strings() } }

    ChatManager.getInstanceFor(c).chatWith(JidCreate.entityBareFrom("acme-204@acme.chat.example")).send("ping")
    MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom("office@acme-office.chat.example"))
      .sendMessage("room ping")
    // Incoming messages are marked not outgoing, with the sender as the conversation for direct
    // ones.
    waitFor("direct message") { listOf("205", "205", "ping", "false") in messages() }
    waitFor("room message") { listOf("office", "205", "room ping", "false") in messages() }
  }

  @Test
  fun sendIsOfflineBeforeConnectAndAfterDisconnect() {
    assertEquals("rejected offline", call { chat.send("office", "hello", it) })
    val c = peerInRoom()
    val room = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom("office@acme-office.chat.example"))
    assertEquals(true, connect())
    // The module's own nickname in the room begins with "204.".
    waitFor("204 in the room") { room.occupants.any { it.resourceOrEmpty.toString().startsWith("204.") } }

    chat.disconnect()
    assertEquals("rejected offline", call { chat.send("office", "hello", it) })
    // After disconnect the module leaves the room as well as refusing to send.
    waitFor("204 gone from the room") { room.occupants.none { it.resourceOrEmpty.toString().startsWith("204.") } }
  }
}
