/*
 * Checks LauncherBadgeModule through Robolectric's NotificationManager: the total badge as
 * notification 71 on landline_inbox_alert, one channel per line named landline_line_ plus the
 * line's digits, one notification per line, and the channel settings screen. Every test calls the
 * module, idles the main looper so queued work has run, and then reads the shadow manager or the
 * started activity.
 */
package com.galrovex.landlineim

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Static state in the module's companion object lives on between tests: each test sets what it reads.
@RunWith(RobolectricTestRunner::class)
class LauncherBadgeModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val badge = app.reactHost.currentReactContext!!.getNativeModule("LauncherBadge") as LauncherBadgeModule
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  /**
   * A getter, so each read asks the shadow for the current notifications.
   */
  private val posted get() = shadowOf(nm)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  private fun line(did: String, name: String) = JavaOnlyMap.of("did", did, "name", name)
  /**
   * A missing text extra becomes the string "null" through toString, so the assertion fails on its
   * value instead of on a null.
   */
  private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  // From Android O the channel's sound plays; the notification says only whether it may alert again.
  private fun Notification.alerts() = flags and Notification.FLAG_ONLY_ALERT_ONCE == 0

  @Test
  fun setCountPostsTheTotalAndAlertsOnlyOnARise() {
    // Zero first, so the shared state left by earlier tests cannot hide the rise to 3.
    badge.setCount(0)
    badge.setCount(3)
    idle()
    val n = posted.getNotification(71)!!
    assertEquals("landline_inbox_alert", n.channelId)
    assertEquals("3 messages waiting", n.text())
    assertEquals(3, n.number)
    assertTrue(n.alerts())

    // An unchanged count reposts with FLAG_ONLY_ALERT_ONCE set, so the total gives no second
    // alert.
    badge.setCount(3)
    idle()
    assertFalse(posted.getNotification(71)!!.alerts())

    // A count of zero removes notification 71 rather than posting "0 messages".
    badge.setCount(0)
    idle()
    assertNull(posted.getNotification(71))
  }

  @Test
  fun nothingIsPostedWithoutALaunchIntent() {
    // With MainActivity gone the package has no launch intent, and the module is expected to post
    // nothing at all.
    shadowOf(app.packageManager).removeActivity(ComponentName(app, MainActivity::class.java))
    badge.setCount(0)
    badge.setCount(2)
    idle()
    assertEquals(0, posted.size())
  }

  @Test
  fun syncLinesCreatesAChannelPerLineAndPrunesTheRest() {
    // The DIDs are reduced to digits, so "(555) 123-4567" becomes 5551234567; an empty name falls
    // back to the digits, and the five-digit 12345 gets no channel.
    badge.syncLines(JavaOnlyArray.of(line("(555) 123-4567", "Front desk"), line("5559876543", ""), line("12345", "Short")))
    idle()
    assertEquals("Front desk", nm.getNotificationChannel("landline_line_5551234567")!!.name)
    assertEquals("5559876543", nm.getNotificationChannel("landline_line_5559876543")!!.name)
    assertNull(nm.getNotificationChannel("landline_line_12345"))

    // A second sync keeps only the lines it lists and deletes the other line channels.
    badge.syncLines(JavaOnlyArray.of(line("5551234567", "Front desk")))
    idle()
    assertNotNull(nm.getNotificationChannel("landline_line_5551234567"))
    assertNull(nm.getNotificationChannel("landline_line_5559876543"))
  }

  @Test
  fun setLineCountsPostsEachLineAndTheTotal() {
    badge.syncLines(JavaOnlyArray.of(line("5551234567", "Front desk"), line("5559876543", "Back office")))
    // The counts are 2.0 for the formatted DID and the string "3"; "x" and -4.0 add nothing, so
    // the total is 2 + 3 = 5.
    badge.setLineCounts(JavaOnlyMap.of("(555) 123-4567", 2.0, "5559876543", "3", "5550000001", "x", "5550000002", -4.0))
    idle()
    val front = posted.getNotification("5551234567", 551236567)!!
    assertEquals("landline_line_5551234567", front.channelId)
    assertEquals("Front desk", front.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("2 messages waiting", front.text())
    assertEquals(2, front.number)
    assertEquals(3, posted.getNotification("5559876543", 559878543)!!.number)
    assertEquals(5, posted.getNotification(71)!!.number)
    // Two line notifications plus the total: neither of the last two entries is posted.
    assertEquals(3, posted.size())

    // The new map replaces the old one, so the front desk's notification goes, and a total of 1
    // reads "message" in the singular.
    badge.setLineCounts(JavaOnlyMap.of("5559876543", 1.0))
    idle()
    assertNull(posted.getNotification("5551234567", 551236567))
    assertEquals("1 message waiting", posted.getNotification(71)!!.text())
    assertEquals(2, posted.size())
  }

  @Test
  fun openLineChannelStartsThatChannelsSettings() {
    badge.syncLines(JavaOnlyArray.of(line("5551234567", "Reception")))
    // A dashed DID is normalized in the same way before the channel is looked up.
    badge.openLineChannel("555-123-4567")
    idle()
    assertEquals("Reception", nm.getNotificationChannel("landline_line_5551234567")!!.name)
    val i = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.action)
    assertEquals(app.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertEquals("landline_line_5551234567", i.getStringExtra(Settings.EXTRA_CHANNEL_ID))

    // A number with no line channel starts no activity.
    badge.openLineChannel("12345")
    idle()
    assertNull(shadowOf(app).nextStartedActivity)

    // Below Android O no activity handles channel settings: nothing opens, and nothing is thrown.
    shadowOf(app).checkActivities(true)
    badge.openLineChannel("5551234567")
    idle()
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
