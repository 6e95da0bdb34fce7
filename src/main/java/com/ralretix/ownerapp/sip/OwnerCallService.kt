/*
 * Runs as a foreground service whose notification text follows the call's phase. A RING action
 * puts up the ringing notification, records the ring time in shared preferences and starts
 * ringtone and vibration. CONNECTING and IN_CALL silence the bell and change only the text. Every
 * action reuses one notification id, so each startForeground call replaces the same notification.
 * The bell lives in two fields that startBell fills and stopBell clears, and onDestroy clears them
 * as well; callers drive the service through the companion's start and stop.
 */
package com.ralretix.ownerapp.sip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/** Foreground service that rings the bell for an incoming handoff and holds the call. */
class OwnerCallService : Service() {
    /**
     * Non-null while the bell rings; startBell uses it to avoid starting a second ringtone.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RING -> {
                startForeground(NOTIFICATION_ID, buildNotification("전화가 왔어요"))
                // The time is stored before the bell starts, so a ring is recorded even when the
                // ringtone or vibrator throws.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_RING_AT, System.currentTimeMillis()).apply()
                startBell()
            }
            ACTION_CONNECTING -> {
                stopBell()
                startForeground(NOTIFICATION_ID, buildNotification("연결 중이에요"))
            }
            ACTION_IN_CALL -> {
                stopBell()
                startForeground(NOTIFICATION_ID, buildNotification("통화 중이에요"))
            }
        }
        // A null or unknown action does nothing. START_NOT_STICKY keeps the system from restarting
        // the service with a null intent after it is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopBell()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startBell() {
        // Repeated RING actions keep the ringtone that is already playing.
        if (ringtone != null) return
        try {
            ringtone = RingtoneManager.getRingtone(
                this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            )?.apply {
                isLooping = true
                play()
            }
            vibrator = getSystemService(Vibrator::class.java)?.apply {
                // Waits 0 ms, vibrates 1 s, pauses 1 s, then repeats from index 0 until cancel is
                // called.
                vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1_000, 1_000), 0))
            }
        } catch (error: Exception) {
            Log.w(TAG, "ring bell failed", error)
        }
    }

    private fun stopBell() {
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun buildNotification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists leaves it in place, so this can run for every
        // notification.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ralretix 전화", NotificationManager.IMPORTANCE_HIGH),
        )
        // Tapping the notification and the full-screen intent both open the call screen.
        // FLAG_UPDATE_CURRENT lets a new intent replace the extras of an earlier one with request
        // code 0.
        val screen = PendingIntent.getActivity(
            this,
            0,
            HandoffUi.ringActivityIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Ralretix 전화")
            .setContentText(text)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .build()
    }

    companion object {
        private const val TAG = "ralretix-sip"
        private const val NOTIFICATION_ID = 9200
        private const val CHANNEL_ID = "ralretix_calls"
        private const val ACTION_RING = "com.ralretix.ownerapp.sip.RING"
        private const val ACTION_CONNECTING = "com.ralretix.ownerapp.sip.CONNECTING"
        private const val ACTION_IN_CALL = "com.ralretix.ownerapp.sip.IN_CALL"
        /** Where the time of the last ring is kept; ReachabilityBridge reads it. */
        const val PREFS_NAME = "call_reachability"
        const val KEY_LAST_RING_AT = "lastRingAt"

        /**
         * After startForegroundService the service must call startForeground soon. onStartCommand
         * does this only for the three known actions, so action must be one of them.
         */
        fun start(context: Context, action: String) {
            context.startForegroundService(Intent(context, OwnerCallService::class.java).setAction(action))
        }

        /**
         * Stopping the service runs onDestroy, which silences the bell.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, OwnerCallService::class.java))
        }
    }
}
