/*
 * Robolectric tests for the JavaScript bridges that the main activity adds to its WebView. Each
 * test fetches a bridge by its JavaScript name and uses pageOn to point the WebView at another
 * host. There it checks that the bridge refuses or stays silent, then points at the app host to
 * check the real effect. The activity is launched for each test instance and closed after each
 * test, so its ring pollers stop.
 */
package com.ralretix.ownerapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.ralretix.ownerapp.Host.app
import com.ralretix.ownerapp.Host.pageOn
import com.ralretix.ownerapp.Host.webOf
import com.ralretix.ownerapp.sip.IncomingCallManager
import com.ralretix.ownerapp.sip.OwnerCallService
import com.ralretix.ownerapp.sip.OwnerMessagingService
import com.ralretix.ownerapp.sip.parseHandoff
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val controller = Host.launchApp()
    private val activity = controller.get()
    private val web: WebView = webOf(activity)

    @After
    fun close() = Host.closeApps()

    @Suppress("UNCHECKED_CAST")
    private fun <T> bridge(name: String): T = shadowOf(web).getJavascriptInterface(name) as T

    /**
     * The JSON text that string-returning bridges give for a page outside the app host.
     */
    private val blocked = JSONObject().put("success", false).put("message", "blocked_origin").toString()

    @Test
    fun authAnswersNotConfiguredOnTheAppOriginOnly() {
        val auth = bridge<AuthBridge>("RalretixAuth")
        pageOn(web, "example.org")
        auth.signIn()
        // On another host signIn evaluates no error callback at all.
        assertFalse(shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("__onGoogleSignInError"))
        pageOn(web)
        // Sign-in is not configured here. On the app host the bridge reports it unavailable and
        // answers signIn with the not_configured callback.
        assertFalse(auth.isAvailable())
        auth.signIn()
        assertEquals("window.__onGoogleSignInError && window.__onGoogleSignInError(\"not_configured\")",
            shadowOf(web).lastEvaluatedJavascript)
    }

    class FakeContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * The provider ignores the query and returns four rows in the requested projection. Two
         * rows share a number once only digits count, one number is padded with spaces, and one
         * has no digits.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                addRow(arrayOf("김사장", "010-1234-5678"))
                addRow(arrayOf("김사장 (중복)", "01012345678"))
                addRow(arrayOf("이손님", " 010 9999 0000 "))
                addRow(arrayOf("번호없음", "없음"))
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactsPermissionIsAskedAndContactsComeDeduplicated() {
        val contacts = bridge<ContactsBridge>("RalretixContacts")
        pageOn(web)
        assertFalse(contacts.hasPermission())
        // Without READ_CONTACTS, getContacts returns an empty string rather than an empty JSON
        // list.
        assertEquals("", contacts.getContacts())
        contacts.requestPermission()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions.single())
        // An empty result, as when the dialog is dismissed, is reported to the page as false.
        activity.onRequestPermissionsResult(request.requestCode, emptyArray(), IntArray(0))
        assertEquals("window.__onContactsPermission && window.__onContactsPermission(false)", shadowOf(web).lastEvaluatedJavascript)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("window.__onContactsPermission && window.__onContactsPermission(true)", shadowOf(web).lastEvaluatedJavascript)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Registered under the contacts authority, the fake provider is what the bridge's query
        // reaches.
        Robolectric.buildContentProvider(FakeContacts::class.java)
            .create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        val list = JSONArray(contacts.getContacts())
        // Four rows give two entries. The duplicate number and the number without digits are
        // dropped, and the second phone loses its outer spaces but keeps the inner ones.
        assertEquals(2, list.length())
        assertEquals("010 9999 0000", list.getJSONObject(1).getString("phone"))
        pageOn(web, "example.org")
        assertEquals("", contacts.getContacts())
    }

    @Test
    fun deviceBridgeGivesTheIdAndReachesTheCallManagerOnTheAppOriginOnly() {
        val backend = Host.backend()
        Host.logIn()
        val device = bridge<DeviceBridge>("RalretixDevice")
        pageOn(web, "example.org")
        // From another host the device id is empty.
        assertEquals("", device.getDeviceId())
        pageOn(web)
        assertEquals(DeviceIdentity.get(app), device.getDeviceId())
        // Repeated reads return the same id.
        assertEquals(device.getDeviceId(), device.getDeviceId())

        val id = backend.ring("010-4444-5555")
        // The handoff comes from the stub backend, so a decline from the page can change its state
        // there.
        IncomingCallManager.onIncomingRinging(app, parseHandoff(backend.handoffs.getValue(id).json))
        Host.await("ring") { IncomingCallManager.sessionSnapshot() != null }
        pageOn(web, "example.org")
        device.decline()
        // A decline from another host leaves the ringing session in place.
        Host.await("ignored decline") { IncomingCallManager.sessionSnapshot() != null }
        pageOn(web)
        device.decline()
        // From the app host the decline reaches the backend, which marks the handoff declined.
        Host.await("decline") { backend.handoffs.getValue(id).state == "declined" }
    }

    @Test
    fun notificationsBridgeClearsOnlyTheCallNotifications() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_missed).build()
        // Three notifications with different tags; clearing must remove those tagged
        // handoff_missed and call_notify and keep order.
        manager.notify("handoff_missed", 1, notification)
        manager.notify("call_notify", 2, notification)
        manager.notify("order", 3, notification)
        val bridge = bridge<NotificationBridge>("RalretixNotifications")
        pageOn(web, "example.org")
        assertEquals(blocked, bridge.clearReadNotifications())
        // The blocked call cleared nothing, so all three notifications remain.
        assertEquals(3, manager.activeNotifications.size)
        pageOn(web)
        assertEquals("{\"success\":true}", bridge.clearReadNotifications())
        assertEquals(listOf("order"), manager.activeNotifications.map { it.tag })
    }

    @Test
    fun reachabilityReportsStatusWithTheLastRingAndOpensTheFirstWorkingSettings() {
        val reachability = bridge<ReachabilityBridge>("RalretixReachability")
        pageOn(web, "example.org")
        assertEquals(blocked, reachability.readStatus())
        pageOn(web)
        // Before any ring, lastRingAt reads 0.
        assertEquals(0L, JSONObject(reachability.readStatus()).getLong("lastRingAt"))
        // Starting OwnerCallService with the RING action writes lastRingAt, which readStatus then
        // reports as a positive time.
        Robolectric.buildService(OwnerCallService::class.java, Intent().setAction("com.ralretix.ownerapp.sip.RING"))
            .create().startCommand(0, 1)
        val status = JSONObject(reachability.readStatus())
        assertTrue(status.getLong("lastRingAt") > 0)
        assertEquals("prod", status.getString("env"))
        assertEquals(BuildConfig.APP_HOST, status.getString("appHost"))

        // With checkActivities on, starting an intent that no activity resolves fails. The app
        // details screen is given a resolver, so openFullScreenIntentSettings has to fall through
        // to it.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "Details" }
        })
        reachability.openFullScreenIntentSettings()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun callbackPushAlertIsStoppedFromTheAppOriginOnly() {
        var player: android.media.MediaPlayer? = null
        // The shadow player needs media info before any source can play: 1,000 ms long with no
        // preparation delay. The create listener captures the player that CallbackAlertManager
        // builds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // The push has a callback_required ticketType and a callId but no handoffId, so it goes to
        // the callback alert.
        Robolectric.setupService(OwnerMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("owner@fcm").setData(mapOf("ticketType" to "callback_required", "callId" to "c-7")).build(),
        )
        assertNotNull(player)
        assertTrue(player!!.isPlaying && player!!.isLooping)

        val alert = bridge<AlertBridge>("RalretixAlert")
        pageOn(web, "example.org")
        alert.stopCallbackAlert("c-7")
        // From another host the stop is ignored and the alert keeps playing.
        assertTrue(player!!.isPlaying)
        pageOn(web)
        alert.stopCallbackAlert("c-7")
        // The END state shows the player was stopped and released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
