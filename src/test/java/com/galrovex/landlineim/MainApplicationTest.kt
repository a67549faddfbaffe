/*
 * Checks what MainApplication sets up at start: the landline_inbox_alert channel exists, a second
 * onCreate deletes a leftover landline_inbox channel, the launch intent opens MainActivity, and
 * the React host serves both native modules.
 */
package com.galrovex.landlineim

import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

  @Test
  fun startCreatesTheInboxChannelAndHostsBothModules() {
    // Robolectric has already run onCreate here, so the first assertion sees the state after the
    // first start.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertNotNull(nm.getNotificationChannel("landline_inbox_alert"))
    // The leftover channel is created by hand so that the next onCreate can be seen removing it.
    nm.createNotificationChannel(NotificationChannel("landline_inbox", "old", NotificationManager.IMPORTANCE_DEFAULT))
    app.onCreate()
    assertNull(nm.getNotificationChannel("landline_inbox"))

    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)

    val ctx = app.reactHost.currentReactContext!!
    assertTrue(ctx.getNativeModule("LauncherBadge") is LauncherBadgeModule)
    assertTrue(ctx.getNativeModule("OfficeChat") is OfficeChatModule)
  }
}
