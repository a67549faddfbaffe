/*
 * Posts launcher-badge notifications from React Native calls: one aggregate notification with the
 * total waiting count, and one per 10-digit line in that line's own channel. All methods run their
 * work on the React UI queue thread. State lives in the companion object and is shared by setCount
 * and setLineCounts: the last posted counts, which decide whether a post alerts, and the synced
 * line names. syncLines should run before setLineCounts so that titles use display names instead
 * of DIDs.
 */
package com.galrovex.landlineim

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

/**
 * Posts notifications whose number drives the launcher-icon badge: one aggregate notification for the
 * total waiting count, plus one per sending line in that line's own channel. A notification only
 * alerts (sound) when its count rose; otherwise it is updated silently.
 */
class LauncherBadgeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "LauncherBadge"

    @ReactMethod
    fun setCount(count: Int) {
        ctx.runOnUiQueueThread {
            val app = ctx.applicationContext
            ensureChannel(app)
            val nm = NotificationManagerCompat.from(app)
            if (count <= 0) {
                lastCount = 0
                nm.cancel(NOTIF_ID)
                return@runOnUiQueueThread
            }
            // Only an increase alerts. For example, lastCount 2 and count 5 gives 2 in 0..4, so it
            // alerts. The first post after start has lastCount -1, which is outside the range, so
            // it is silent.
            val alert = lastCount in 0 until count // count rose since the last post → alert
            post(app, nm, CHANNEL, NOTIF_ID, "Landline IM", waitingText(count), count, alert)
            lastCount = count
        }
    }

    // Syncs the lines (10-digit DID + display name) from JS: creates a channel per line and prunes the
    // channels of lines that are gone.
    @ReactMethod
    fun syncLines(lines: ReadableArray) {
        ctx.runOnUiQueueThread {
            val app = ctx.applicationContext
            // Insertion-ordered. If a DID appears twice, the later name wins in the map, but the
            // channel keeps whichever name it was created with.
            val map = LinkedHashMap<String, String>()
            for (i in 0 until lines.size()) {
                val m = lines.getMap(i) ?: continue
                // Non-digits are stripped, so formatted numbers such as "(555) 123-4567" still
                // match. A missing map or DID skips the entry.
                val did = m.getString("did")?.filter { it.isDigit() } ?: continue
                if (did.length != DID_LEN) continue
                val name = m.getString("name")?.trim().orEmpty().ifBlank { did }
                map[did] = name
                ensureLineChannel(app, did, name) // create the line's channel if missing
            }
            // Replacing the map outright means lines left out of this call lose their names and,
            // below, their channels. An empty array deletes every line channel.
            lineNames = map
            pruneLineChannels(app, map.keys)
        }
    }

    // One notification per sending DID, tagged with the DID and posted in that line's channel, plus the
    // aggregate notification carrying the total.
    @ReactMethod
    fun setLineCounts(counts: ReadableMap) {
        ctx.runOnUiQueueThread {
            val app = ctx.applicationContext
            val nm = NotificationManagerCompat.from(app)
            // Taken before lastLine is replaced, so the aggregate alerts only when the new total
            // exceeds the previous per-line total.
            val prevTotal = lastLine.values.sum()
            nm.cancel(NOTIF_ID) // re-posted below if anything is waiting
            val to = LinkedHashMap<String, Int>()
            val keys = counts.keySetIterator()
            while (keys.hasNextKey()) {
                val key = keys.nextKey()
                val k = key.filter { c -> c.isDigit() }
                if (k.length != DID_LEN) continue
                // A number such as 2.9 truncates to 2. A non-integer string becomes 0, and
                // negatives are clamped to 0, so those lines count as having nothing waiting.
                val n = countOf(counts, key).coerceAtLeast(0)
                if (n > 0) to[k] = n
            }
            // Lines without messages lose their notification; lines with messages lose only the legacy-id one.
            for (k in lineNames.keys) if (!to.containsKey(k)) cancelLine(nm, k) else nm.cancel(legacyNotifyId(k))
            val present = HashSet<String>()
            for ((k, n) in to) {
                val name = lineNames[k] ?: k
                ensureLineChannel(app, k, name)
                present.add(k)
                val prev = lastLine[k] ?: 0
                post(app, nm, lineChannelId(k), notifyId(k), name, waitingText(n), n, n > prev, tag = k)
            }
            // Also clears lines that were posted earlier but have since dropped out of lineNames,
            // which the loop above would miss.
            for (k in lineDids) if (!present.contains(k)) cancelLine(nm, k)
            lineDids.clear(); lineDids.addAll(present)
            lastLine = to
            val total = to.values.sum()
            // The aggregate count is also written to lastCount, so a later setCount compares
            // against this total.
            if (total > 0) { ensureChannel(app); post(app, nm, CHANNEL, NOTIF_ID, "Landline IM", waitingText(total), total, total > prevTotal) ; lastCount = total }
            else { nm.cancel(NOTIF_ID); lastCount = 0 }
        }
    }

    // Opens the system notification settings for one line's channel.
    @ReactMethod
    fun openLineChannel(did: String) {
        val d = did.filter { it.isDigit() }
        if (d.length != DID_LEN) return
        ctx.runOnUiQueueThread {
            val app = ctx.applicationContext
            // The channel is created first so that the settings screen has a channel to open. Below
            // Android O this does nothing.
            ensureLineChannel(app, d, lineNames[d] ?: d)
            val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, lineChannelId(d))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Below Android O no activity handles this action, so nothing opens.
            try { app.startActivity(i) } catch (_: ActivityNotFoundException) { }
        }
    }

    private fun post(app: Context, nm: NotificationManagerCompat, channel: String, id: Int, title: String, text: String, number: Int, alert: Boolean, tag: String? = null) {
        // If the app has no launch intent, nothing is posted or cancelled.
        val open = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
        val pi = PendingIntent.getActivity(
            app,
            // Distinct request code per line so each line keeps its own PendingIntent.
            tag?.hashCode() ?: id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_stat_im)
            .setContentTitle(title)
            .setContentText(text)
            // Waiting count drives the launcher icon badge.
            .setNumber(number)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setOnlyAlertOnce(!alert)
            .setSilent(!alert)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // The sound is attached to the builder only when alerting. On Android O and later, the
        // channel's own sound governs instead.
        if (alert) b.setSound(alertSound(app))
        val n = b.build()
        n.number = number
        try {
            if (tag != null) {
                // Clear any notification left under the legacy untagged id.
                nm.cancel(legacyNotifyId(tag))
                // Re-post from scratch when alerting.
                if (alert) nm.cancel(tag, id)
                nm.notify(tag, id, n)
            } else {
                if (alert) nm.cancel(id)
                nm.notify(id, n)
            }
        } catch (_: SecurityException) { }
    }

    companion object {
        private const val CHANNEL = "landline_inbox_alert"
        private const val LEGACY_CHANNEL = "landline_inbox"
        private const val NOTIF_ID = 71
        /**
         * Shared by both setCount and setLineCounts, because it lives in the companion object.
         */
        private var lastCount = -1 // last aggregate count posted; -1 until the first post

        /** Creates the aggregate channel if missing and removes the legacy one. */
        fun ensureChannel(app: Context) {
            // Notification channels exist only from Android O.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.deleteNotificationChannel(LEGACY_CHANNEL)
            // An existing channel is left unchanged, so its user-chosen sound, vibration and
            // importance settings persist.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                createSoundChannel(app, nm, CHANNEL, "Inbox", "New messages")
            }
        }

        /**
         * Creates the line channel only if it is missing. A line that is later renamed keeps the
         * channel name it was created with.
         */
        fun ensureLineChannel(app: Context, did: String, name: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val id = lineChannelId(did)
            if (nm.getNotificationChannel(id) == null) {
                createSoundChannel(app, nm, id, name, "Texts to $name")
            }
        }

        fun alertSound(app: Context): Uri =
            Uri.parse("android.resource://${app.packageName}/${R.raw.message_received_alert}")

        /**
         * The channel carries the app's raw sound and vibration, and it shows a badge so that
         * setNumber feeds the launcher badge.
         */
        fun createSoundChannel(app: Context, nm: NotificationManager, id: String, name: String, description: String) {
            val audio = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            nm.createNotificationChannel(
                NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                    this.description = description
                    setShowBadge(true)
                    enableVibration(true)
                    setSound(alertSound(app), audio)
                }
            )
        }

        private const val DID_LEN = 10

        // 10-digit DID -> display name, synced from JS.
        private var lineNames: Map<String, String> = emptyMap()
        private var lastLine: Map<String, Int> = emptyMap() // per-did count of the last post
        private val lineDids = HashSet<String>() // DIDs with a posted per-line notification

        /** Id of the older untagged per-line scheme; still cancelled so stale notifications go away. */
        private fun legacyNotifyId(did: String): Int = (did.takeLast(6).toIntOrNull() ?: 0) % 1000 + 2000
        private fun cancelLine(nm: NotificationManagerCompat, did: String) {
            nm.cancel(did, notifyId(did))
            nm.cancel(legacyNotifyId(did))
        }
        /**
         * Uses the last 9 digits plus 2000, so 5551234567 gives 2000 + 551234567 = 551236567,
         * which stays within Int range. Any input that is not 10 digits falls back to 2099.
         */
        fun notifyId(did: String): Int {
            val d = did.filter { it.isDigit() }
            if (d.length != DID_LEN) return 2099
            return 2000 + (d.takeLast(9).toIntOrNull() ?: 0)
        }
        fun lineChannelId(did: String) = "landline_line_$did"

        fun waitingText(n: Int): String =
            if (n == 1) "1 message waiting" else "$n messages waiting"

        /** Count for one key, given either as a number or as a numeric string. */
        fun countOf(map: ReadableMap, key: String): Int =
            when {
                !map.hasKey(key) -> 0
                map.getType(key) == ReadableType.Number -> map.getDouble(key).toInt()
                map.getType(key) == ReadableType.String -> map.getString(key)?.toIntOrNull() ?: 0
                else -> 0
            }

        /**
         * Deletes every channel with the line prefix whose DID is not in keep. Channels belonging
         * to other features are untouched.
         */
        fun pruneLineChannels(app: Context, keep: Set<String>) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val live = keep.map { lineChannelId(it) }.toSet()
            for (ch in nm.notificationChannels) if (ch.id.startsWith("landline_line_") && ch.id !in live) nm.deleteNotificationChannel(ch.id)
        }
    }
}
