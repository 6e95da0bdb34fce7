package com.ralretix.ownerapp.sip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Log
import android.widget.Toast
import com.ralretix.ownerapp.BuildConfig
import kotlin.concurrent.thread

// The owner-side call orchestrator: ring (Telecom) → user answer POSTs the answer →
// the server returns SIP creds → we start the SIP engine, register, and connect the bridge.
//
// Keeps a per-handoff phase (AWAIT_CONNECTION → RINGING → ANSWERING → IN_CALL) and
// relays each transition to the Telecom call + the ring screen. Ring timeouts are gated on
// `SystemClock.elapsedRealtime`, not wall time, so wall clock jumps cannot end the ring early
// or keep it alive. One ring at a time; any other ringing handoff is declined as busy.
object IncomingCallManager {
    private const val TAG = "ralretix-sip"
    private const val RING_GRACE_SECONDS = 2
    // Deadline for the answer POST plus SIP bring-up.
    private const val ANSWER_TIMEOUT_MILLIS = 15_000L
    private const val STALE_RING_EXTRA_GRACE_SECONDS = 60
    private const val FAILED_IDS_MAX = 8
    private const val SERVER_GONE_GRACE_MILLIS = 4_000L

    /**
     * Every write to session and failedHandoffIds runs on this handler, which serializes them.
     * Only notify threads run off it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null

    @Volatile
    var uiListener: Runnable? = null

    class CallSession(
        val handoff: Handoff,
        val ringDeadlineElapsedMillis: Long,
        val startedElapsedMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        var phase: Phase = Phase.AWAIT_CONNECTION
        var connection: OwnerCallConnection? = null
        var muted = false
        var speakerOn = false
        // True once bell + ringback started — further poll snapshots must not replay.
        var ringUiStarted = false
        // Set once /answer returns.
        var sip: SipCredentials? = null
        /**
         * Zero means no SIP handle yet.
         */
        var sipUa: Long = 0
        var sipCall: Long = 0
        var callStartedElapsedMillis: Long = 0
        var audioRoute: Int = CallAudioState.ROUTE_EARPIECE
        // Watchdog deadline once the user answers (guards /answer + SIP bring-up).
        var answerDeadlineElapsedMillis: Long = 0
        // Set on abnormal teardown; shown as a toast when the session ends.
        var endMessage: String = ""
    }

    enum class Phase { AWAIT_CONNECTION, RINGING, ANSWERING, IN_CALL }

    @Volatile
    private var session: CallSession? = null

    // Handoff ids whose answer already failed — never re-ring them.
    private val failedHandoffIds = LinkedHashSet<String>()

    /**
     * Returns the live session rather than a copy. Its fields keep changing on the main thread.
     */
    fun sessionSnapshot(): CallSession? = session

    private val sipListener = object : SipEngine.Listener {
        override fun onEngineStarted() {
            mainHandler.post {
                val current = session ?: return@post
                if (current.phase != Phase.ANSWERING) return@post
                val creds = current.sip ?: return@post
                // A zero handle means allocation failed.
                val ua = SipEngine.uaAlloc(buildAor(creds))
                if (ua == 0L) {
                    current.endMessage = "연결에 실패했어요."
                    notifySipFailed(current.handoff.id)
                    endSession(DisconnectCause.ERROR)
                    return@post
                }
                current.sipUa = ua
                if (SipEngine.uaRegister(ua) != 0) {
                    current.endMessage = "연결에 실패했어요."
                    notifySipFailed(current.handoff.id)
                    endSession(DisconnectCause.ERROR)
                }
            }
        }

        override fun onEngineStopped(error: String) {
            mainHandler.post {
                val current = session ?: return@post
                // The handles are zeroed so endSession does not try to hang up on an engine that
                // already stopped.
                current.sipCall = 0
                current.sipUa = 0
                if (error.isNotBlank()) {
                    Log.e(TAG, "sip engine failed to start: $error")
                    current.endMessage = "연결에 실패했어요."
                    // sip_failed is reported only mid-answer. In other phases the session just
                    // ends with the error toast.
                    if (current.phase == Phase.ANSWERING) {
                        notifySipFailed(current.handoff.id)
                    }
                    endSession(DisconnectCause.ERROR)
                }
            }
        }

        override fun onSipEvent(event: String, ua: Long, call: Long) {
            mainHandler.post {
                val current = session ?: return@post
                when {
                    // The phase guard drops late or duplicate registrations once the call is
                    // established or over.
                    event == "registered" && current.phase == Phase.ANSWERING -> {
                        val creds = current.sip ?: return@post
                        val handle = SipEngine.uaConnect(current.sipUa, bridgeUri(creds))
                        if (handle == 0L) {
                            current.endMessage = "연결에 실패했어요."
                            notifySipFailed(current.handoff.id)
                            endSession(DisconnectCause.ERROR)
                        } else {
                            current.sipCall = handle
                        }
                    }
                    event.startsWith("register failed") && current.phase == Phase.ANSWERING -> {
                        Log.e(TAG, "sip register failed: $event")
                        current.endMessage = "연결에 실패했어요."
                        notifySipFailed(current.handoff.id)
                        endSession(DisconnectCause.ERROR)
                    }
                    // Only this event moves a call to IN_CALL, which starts the duration clock and
                    // marks the Telecom connection active.
                    event == "call established" && current.phase == Phase.ANSWERING -> {
                        val ctx = appContext ?: return@post
                        current.phase = Phase.IN_CALL
                        current.callStartedElapsedMillis = SystemClock.elapsedRealtime()
                        current.connection?.setActive()
                        OwnerCallService.start(ctx, "com.ralretix.ownerapp.sip.IN_CALL")
                        notifyUi()
                    }
                    // A close while still ringing is ignored. Only answered flows react.
                    event.startsWith("call closed") -> {
                        current.sipCall = 0
                        when (current.phase) {
                            // A remote hangup of an established call ends with no toast.
                            Phase.IN_CALL -> endSession(DisconnectCause.REMOTE, silent = true)
                            Phase.ANSWERING -> {
                                Log.e(TAG, "sip call failed before establish: $event")
                                current.endMessage = "연결에 실패했어요."
                                notifySipFailed(current.handoff.id)
                                endSession(DisconnectCause.ERROR)
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
    }

    // Local watchdog (no network): ends a ring past its deadline and an answer flow past
    // its timeout. Measured in elapsed realtime so wall-clock jumps cannot affect it.
    private val tick = object : Runnable {
        override fun run() {
            // Once the session is gone the tick returns without reposting, so the loop stops by
            // itself.
            val current = session ?: return
            val now = SystemClock.elapsedRealtime()

            when (current.phase) {
                Phase.AWAIT_CONNECTION, Phase.RINGING -> {
                    // The check is strictly greater, so the ring survives through the deadline
                    // millisecond itself.
                    if (now > current.ringDeadlineElapsedMillis) {
                        Log.i(TAG, "local ring deadline — clearing bell")
                        // silent: no decline, no toast
                        endSession(DisconnectCause.MISSED, silent = true)
                        return
                    }
                }
                Phase.ANSWERING -> {
                    if (now > current.answerDeadlineElapsedMillis) {
                        Log.e(TAG, "answer flow timed out")
                        current.endMessage = "연결에 실패했어요."
                        notifySipFailed(current.handoff.id)
                        endSession(DisconnectCause.ERROR)
                        return
                    }
                }
                Phase.IN_CALL -> {}
            }

            // Reposts only while the session lives. IN_CALL keeps ticking but never ends the call
            // here.
            mainHandler.postDelayed(this, 1_000L)
        }
    }

    // Entry point for a ringing handoff. Idempotent for the same handoff.
    fun onIncomingRinging(context: Context, handoff: Handoff) {
        val ctx = context.applicationContext
        mainHandler.post {
            appContext = ctx
            if (handoff.id in failedHandoffIds) {
                Log.i(TAG, "ignoring ringing ${handoff.id} — answer already failed, no re-ring")
                return@post
            }
            val ringStartMillis = handoff.ringStartedAtMillis
            if (ringStartMillis != null) {
                val now = System.currentTimeMillis()
                val ageMillis = now - ringStartMillis
                // Wall clock is used here only because ringStartedAtMillis is an epoch timestamp.
                // With ringTimeoutSeconds = 30 the window is (30 + 2 + 60) * 1000 = 92,000 ms. A
                // negative age, from a start time ahead of the local clock, always passes.
                val totalRingWindowMillis = (handoff.ringTimeoutSeconds + RING_GRACE_SECONDS + STALE_RING_EXTRA_GRACE_SECONDS) * 1000L
                if (ageMillis > totalRingWindowMillis) {
                    Log.i(
                        TAG,
                        "ignoring stale ringing ${handoff.id} — age ${ageMillis}ms > ${totalRingWindowMillis}ms",
                    )
                    return@post
                }
            }
            val existing = session
            if (existing != null) {
                // The same handoff arriving again is a no-op, which keeps repeated poll snapshots
                // idempotent.
                if (existing.handoff.id != handoff.id) {
                    // One ring at a time — decline the new one as busy.
                    Log.w(TAG, "ignoring ringing ${handoff.id} while ${existing.handoff.id} active")
                    notifyBusy(handoff.id)
                }
                return@post
            }
            // With ringTimeoutSeconds = 30 the local deadline is 32,000 ms after admission, in
            // elapsed realtime.
            val ringWindowMillis = (handoff.ringTimeoutSeconds + RING_GRACE_SECONDS) * 1000L
            // The session is set before handing off to Telecom because attachConnection and
            // onConnectionFailed look it up by handoff id. Without it the connection would be
            // finished as unknown.
            session = CallSession(handoff, SystemClock.elapsedRealtime() + ringWindowMillis)
            Log.i(TAG, "incoming handoff ${handoff.id} (${handoff.displayTitle})")
            if (!OwnerPhoneAccount.addIncomingCall(ctx, handoff)) {
                // Telecom refused the call, so drop the session without a decline, a tick or any
                // UI.
                session = null
                return@post
            }
            scheduleTick()
            notifyUi()
        }
    }

    // Called when a poll shows no ringing handoff: drop a still-unanswered local ring
    // without declining.
    fun onNoRingingFromPolling() {
        mainHandler.post {
            val current = session ?: return@post
            if (current.phase != Phase.AWAIT_CONNECTION &&
                current.phase != Phase.RINGING
            ) {
                return@post
            }
            // Never treat a poll right after admitting the call as proof the
            // server gave up.
            if (SystemClock.elapsedRealtime() - current.startedElapsedMillis < SERVER_GONE_GRACE_MILLIS) {
                return@post
            }
            Log.i(TAG, "handoff ${current.handoff.id} gone on server — cancel ring")
            endSession(DisconnectCause.CANCELED, silent = true)
        }
    }

    // Server push: this handoff was canceled.
    fun onServerCancel(handoffId: String) {
        mainHandler.post {
            val current = session ?: return@post
            if (current.handoff.id != handoffId) return@post
            // Once answering has begun, a server cancel is ignored; the answer flow and its
            // watchdog own the outcome.
            if (current.phase != Phase.AWAIT_CONNECTION && current.phase != Phase.RINGING) return@post
            Log.i(TAG, "handoff $handoffId canceled by server push — stop ring")
            endSession(DisconnectCause.CANCELED, silent = true)
        }
    }

    // Telecom accepted the ringing call; tie the connection to the session and
    // start the ring/foreground UX.
    fun attachConnection(context: Context, handoffId: String, connection: OwnerCallConnection) {
        mainHandler.post {
            appContext = context.applicationContext
            val current = session
            if (current == null || current.handoff.id != handoffId) {
                Log.w(TAG, "connection for unknown handoff $handoffId — killing")
                connection.finishWith(DisconnectCause.CANCELED)
                return@post
            }
            current.connection = connection
            val summaryName = current.handoff.callerLabel()
            if (!summaryName.isNullOrBlank()) {
                connection.setCallerDisplayName(summaryName, TelecomManager.PRESENTATION_ALLOWED)
            }
            current.phase = Phase.RINGING
            startRingUi()
            notifyUi()
        }
    }

    // Starts the bell + ringback foreground service once per handoff and tells the server
    // the ring reached this phone (fire-and-forget; failure is only logged).
    private fun startRingUi() {
        val ctx = appContext ?: return
        val current = session ?: return
        // Both attachConnection and onShowIncomingCallUi reach here. The flag makes the service
        // start and ring ack happen once.
        if (current.phase != Phase.RINGING || current.ringUiStarted) return
        current.ringUiStarted = true
        OwnerCallService.start(ctx, "com.ralretix.ownerapp.sip.RING")
        val id = current.handoff.id
        thread(name = "handoff-ring-ack") {
            // Runs off the main thread; a failure never affects the ring.
            runCatching { apiClient().ringAck(id) }
                .onFailure { Log.w(TAG, "ring ack notify failed", it) }
        }
    }

    // Telecom refused the ringing call — report busy and drop the session.
    fun onConnectionFailed(handoffId: String) {
        mainHandler.post {
            val current = session ?: return@post
            if (current.handoff.id != handoffId) return@post
            Log.w(TAG, "telecom rejected incoming call (cellular busy?) — giving up ring")
            notifyBusy(handoffId)
            // The session is cleared without endSession, so no connection is finished here. The
            // next tick sees no session and stops.
            session = null
            stopCallService()
            notifyUi()
        }
    }

    // Post a 'busy' decline for the handoff.
    private fun notifyBusy(handoffId: String) {
        thread(name = "handoff-busy-decline") {
            runCatching { apiClient().decline(handoffId, "busy") }
                .onFailure { Log.w(TAG, "busy decline notify failed", it) }
        }
    }

    // The answer went through but the SIP call could not connect: decline with 'sip_failed',
    // retrying once unless the server reported a conflict or an expired login.
    private fun notifySipFailed(handoffId: String) {
        thread(name = "handoff-sip-failed") {
            val result = runCatching { apiClient().decline(handoffId, "sip_failed") }
            result.exceptionOrNull()?.let {
                // Conflict and expired-login errors are not retried. Any other failure gets
                // exactly one more attempt.
                if (it is HandoffConflictException || it is HandoffUnauthenticatedException) {
                    Log.w(TAG, "sip-failed decline notify failed (no retry)", it)
                    return@thread
                }
                Log.w(TAG, "sip-failed decline notify failed, retrying once", it)
                runCatching { apiClient().decline(handoffId, "sip_failed") }
                    .onFailure { e -> Log.w(TAG, "sip-failed decline retry failed", e) }
            }
        }
    }

    // Telecom is showing its incoming-call UI: start the bell/ringback if not started yet.
    fun onShowIncomingCallUi() {
        mainHandler.post { startRingUi() }
    }

    // Audio-route changes (speaker / bluetooth / earpiece) reported by Telecom. Controls
    // earpiece-proximity screen hold and the in-call speaker state.
    fun onAudioStateChanged(state: CallAudioState?) {
        mainHandler.post {
            val current = session ?: return@post
            // A null state counts as earpiece with the speaker off.
            current.speakerOn = state != null && state.route == CallAudioState.ROUTE_SPEAKER
            current.audioRoute = state?.route ?: CallAudioState.ROUTE_EARPIECE
            appContext?.let { ctx ->
                ProximityScreenLock.update(ctx, ProximityScreenLock.shouldHold(current.phase, current.audioRoute))
            }
            notifyUi()
        }
    }

    // User tapped answer.
    fun answerFromUser() {
        mainHandler.post {
            val ctx = appContext ?: return@post
            val current = session ?: return@post
            if (current.phase != Phase.RINGING) return@post

            // The call needs the mic; without the permission, open the call screen to request it.
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "RECORD_AUDIO not granted — opening call screen to request")
                runCatching { ctx.startActivity(HandoffUi.ringActivityIntent(ctx, true)) }
                    .onFailure { Log.w(TAG, "open call screen for mic permission failed", it) }
                return@post
            }

            // Moving to ANSWERING before the POST makes repeated answer taps return early, and it
            // arms the tick's answer watchdog.
            current.phase = Phase.ANSWERING
            current.answerDeadlineElapsedMillis = SystemClock.elapsedRealtime() + ANSWER_TIMEOUT_MILLIS
            OwnerCallService.start(ctx, "com.ralretix.ownerapp.sip.CONNECTING")
            ProximityScreenLock.update(ctx, ProximityScreenLock.shouldHold(current.phase, current.audioRoute))
            // Bring the call screen to the foreground.
            runCatching { ctx.startActivity(HandoffUi.ringActivityIntent(ctx)) }
                .onFailure { Log.w(TAG, "launch call screen on answer failed", it) }
            notifyUi()

            thread(name = "handoff-answer") {
                val result = runCatching { apiClient().answer(current.handoff.id) }
                mainHandler.post {
                    // Session may have ended (canceled/poll-clear) meanwhile.
                    if (session !== current || current.phase != Phase.ANSWERING) return@post
                    result.onFailure { error ->
                        Log.e(TAG, "answer failed", error)
                        failedHandoffIds.add(current.handoff.id)
                        // LinkedHashSet iterates in insertion order, so this evicts the oldest ids
                        // first; the ninth failure drops the first, keeping at most
                        // FAILED_IDS_MAX.
                        while (failedHandoffIds.size > FAILED_IDS_MAX) {
                            failedHandoffIds.iterator().run { next(); remove() }
                        }
                        val conflict = error is HandoffConflictException
                        // No plain decline follows a conflict or an expired login. Every other
                        // answer failure sends one.
                        if (!conflict && error !is HandoffUnauthenticatedException) {
                            // Tell the server we're not answering. One-shot; failure is only logged.
                            val handoffId = current.handoff.id
                            thread(name = "handoff-fail-decline") {
                                runCatching { apiClient().decline(handoffId) }
                                    .onFailure { dErr -> Log.w(TAG, "post-failure decline notify failed", dErr) }
                            }
                        }
                        current.endMessage = when {
                            conflict -> "이미 끝난 전화예요."
                            error is HandoffUnauthenticatedException -> "로그인이 풀렸어요. 앱을 열어 다시 로그인해 주세요."
                            else -> "연결에 실패했어요."
                        }
                        endSession(DisconnectCause.ERROR)
                        return@post
                    }
                    // getOrThrow cannot throw here because failures returned above.
                    current.sip = result.getOrThrow().sip
                    // Engine start continues in onEngineStarted, then registration, then the
                    // bridge connect. Each step checks for ANSWERING, and each failure ends with
                    // sip_failed.
                    SipEngine.ensureStarted(ctx, sipListener)
                }
            }
        }
    }

    // User declined the ring.
    fun declineFromUser() {
        mainHandler.post {
            val current = session ?: return@post
            // Declining is possible only before answering. Afterwards hangupFromUser ends the
            // call.
            if (current.phase != Phase.RINGING && current.phase != Phase.AWAIT_CONNECTION) return@post
            val handoffId = current.handoff.id
            thread(name = "handoff-decline") {
                runCatching { apiClient().decline(handoffId) }
                    .onFailure { error -> Log.w(TAG, "decline notify failed", error) }
            }
            endSession(DisconnectCause.REJECTED, silent = true)
        }
    }

    // Call-screen hang up: ends an answered call locally; before answering it
    // cancels the ring silently.
    fun hangupFromUser() {
        mainHandler.post {
            val current = session ?: return@post
            when (current.phase) {
                // Before answering, the ring ends as CANCELED with no decline sent, unlike
                // declineFromUser.
                Phase.IN_CALL, Phase.ANSWERING -> endSession(DisconnectCause.LOCAL, silent = true)
                else -> endSession(DisconnectCause.CANCELED, silent = true)
            }
        }
    }

    fun toggleMute() {
        mainHandler.post {
            val current = session ?: return@post
            if (current.phase != Phase.IN_CALL) return@post
            current.muted = !current.muted
            SipEngine.callsMute(current.muted)
            notifyUi()
        }
    }

    fun toggleSpeaker() {
        mainHandler.post {
            val current = session ?: return@post
            if (current.phase != Phase.IN_CALL) return@post
            // This only requests the route. speakerOn changes when Telecom reports it through
            // onAudioStateChanged.
            val newRoute = if (current.speakerOn) CallAudioState.ROUTE_WIRED_OR_EARPIECE else CallAudioState.ROUTE_SPEAKER
            current.connection?.setAudioRoute(newRoute)
        }
    }

    private fun scheduleTick() {
        // Removing first keeps a single tick chain when scheduling repeats.
        mainHandler.removeCallbacks(tick)
        mainHandler.postDelayed(tick, 1_000L)
    }

    // `silent` clears `endMessage` so no toast is shown; otherwise a set `endMessage` is toasted.
    private fun endSession(disconnectCause: Int, silent: Boolean = false) {
        // A second call is a no-op because the session is already cleared.
        val current = session ?: return
        Log.i(TAG, "end session ${current.handoff.id} cause=$disconnectCause phase=${current.phase}")
        if (silent) {
            current.endMessage = ""
        }
        // A toast appears only for a non-silent end with a message, for example the error message
        // after answer failure.
        if (current.endMessage.isNotBlank()) {
            appContext?.let { Toast.makeText(it, current.endMessage, Toast.LENGTH_LONG).show() }
        }
        // Cleared before finishing the connection, so any handler posted afterwards finds no
        // session.
        session = null
        mainHandler.removeCallbacks(tick)
        ProximityScreenLock.release()
        current.connection?.finishWith(disconnectCause)
        appContext?.let { stopCallServiceWith(it) }
        // Tear the SIP engine down so the next call registers fresh.
        if (SipEngine.isRunning) {
            // A zero handle means no SIP call was placed, so there is nothing to hang up.
            if (current.sipCall != 0L) {
                SipEngine.uaHangup(current.sipUa, current.sipCall)
            }
            SipEngine.stop()
        }
        notifyUi()
    }

    private fun stopCallService() {
        appContext?.let { stopCallServiceWith(it) }
    }

    private fun stopCallServiceWith(context: Context) = OwnerCallService.stop(context)

    private fun apiClient(): HandoffApiClient =
        HandoffApiClient(BuildConfig.APP_ORIGIN)

    private fun notifyUi() {
        uiListener?.run()
    }
}
