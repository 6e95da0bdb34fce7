/*
 * Checks what a launch shows. Without invite access the app shows the gate view. With access it
 * shows the WebView loading the app URL, with every bridge name registered. It also checks the
 * call screen: a user without access is sent to the main activity, and the screen closes itself
 * when no call session exists.
 */
package com.ralretix.ownerapp

import com.ralretix.ownerapp.sip.HandoffWebActivity
import com.ralretix.ownerapp.sip.IncomingCallManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun freshInstallShowsGateAndGrantedAccessLoadsAppWithBridges() {
        // use closes each controller when its block ends, so the two launches do not overlap.
        Host.launchApp(granted = false).use { gate -> assertTrue(Host.content(gate.get()) is InviteGateView) }
        Host.launchApp().use { app ->
            val web = Host.webOf(app.get())
            // The app page loads with a shell=android query added.
            assertEquals("https://app.vendor.example/user/?shell=android", shadowOf(web).lastLoadedUrl)
            for (name in listOf("RalretixPrinter", "RalretixDevice", "RalretixReachability", "RalretixAlert",
                "RalretixNotifications", "RalretixContacts", "RalretixAuth")) {
                assertNotNull(name, shadowOf(web).getJavascriptInterface(name))
            }
        }
    }

    @Test
    fun callScreenWithoutAccessOpensMainAndWithoutCallCloses() {
        val locked = Robolectric.buildActivity(HandoffWebActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(locked).nextStartedActivity.component?.className)
        assertTrue(locked.isFinishing)

        InviteAccessStore.grant(RuntimeEnvironment.getApplication())
        // No session exists, so the call screen has no call to show and finishes.
        assertEquals(null, IncomingCallManager.sessionSnapshot())
        val noCall = Robolectric.buildActivity(HandoffWebActivity::class.java).setup().get()
        assertTrue(noCall.isFinishing)
    }
}
