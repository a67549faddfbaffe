/*
 * Bridges a React Native app to an XMPP server through Smack, giving one team room, a roster of
 * contacts and direct messages between extensions. Connect, send and disconnect all run on one
 * single-thread executor, so they run one at a time over the shared connection, room and listener
 * flags. connect builds a TCP connection and logs in. Its authenticated callback attaches the
 * message, roster and room listeners, then pushes the directory and the online status to JS. Every
 * teardown bumps a generation counter, so callbacks from an older connection return early, and
 * every event reaches JS through emit.
 */
package com.galrovex.landlineim

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterListener
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

// Office chat for the phone over XMPP: group room + contacts roster + direct
// messages.
//
// Emits (JS side, NativeEventEmitter):
//   OfficeChatMessage  {conversation, from, body, outgoing, id, at}
//   OfficeChatPresence {contacts[], exts[]}   (contacts = roster + room users, exts = room users)
//   OfficeChatStatus   {state, detail}
class OfficeChatModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

  companion object {
    private const val TAG = "OfficeChat"
  }
  /**
   * One thread serialises every bridge call, so connect, send and teardown never overlap.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()

  private var connection: XMPPTCPConnection? = null
  private var muc: MultiUserChat? = null
  private var gen = 0            // connection generation; stale callbacks no-op
  private var connecting = false
  private var identity = ""      // username|box|token of the live session
  private var box = ""           // company box — first label of the hostname
  /**
   * Taken from the part after the last '-' of the username; it is used to drop or mark the user's
   * own messages and to leave the user out of the directory.
   */
  private var ownExt = ""
  private var resourceTag = "landline"
  /**
   * Each flag is set once its listener is attached, so a re-authentication does not add the
   * listener twice; teardown clears them for the next connection.
   */
  private var chatListen = false
  private var officeListen = false
  private var rosterListen = false

  override fun getName(): String = "OfficeChat"

  @ReactMethod
  fun addListener(eventName: String) { /* required by NativeEventEmitter */ }

  @ReactMethod
  fun removeListeners(count: Int) { /* required by NativeEventEmitter */ }

  // Connect (idempotent for the same identity).
  //  - username: the XMPP login user; the part after its last '-' is the own
  //    extension
  //  - hostname: its first label is the company box
  //  - token: the XMPP password
  @ReactMethod
  fun connect(username: String, hostname: String, token: String, promise: Promise) {
    io.execute {
      try {
        val boxTenant = hostname.substringBefore('.')
        val ident = "$username|$boxTenant|$token"
        // A connect already in progress for the same username, box and token resolves true at once
        // without waiting for it to finish.
        if (connecting && identity == ident) { promise.resolve(true); return@execute }
        connection?.let {
          // Same identity and already logged in: only the directory and the online status are
          // pushed again, so JS can re-sync without a reconnect.
          if (it.isAuthenticated && identity == ident) {
            emitDirectory(connection); emitStatus("online", ""); promise.resolve(true); return@execute
          }
        }
        // Any other identity, or a connection that is not authenticated, is dropped first;
        // teardown bumps gen, so the old connection's callbacks go silent.
        teardown()
        connecting = true
        identity = ident
        box = boxTenant
        ownExt = username.substringAfterLast('-')
        resourceTag = deviceResource()
        // The listener below captures this value; e.g. if gen was 3, this connection is generation
        // 4, and any later teardown turns its callbacks into no-ops.
        val myGen = ++gen

        // The XMPP domain comes from the box, while the socket goes to a fixed host given
        // separately.
        val domain = JidCreate.domainBareFrom("$box.chat.example")
        val config = XMPPTCPConnectionConfiguration.builder()
          .setUsernameAndPassword(username, token)
          .setXmppDomain(domain)
          .setHostAddress(InetAddress.getByName("xmpp.example"))
          .setPort(5222)
          .setResource(resourceTag)
          .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
          .setSendPresence(true)
          .build()
        val conn = XMPPTCPConnection(config)
        // Stored before connecting, so the teardown after a failed connect or login closes it.
        connection = conn
        conn.addConnectionListener(object : ConnectionListener {
          override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            // Ignores a login from a connection that a later connect or teardown has already
            // replaced.
            if (myGen != gen) return
            connecting = false
            listen(conn)
            wireRoster(conn)
            // a miss on the team room must not block login — DMs still work
            try { joinOffice(conn) } catch (e: Exception) { Log.e(TAG, "join office", e) }
            // Carbons copy messages from this account's other resources to this one; a failure is
            // ignored because only cross-device sync is lost.
            try { CarbonManager.getInstanceFor(conn).enableCarbons() } catch (_: Exception) {}
            emitDirectory(conn); emitStatus("online", "")
          }
          override fun connectionClosed() {
            if (myGen != gen) return
            connecting = false; emitStatus("offline", "")
          }
          override fun connectionClosedOnError(e: Exception) {
            if (myGen != gen) return
            connecting = false; emitStatus("error", "")
          }
        })
        emitStatus("connecting", "")
        // Both calls block the io thread until the server answers; the authenticated callback uses
        // its own conn.
        conn.connect()
        conn.login()
        // A generation mismatch means this connection was replaced, so it is closed, and the
        // promise still resolves true.
        if (myGen != gen) { try { conn.disconnect() } catch (_: Exception) {}; promise.resolve(true); return@execute }
        connecting = false
        promise.resolve(true)
      } catch (e: Exception) {
        connecting = false
        // an auth rejection is reported apart from other failures
        val rejected = e.message?.let {
          it.contains("not-authorized", true) || it.contains("SASL", true)
        } == true
        emitStatus(if (rejected) "rejected" else "error", "")
        // This clears identity and bumps gen, so a retry with the same credentials is not mistaken
        // for a live session.
        teardown()
        promise.reject(if (rejected) "rejected" else "error", e.message, e)
      }
    }
  }

  @ReactMethod
  fun disconnect() { io.execute { teardown() } }

  // `to` = "office" → the team room (groupchat); else an extension
  @ReactMethod
  fun send(to: String, body: String, promise: Promise) {
    io.execute {
      try {
        val conn = connection
        // With no authenticated connection the promise is rejected as "offline" before the text is
        // even checked.
        if (conn == null || !conn.isAuthenticated) { promise.reject("offline", "chat_offline"); return@execute }
        val text = body.trim()
        if (text.isEmpty()) { promise.reject("empty", "missing_body"); return@execute }
        if (to == "office") {
          // Room sends are not emitted here; the room listener reports them when they arrive,
          // marking the user's own as outgoing.
          muc?.sendMessage(text) ?: throw IllegalStateException("office room missing")
        } else {
          // The target is the box-prefixed JID from jidFor, e.g. box "acme" and ext "204" give
          // local part "acme-204".
          val chat = ChatManager.getInstanceFor(conn).chatWith(JidCreate.entityBareFrom(jidFor(to)))
          chat.send(text)
          // surface the sent DM locally
          emitMessage(to, ownExt, text, true, "lv-${System.currentTimeMillis()}")
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("send", e.message, e)
      }
    }
  }

  private fun listen(conn: XMPPTCPConnection) {
    if (chatListen) return
    chatListen = true
    // Only bare JIDs that extFromJid maps to an extension are kept; other senders and messages
    // without a body are dropped, and the peer's extension keys the conversation.
    ChatManager.getInstanceFor(conn).addIncomingListener { from, message, _ ->
      val body = message.body ?: return@addIncomingListener
      val peer = extFromJid(from?.asBareJid()?.toString() ?: "") ?: return@addIncomingListener
      if (peer == ownExt) return@addIncomingListener
      emitMessage(peer, peer, body, false, message.stanzaId ?: "")
    }
  }

  private fun wireRoster(conn: XMPPTCPConnection) {
    val roster = Roster.getInstanceFor(conn)
    // Every subscription request is accepted automatically, so any contact can add this user.
    roster.subscriptionMode = Roster.SubscriptionMode.accept_all
    if (!rosterListen) {
      rosterListen = true
      roster.addRosterListener(object : RosterListener {
        override fun entriesAdded(addresses: Collection<Jid>) { emitDirectory(conn) }
        override fun entriesUpdated(addresses: Collection<Jid>) { emitDirectory(conn) }
        override fun entriesDeleted(addresses: Collection<Jid>) { emitDirectory(conn) }
        override fun presenceChanged(presence: Presence) { emitDirectory(conn) }
      })
    }
    // The roster is reloaded only if not yet loaded; if that fails, the error is logged and the
    // directory is built from whatever entries exist.
    try { if (!roster.isLoaded) roster.reload() } catch (e: Exception) { Log.w(TAG, "roster reload", e) }
  }

  private fun joinOffice(conn: XMPPTCPConnection) {
    val room = JidCreate.entityBareFrom("office@$box-office.chat.example")
    val chat = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(room)
    // The nick starts with the own extension, e.g. "204.landline-a1b2c3", so extFromNick gets back
    // 204 and each device has its own nick.
    val nick = Resourcepart.from("$ownExt.$resourceTag")
    if (!officeListen) {
      officeListen = true
      chat.addMessageListener { m ->
        val body = m.body ?: return@addMessageListener
        val nickRaw = m.from?.resourceOrEmpty?.toString() ?: return@addMessageListener
        val sender = extFromNick(nickRaw) ?: nickRaw
        // A nick without leading digits is shown as it is; room messages from the own extension
        // are reported as outgoing.
        if (sender == ownExt) emitMessage("office", ownExt, body, true, m.stanzaId ?: "")
        else emitMessage("office", sender, body, false, m.stanzaId ?: "")
      }
      chat.addParticipantListener { emitDirectory(conn) }
    }
    // Join is skipped when already joined, and muc is set only after a join succeeds, so send
    // fails while the room is missing.
    if (!chat.isJoined) chat.join(nick)
    muc = chat
    emitDirectory(conn)
  }

  private fun emitDirectory(conn: XMPPTCPConnection?) {
    // Linked sets drop duplicates and keep first-seen order: roster entries first, then room
    // occupants.
    val contacts = LinkedHashSet<String>()
    val exts = LinkedHashSet<String>()
    try {
      conn?.let {
        Roster.getInstanceFor(it).entries.forEach { e ->
          extFromJid(e.jid.asBareJid().toString())?.let { x -> if (x != ownExt) contacts.add(x) }
        }
      }
    } catch (e: Exception) { Log.w(TAG, "roster read", e) }
    try {
      // Occupants go into both sets, so exts is always a subset of contacts.
      muc?.occupants?.forEach { occupant ->
        extFromNick(occupant.resourceOrEmpty.toString())?.let { x ->
          if (x != ownExt) { contacts.add(x); exts.add(x) }
        }
      }
    } catch (e: Exception) { Log.w(TAG, "occupants", e) }
    val m = Arguments.createMap()
    m.putArray("contacts", stringArray(contacts))
    m.putArray("exts", stringArray(exts))
    emit("OfficeChatPresence", m)
  }

  private fun stringArray(items: Collection<String>): WritableArray {
    val arr = Arguments.createArray()
    items.forEach { arr.pushString(it) }
    return arr
  }

  private fun emitMessage(conversation: String, from: String, body: String, outgoing: Boolean, id: String) {
    val m = Arguments.createMap()
    m.putString("conversation", conversation)
    m.putString("from", from)
    m.putString("body", body)
    m.putBoolean("outgoing", outgoing)
    // A blank stanza id is replaced by a time-based local id, so JS always receives a non-empty
    // id.
    m.putString("id", id.ifBlank { "lv-${System.currentTimeMillis()}" })
    m.putString("at", Instant.now().toString())
    emit("OfficeChatMessage", m)
  }

  private fun emitStatus(state: String, detail: String) {
    val m = Arguments.createMap()
    m.putString("state", state)
    m.putString("detail", detail)
    emit("OfficeChatStatus", m)
  }

  private fun emit(name: String, params: WritableMap) {
    // Events move to the UI queue thread before reaching the JS event emitter, whatever thread
    // produced them.
    ctx.runOnUiQueueThread {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(name, params)
    }
  }

  /**
   * Inverse of extFromJid: ext "204" in box "acme" becomes local part "acme-204" at the box's chat
   * domain.
   */
  private fun jidFor(ext: String): String = "$box-$ext@$box.chat.example"

  /**
   * Returns the leading run of digits, or null when the nick starts with anything else; e.g.
   * "204.landline-x" gives "204".
   */
  private fun extFromNick(nick: String): String? =
    Regex("^(\\d+)").find(nick)?.groupValues?.get(1)

  /**
   * Strips any resource, then needs exactly one '@', this box's domain, the box prefix and an
   * all-digit rest; e.g. "acme-204" gives "204" and "acme-bob" gives null.
   */
  private fun extFromJid(jid: String): String? {
    val parts = jid.split("/").first().split("@")
    if (parts.size != 2 || parts[1] != "$box.chat.example") return null
    if (!parts[0].startsWith("$box-")) return null
    val ext = parts[0].removePrefix("$box-")
    return if (ext.matches(Regex("^\\d+$"))) ext else null
  }

  // resource = "landline-" + the last 6 alphanumerics of ANDROID_ID
  @SuppressLint("HardwareIds")
  private fun deviceResource(): String {
    // Non-alphanumerics are removed before the last six characters are taken; a null or empty id
    // falls back to "phone".
    val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
      ?.filter { it.isLetterOrDigit() }.orEmpty().takeLast(6)
    return "landline-${id.ifBlank { "phone" }}"
  }

  private fun teardown() {
    // Bumping gen first makes the old connection's callbacks, including its close during
    // disconnect, return without emitting a status.
    gen++
    connecting = false
    // Errors from leave and disconnect are swallowed, so teardown always finishes resetting state.
    try { muc?.leave() } catch (_: Exception) {}
    muc = null
    try { connection?.disconnect() } catch (_: Exception) {}
    connection = null
    identity = ""
    // Smack managers are per connection, so the next connection needs its listeners attached
    // again.
    chatListen = false
    officeListen = false
    rosterListen = false
  }
}
