package com.ralretix.ownerapp

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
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
}
