/*
 * Robolectric tests that drive IncomingCallManager through a server handoff's life: ringing,
 * answer, decline, hangup, answer failures, ring deadlines, busy and stale rings, audio route,
 * mute and the microphone prompt. Each test starts logged in with the microphone granted, and
 * after each test any call is hung up and the next waits until no session is left and SipEngine
 * has stopped. The ringing helper puts a handoff on the backend, hands it to the manager, lets the
 * Telecom call through the shadow TelecomManager and waits for the RINGING phase; answered builds
 * on it. The backend's handoff records are read to check what the app reported and written to set
 * up server-side conditions. Most effects are asynchronous, so conditions are polled with
 * Host.await, and the main looper is idled explicitly where a deadline has to pass.
 */
package com.ralretix.ownerapp.sip

import android.Manifest
import android.content.Context
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.webkit.CookieManager
import com.ralretix.ownerapp.BuildConfig
import com.ralretix.ownerapp.Host
import com.ralretix.ownerapp.InviteAccessStore
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Records in its handoffs map are read and changed directly by the tests, both to set up
     * server-side states and to check what the app sent.
     */
    private val backend = Host.backend()
    /**
     * A getter, so the TelecomManager is looked up from Host.app on each use rather than once when
     * the test is built.
     */
    private val telecom get() = Host.app.getSystemService(TelecomManager::class.java)

    @Before
    fun logIn() {
        Host.logIn()
        // The microphone is granted by default so that answering reaches the SIP engine; the
        // microphone test denies it explicitly.
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun endCall() {
        // Runs after every test, so a call a test left open or ringing does not reach the next
        // test.
        IncomingCallManager.hangupFromUser()
        // Both conditions are needed: the session can already be gone while the engine is still
        // stopping.
        Host.await("session end") { IncomingCallManager.sessionSnapshot() == null && !SipEngine.isRunning }
    }

    /** A handoff from the server rung through Telecom, which the test lets through. */
    private fun ringing(caller: String = "010-2222-3333"): Pair<String, Connection> {
        // The display title is checked as the connection's caller name in the ring test.
        val id = backend.ring(caller, displayTitle = "단골 손님")
        // Tests ring several times, so the count taken before the ring lets the wait below detect
        // the new Telecom call, not an earlier one.
        val calls = shadowOf(telecom).allIncomingCalls.size
        // The handoff is handed straight to the manager, bypassing both push and polling.
        IncomingCallManager.onIncomingRinging(Host.app, parseHandoff(backend.handoffs.getValue(id).json))
        Host.await("telecom call") { shadowOf(telecom).allIncomingCalls.size > calls }
        // Robolectric's shadow holds incoming calls until they are allowed; allowing the last one
        // yields the Connection the app created, hence the non-null assertion below.
        val connection = shadowOf(telecom).allowIncomingCall(shadowOf(telecom).lastIncomingCall)
        Host.await("ringing") { IncomingCallManager.sessionSnapshot()?.phase == IncomingCallManager.Phase.RINGING }
        // Returns the server handoff id paired with the Telecom connection, so tests can check
        // both sides.
        return id to connection!!
    }

    private fun answered(): Pair<String, Connection> {
        val call = ringing()
        IncomingCallManager.answerFromUser()
        Host.await("in call") { IncomingCallManager.sessionSnapshot()?.phase == IncomingCallManager.Phase.IN_CALL }
        return call
    }

    @Test
    fun ringPollRingsThePendingHandoffOnceLoggedIn() {
        // The handoff exists only on the backend, so only the poller's request for pending
        // handoffs can bring it to the manager.
        val id = backend.ring("010-1111-2222")
        val poller = HandoffForegroundPoller(Host.app)
        poller.start()
        try {
            Host.await("poll") { IncomingCallManager.sessionSnapshot()?.handoff?.id == id }
            // The app leaving and coming back at once: the sleeping worker ends, one poller runs.
            poller.stop()
            poller.start()
            // Counting threads by name proves that a stop followed at once by a start leaves the
            // new worker alone, with no old one still running.
            Host.await("one poller") { Thread.getAllStackTraces().keys.count { it.name == "ralretix-handoff-poller" } == 1 }
        } finally {
            poller.stop()
            // The worker may be mid-request; its result must not reach the next test.
            Host.await("poller end") { Thread.getAllStackTraces().keys.none { it.name == "ralretix-handoff-poller" } }
        }
        // The handoff id in the Telecom call's extras shows that the polled handoff rang through
        // Telecom.
        assertEquals(id, shadowOf(telecom).lastIncomingCall.extras.getString(OwnerPhoneAccount.EXTRA_HANDOFF_ID))
    }

    @Test
    fun incomingRingJoinsTelecomRingsAcksAndShowsTheCallScreen() {
        val (id, connection) = ringing()
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("단골 손님", connection.callerDisplayName)
        assertEquals("010-2222-3333", connection.address.schemeSpecificPart)
        // Exactly one ring acknowledgement is expected; await is needed because the ack is sent
        // asynchronously.
        Host.await("ring ack") { backend.handoffs.getValue(id).ringAcks == 1 }

        // Robolectric records started services without running them, so the RING service is built
        // from the recorded intent and its start command run by hand.
        val ring = shadowOf(Host.app).nextStartedService
        assertEquals("com.ralretix.ownerapp.sip.RING", ring.action)
        val service = Robolectric.buildService(OwnerCallService::class.java, ring).create().startCommand(0, 1).get()
        // The start command stores the time of the last ring; any positive value passes.
        assertTrue(Host.app.getSharedPreferences(OwnerCallService.PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(OwnerCallService.KEY_LAST_RING_AT, 0) > 0)
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification's full-screen intent must open the call screen.
        assertEquals(HandoffWebActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component?.className)

        InviteAccessStore.grant(Host.app)
        val screen = Robolectric.buildActivity(HandoffWebActivity::class.java).setup().get()
        // The call state reaches the web page as evaluated JavaScript, so the test waits until
        // some pushed script contains the ringing phase.
        Host.await("state push") {
            shadowOf(Host.webOf(screen)).lastEvaluatedJavascript.orEmpty().contains("\"phase\":\"ringing\"")
        }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun answerGoesInCallThroughTheEngineAndHangupEndsIt() {
        val (id, connection) = answered()
        // The answer request moved the server record from ringing to answered.
        assertEquals("answered", backend.handoffs.getValue(id).state)
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertTrue(SipEngine.isRunning)

        IncomingCallManager.hangupFromUser()
        Host.await("engine stop") { !SipEngine.isRunning }
        assertNull(IncomingCallManager.sessionSnapshot())
        // A hangup by the user disconnects the Telecom call with cause LOCAL.
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
    }

    @Test
    fun answerFailuresEndWithTheirMessagesAndReports() {
        // Conflict: the call was already taken elsewhere; no decline follows, and it never rings again.
        val (conflictId, _) = ringing()
        // Changing the server state makes the backend refuse the answer with 409, as it does for
        // any handoff no longer ringing.
        backend.handoffs.getValue(conflictId).state = "answered_elsewhere"
        IncomingCallManager.answerFromUser()
        Host.await("conflict") { IncomingCallManager.sessionSnapshot() == null }
        assertEquals("이미 끝난 전화예요.", ShadowToast.getTextOfLatestToast())
        assertEquals("answered_elsewhere", backend.handoffs.getValue(conflictId).state)

        // Expired login.
        val (expiredId, _) = ringing()
        // A session value that is not in the backend's session list makes every owner call return
        // 401.
        CookieManager.getInstance().setCookie(BuildConfig.APP_ORIGIN, "session=expired")
        IncomingCallManager.answerFromUser()
        Host.await("expired") { IncomingCallManager.sessionSnapshot() == null }
        assertEquals("로그인이 풀렸어요. 앱을 열어 다시 로그인해 주세요.", ShadowToast.getTextOfLatestToast())
        // The record is still ringing, so nothing was changed on the server for the refused
        // answer.
        assertEquals("ringing", backend.handoffs.getValue(expiredId).state)
        // Logs in again, since the three cases below need a valid session.
        Host.logIn()

        // SIP failure: the engine refuses the account, the server hears sip_failed.
        val username = StubBackend.settings.getProperty("sip.username")
        // A blank username is sent in the SIP credentials of the answer reply; the finally block
        // restores it so later cases and tests get a working account.
        StubBackend.settings.setProperty("sip.username", "")
        try {
            val (sipId, _) = ringing()
            IncomingCallManager.answerFromUser()
            Host.await("sip failed") { backend.handoffs.getValue(sipId).declineReason == "sip_failed" }
            assertNull(IncomingCallManager.sessionSnapshot())
            assertEquals("연결에 실패했어요.", ShadowToast.getTextOfLatestToast())
        } finally {
            StubBackend.settings.setProperty("sip.username", username)
        }
        // The engine started for the failed account has to stop before the next ring.
        Host.await("engine stop") { !SipEngine.isRunning }

        // Timeout: the server does not answer within 15 s.
        val (slowId, _) = ringing()
        // The backend routes every request inside synchronized(StubBackend), so holding that
        // monitor stalls all server replies while the looper runs past the answer timeout.
        synchronized(StubBackend) {
            IncomingCallManager.answerFromUser()
            // 16 s on the main looper is one second past the 15 s answer timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
            assertNull(IncomingCallManager.sessionSnapshot())
        }
        // The sip_failed report can only reach the server once the monitor is released.
        Host.await("timeout report") { backend.handoffs.getValue(slowId).declineReason == "sip_failed" }
    }

    @Test
    fun declineMuteSpeakerRouteAndProximity() {
        val (declinedId, declined) = ringing()
        IncomingCallManager.declineFromUser()
        Host.await("decline") { backend.handoffs.getValue(declinedId).state == "declined" }
        // A user decline disconnects the Telecom call with cause REJECTED.
        assertEquals(DisconnectCause.REJECTED, declined.disconnectCause.code)

        answered()
        IncomingCallManager.onAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, 0))
        // Switching to the earpiece takes a wake lock, found as the latest one created, and the
        // test checks its proximity tag.
        Host.await("earpiece") { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        assertEquals("ralretix:proximity", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
        IncomingCallManager.toggleMute()
        Host.await("mute") { IncomingCallManager.sessionSnapshot()?.muted == true }
        IncomingCallManager.onAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_SPEAKER, 0))
        Host.await("speaker") { IncomingCallManager.sessionSnapshot()?.speakerOn == true }
        // Moving to the speaker releases the proximity wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun ringEndsOnDeadlineServerCancelAndPollAndIgnoresBusyFailedAndStaleRings() {
        ringing()
        // ringing() uses the backend's default ring time of 30 s, so idling 33 s passes the ring
        // deadline and the session ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33))
        assertNull(IncomingCallManager.sessionSnapshot())

        val (cancelledId, _) = ringing()
        IncomingCallManager.onServerCancel(cancelledId)
        Host.await("cancel") { IncomingCallManager.sessionSnapshot() == null }

        ringing()
        // A poll reporting no ringing handoff right after the ring does not end the session; the
        // same report after 5 s of looper time does.
        IncomingCallManager.onNoRingingFromPolling()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("a poll right after the ring keeps it", IncomingCallManager.sessionSnapshot() != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        IncomingCallManager.onNoRingingFromPolling()
        Host.await("poll clear") { IncomingCallManager.sessionSnapshot() == null }

        val (firstId, _) = ringing()
        // A second handoff while the first still rings is declined with reason busy, and the
        // session keeps the first handoff.
        val secondId = backend.ring("010-9999-0000")
        IncomingCallManager.onIncomingRinging(Host.app, backend.handoffs.getValue(secondId).json.let(::parseHandoff))
        Host.await("busy") { backend.handoffs.getValue(secondId).declineReason == "busy" }
        assertEquals(firstId, IncomingCallManager.sessionSnapshot()?.handoff?.id)
        IncomingCallManager.hangupFromUser()
        Host.await("end") { IncomingCallManager.sessionSnapshot() == null }

        val (failedId, _) = ringing()
        // A missed handoff makes the answer fail; the same handoff delivered again afterwards must
        // not start a new session.
        backend.handoffs.getValue(failedId).state = "missed"
        IncomingCallManager.answerFromUser()
        Host.await("failed answer") { IncomingCallManager.sessionSnapshot() == null }
        IncomingCallManager.onIncomingRinging(Host.app, parseHandoff(backend.handoffs.getValue(failedId).json))
        // Only a handoff id and a ring start 120 s in the past are given; the parser accepts this
        // and the manager ignores the ring as stale.
        val stale = mapOf("handoffId" to "h-stale", "ringStartedAt" to Instant.now().minusSeconds(120).toString())
        IncomingCallManager.onIncomingRinging(Host.app, handoffFromFcmData(stale)!!)
        // Idling runs anything the two deliveries posted before the check that neither started a
        // session.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(IncomingCallManager.sessionSnapshot())
    }

    @Test
    fun callScreenAsksForTheMicrophoneAndAnswersOnceGranted() {
        // With the microphone denied, answering must first ask for it through the call screen.
        shadowOf(Host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        InviteAccessStore.grant(Host.app)
        val (id, _) = ringing()
        IncomingCallManager.answerFromUser()
        shadowOf(Looper.getMainLooper()).idle()
        val ask = shadowOf(Host.app).nextStartedActivity
        // The call screen is started with the extra asking it to request the microphone.
        assertTrue(ask.getBooleanExtra("com.ralretix.ownerapp.sip.EXTRA_REQUEST_MIC", false))

        val screen = Robolectric.buildActivity(HandoffWebActivity::class.java, ask).setup().get()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0])
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is applied before the permission result is delivered, so the screen's handling
        // sees the microphone as granted and goes on to answer.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        // Reaching answered on the server shows that the answer continued after the grant, not
        // only the prompt.
        Host.await("answered") { backend.handoffs.getValue(id).state == "answered" }
    }
}
