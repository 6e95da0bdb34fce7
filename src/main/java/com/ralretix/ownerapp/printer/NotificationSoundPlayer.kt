/*
 * Plays a one-shot notification sound chosen by ticket type, with every instance sharing one lock
 * and one current player held in the companion object. A request arriving less than 30 seconds
 * after the current sound started is dropped, while an older sound is released and replaced. The
 * player is released again on completion, on error, or when start fails.
 */
package com.ralretix.ownerapp.printer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.SystemClock
import com.ralretix.ownerapp.R

/**
 * 주문/콜백 티켓 도착 알림음 1회 재생.
 *
 * 중복 재생 방지: 재생 중인 소리가 시작된 지 [MAX_HOLD_MILLIS] 가 지나지 않았으면 새 요청은
 * 무시한다. 그보다 오래된 소리는 해제하고 새 소리를 재생한다.
 */
class NotificationSoundPlayer(context: Context) {

    private val appContext = context.applicationContext

    fun play(ticketType: String) {
        // Ticket types other than "order" and "callback_required" map to null and play nothing.
        val resId = resourceFor(ticketType) ?: return
        synchronized(lock) {
            current?.let { player ->
                val ageMillis = SystemClock.elapsedRealtime() - currentStartedAtElapsedRealtime
                // Example: a sound started at 10,000 ms. A request at 25,000 ms (age 15,000) is
                // ignored, and one at 45,000 ms replaces it.
                if (ageMillis < MAX_HOLD_MILLIS) return
                releaseSafely(player)
                current = null
            }
            val player = try {
                // Any creation failure, including a null from MediaPlayer.create, returns with
                // current left null.
                createPlayer(resId)
            } catch (_: Throwable) {
                return
            }
            current = player
            // elapsedRealtime is monotonic, so wall-clock changes cannot skew the age check.
            currentStartedAtElapsedRealtime = SystemClock.elapsedRealtime()
            try {
                player.start()
            } catch (_: Throwable) {
                releaseCurrent()
            }
        }
    }

    private fun createPlayer(resId: Int): MediaPlayer {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val player = MediaPlayer.create(
            appContext,
            resId,
            attributes,
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        ) ?: throw IllegalStateException("MediaPlayer.create returned null (res=$resId)")
        player.setOnCompletionListener { releaseCurrent() }
        // Returning true marks the error handled, so the completion listener is not also invoked.
        player.setOnErrorListener { _, _, _ ->
            releaseCurrent()
            true
        }
        return player
    }

    private fun releaseCurrent() {
        synchronized(lock) {
            current?.let { releaseSafely(it) }
            current = null
        }
    }

    private fun releaseSafely(player: MediaPlayer) {
        try {
            player.release()
        } catch (_: Throwable) {
        }
    }

    companion object {
        /**
         * These fields live in the companion, so the hold rule applies across all instances in the
         * process.
         */
        private val lock = Any()
        private var current: MediaPlayer? = null
        private var currentStartedAtElapsedRealtime: Long = 0L

        private const val MAX_HOLD_MILLIS = 30_000L

        fun resourceFor(ticketType: String): Int? = when (ticketType) {
            "order" -> R.raw.order_notification
            "callback_required" -> R.raw.callback_notification
            else -> null
        }
    }
}
