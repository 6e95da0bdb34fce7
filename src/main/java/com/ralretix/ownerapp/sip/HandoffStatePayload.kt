/*
 * Turns the current call session into the JSON object that the handoff page receives through its
 * onState callback. A null session yields a fixed "ended" payload with the same keys, so the page
 * always gets one shape. A live session fills the call block from its handoff data and maps the
 * internal phase to a page token. The start time is sent as wall-clock milliseconds, derived from
 * a monotonic start stamp.
 */
package com.ralretix.ownerapp.sip

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Build the `__handoffBridge.onState` payload.
 */
object HandoffStatePayload {
    private const val DEFAULT_PERSONA = "ys"

    fun toJson(session: IncomingCallManager.CallSession?): JSONObject {
        if (session == null) {
            return JSONObject().apply {
                put("phase", "ended")
                put("call", JSONObject.NULL)
                put("muted", false)
                put("speakerOn", false)
                put("startedAt", JSONObject.NULL)
                put("elapsedText", "")
                put("endMessage", "")
                put("isVip", false)
            }
        }

        val handoff = session.handoff
        return JSONObject().apply {
            put("phase", phaseToken(session.phase))
            put("call", JSONObject().apply {
                put("callerName", handoff.callerName())
                put("callerNumber", handoff.callerNumber)
                // A blank displayLine falls back to the caller number.
                put(
                    "question",
                    if (handoff.displayLine.isNotBlank()) handoff.displayLine else handoff.callerNumber,
                )
                put(
                    "chips",
                    JSONArray().apply {
                        for (bullet in handoff.displayBullets) {
                            put(bullet)
                        }
                    },
                )
                put("personaId", DEFAULT_PERSONA)
            })
            put("muted", session.muted)
            put("speakerOn", session.speakerOn)
            put("startedAt", startedAtEpochMillis(session) ?: JSONObject.NULL)
            // This is always empty here, because the running timer text reaches the page
            // separately through HandoffWebHost.pushTimerTick.
            put("elapsedText", "")
            put("endMessage", session.endMessage)
            put("isVip", handoff.isVip)
        }
    }

    /**
     * The when has no else branch, so a new Phase value will not compile until it is given a
     * token. RINGING and AWAIT_CONNECTION both show as ringing.
     */
    private fun phaseToken(phase: IncomingCallManager.Phase): String = when (phase) {
        IncomingCallManager.Phase.RINGING,
        IncomingCallManager.Phase.AWAIT_CONNECTION,
        -> "ringing"
        IncomingCallManager.Phase.ANSWERING -> "connecting"
        IncomingCallManager.Phase.IN_CALL -> "active"
    }

    /**
     * Only an IN_CALL session with a positive start stamp gets a time. The stamp is on the
     * elapsedRealtime clock, so it is rebased onto the wall clock. For example, with
     * elapsedRealtime 100000, start 40000 and currentTimeMillis 5000000, 60000 ms have passed and
     * the result is 4940000.
     */
    private fun startedAtEpochMillis(session: IncomingCallManager.CallSession): Long? {
        if (session.phase != IncomingCallManager.Phase.IN_CALL) return null
        if (session.callStartedElapsedMillis <= 0L) return null
        val elapsedSinceStart = SystemClock.elapsedRealtime() -
            session.callStartedElapsedMillis
        return System.currentTimeMillis() - elapsedSinceStart
    }
}
