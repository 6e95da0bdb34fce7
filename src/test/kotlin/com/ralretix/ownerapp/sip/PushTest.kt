/*
 * Robolectric tests that feed FCM messages and tokens straight into OwnerMessagingService and
 * check the effects on IncomingCallManager, Telecom and the backend's device registrations, plus
 * the periodic token refresh job the app schedules at launch.
 */
package com.ralretix.ownerapp.sip

import android.app.job.JobScheduler
import android.telecom.TelecomManager
import com.google.firebase.messaging.RemoteMessage
import com.ralretix.ownerapp.DeviceIdentity
import com.ralretix.ownerapp.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val backend = Host.backend()
    private val service = Robolectric.setupService(OwnerMessagingService::class.java)

    /**
     * Builds a data-only RemoteMessage from the given pairs and delivers it straight to the
     * service.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("owner@fcm").setData(mapOf(*data)).build())

    @Test
    fun ringPushRingsAndCancelPushStopsIt() {
        val id = backend.ring("010-3333-4444")
        push("handoffId" to id, "state" to "ringing", "callerNumber" to "010-3333-4444")
        val telecom = Host.app.getSystemService(TelecomManager::class.java)
        Host.await("telecom call") { shadowOf(telecom).allIncomingCalls.isNotEmpty() }
        assertEquals(id, IncomingCallManager.sessionSnapshot()?.handoff?.id)

        push("handoffId" to id, "state" to "canceled")
        Host.await("cancel") { IncomingCallManager.sessionSnapshot() == null }
        // A ringing push with a blank handoff id and a push of another ticket type must both leave
        // no session.
        push("handoffId" to "", "state" to "ringing")
        push("ticketType" to "order", "callId" to "c-1")
        assertNull(IncomingCallManager.sessionSnapshot())
    }

    @Test
    fun newTokenAndScheduledRefreshRegisterTheDevice() {
        Host.logIn()
        service.onNewToken("fcm-token-1")
        // The device is registered under the app's device identity with the new token and platform
        // android.
        val device = backend.devices.getValue(DeviceIdentity.get(Host.app))
        assertEquals("fcm-token-1", device.getString("fcmToken"))
        assertEquals("android", device.getString("platform"))

        // Launching the app schedules exactly one job, a periodic one run by TokenRefreshWorker;
        // use closes the launched app afterwards.
        Host.launchApp().use {
            val job = Host.app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
            assertEquals(TokenRefreshWorker::class.java.name, job.service.className)
            assertTrue(job.isPeriodic)
        }
    }
}
