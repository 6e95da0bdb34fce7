/*
 * Holds a proximity wake lock while a call is answering or in progress on the earpiece. Callers
 * compute shouldHold from the phase and audio route, then pass the result to update. update
 * acquires or releases one shared lock under the object's monitor.
 */
package com.ralretix.ownerapp.sip

import android.content.Context
import android.os.PowerManager
import android.telecom.CallAudioState

/** Turns the screen off near the ear while an answered call plays on the earpiece. */
object ProximityScreenLock {
    private var wakeLock: PowerManager.WakeLock? = null

    fun shouldHold(phase: IncomingCallManager.Phase, audioRoute: Int): Boolean =
        (phase == IncomingCallManager.Phase.ANSWERING || phase == IncomingCallManager.Phase.IN_CALL) &&
            audioRoute == CallAudioState.ROUTE_EARPIECE

    @Synchronized
    fun update(context: Context, hold: Boolean) {
        if (!hold) {
            release()
            return
        }
        // A lock is already held, so repeated updates with true keep that single lock.
        if (wakeLock?.isHeld == true) return
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return
        wakeLock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "ralretix:proximity",
        ).apply {
            // Without reference counting, one release frees the lock.
            setReferenceCounted(false)
            acquire()
        }
    }

    @Synchronized
    fun release() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }
}
