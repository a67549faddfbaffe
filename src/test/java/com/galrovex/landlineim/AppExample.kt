package com.galrovex.landlineim

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.reactnative.StubReactContext

/**
 * Not a test: the README's example. It does what the JS side of the app would do, through the app
 * as Robolectric starts it, and prints what a user would see. Needs the local XMPP server, which
 * Maven starts (stubs/xmpp/start).
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val js = app.reactHost.currentReactContext as StubReactContext
    val badge = js.getNativeModule("LauncherBadge") as LauncherBadgeModule
    val chat = js.getNativeModule("OfficeChat") as OfficeChatModule
    val idle = { shadowOf(Looper.getMainLooper()).idle() }

    badge.syncLines(JavaOnlyArray.of(
      JavaOnlyMap.of("did", "(555) 123-4567", "name", "Front desk"),
      JavaOnlyMap.of("did", "5559876543", "name", "Back office"),
    ))
    badge.setLineCounts(JavaOnlyMap.of("5551234567", 2.0, "5559876543", 1.0))
    badge.setCount(3)
    badge.openLineChannel("5551234567")
    idle()

    await("connect") { chat.connect("acme-204", "acme.pbx.example", "secret", it) }
    await("send office") { chat.send("office", "Hello, office", it) }
    await("send 205") { chat.send("205", "Hi 205", it) }
    // The room sends the own message back; JS shows it when it arrives.
    for (tries in 1..50) { idle(); if (js.emitted.any { "Hello, office" in it.second.toString() }) break; Thread.sleep(100) }
    chat.disconnect()

    val nm = app.getSystemService(NotificationManager::class.java)!!
    for (ch in nm.notificationChannels) println("channel ${ch.id} \"${ch.name}\"")
    for (s in shadowOf(nm).activeNotifications) {
      val n = s.notification
      println("notification channel=${n.channelId} tag=${s.tag} id=${s.id} " +
        "title=\"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
        "text=\"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\" number=${n.number}")
    }
    val i = shadowOf(app).nextStartedActivity
    println("started ${i.action} package=${i.getStringExtra(Settings.EXTRA_APP_PACKAGE)} " +
      "channel=${i.getStringExtra(Settings.EXTRA_CHANNEL_ID)}")
    for ((name, params) in js.emitted) println("event $name $params")
  }

  /** Calls a promised method as JS would, waits for it and prints how it settled. */
  private fun await(what: String, call: (Promise) -> Unit) {
    val done = CompletableFuture<String>()
    call(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      done.complete("${m.name} ${args[0]}"); null
    } as Promise)
    println("$what -> ${done.get(20, TimeUnit.SECONDS)}")
  }
}
