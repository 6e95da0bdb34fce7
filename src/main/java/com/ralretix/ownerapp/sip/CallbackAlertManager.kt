/*
 * Keeps one looping MediaPlayer per call id, started when a callback push arrives and stopped by
 * call id. Both methods synchronize on the object, so the player map is only read or changed under
 * its lock.
 */
package com.ralretix.ownerapp.sip

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.ralretix.ownerapp.R

/** Loops the callback alert for a call until the page stops it. */
object CallbackAlertManager {
    private const val TAG = "ralretix-sip"
    private val players = HashMap<String, MediaPlayer>()

    @Synchronized
    fun start(context: Context, callId: String) {
        // A second start for an id that is already playing is ignored.
        if (callId in players) return
        try {
            val player = MediaPlayer.create(context.applicationContext, R.raw.callback_notification) ?: return
            player.isLooping = true
            player.start()
            players[callId] = player
        } catch (error: Exception) {
            Log.w(TAG, "callback alert failed", error)
        }
    }

    @Synchronized
    fun stop(callId: String) {
        // An unknown or already stopped id returns here, so calling stop twice does nothing.
        val player = players.remove(callId) ?: return
        runCatching { player.stop() }
        player.release()
    }
}
