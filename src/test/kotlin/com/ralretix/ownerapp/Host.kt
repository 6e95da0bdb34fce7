package com.ralretix.ownerapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

/** The host's part in tests: the backend stand-in, a logged-in page, the main looper. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun backend(): StubBackend {
        StubBackend.start()
        StubBackend.reset()
        return StubBackend
    }

    /** What the owner web page leaves behind after a login. */
    fun logIn() {
        CookieManager.getInstance().setCookie(BuildConfig.APP_ORIGIN, "session=owner-session-1")
    }

    /** Runs the main looper until [done] holds, letting background threads work in between. */
    fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Launches the app as the launcher would, past the invite gate unless [granted] is false. */
    fun launchApp(intent: Intent? = null, granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) InviteAccessStore.grant(app)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
    }

    /** Stops the launched activities, and with them their ring pollers. */
    fun closeApps() {
        launched.forEach { it.close() }
        launched.clear()
    }

    fun content(activity: android.app.Activity): View =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun webOf(activity: android.app.Activity): WebView = content(activity) as WebView

    /** The WebView starting a page on [host], as a navigation would. */
    fun pageOn(web: WebView, host: String = BuildConfig.APP_HOST) {
        shadowOf(web).webViewClient.onPageStarted(web, "https://$host/user/", null)
    }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun request(url: String, method: String = "GET", accept: String? = null): WebResourceRequest =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders(): Map<String, String> = accept?.let { mapOf("Accept" to it) } ?: emptyMap()
        }
}
