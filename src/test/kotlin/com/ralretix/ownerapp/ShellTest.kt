/*
 * Exercises the activity shell around the WebView. It covers the invite gate, deeplinks, link
 * routing, bundled asset responses, microphone permission, the file chooser, back handling,
 * renderer crash recovery, system insets and the sideload update dialog. Tests launch the app
 * through Host; with granted = false the invite gate shows instead of the page. Effects are read
 * through Robolectric shadows: the last URL loaded, the next activity started, the last script
 * evaluated, or the latest dialog. WebViewClient and WebChromeClient callbacks are called directly
 * with built requests and hand-made Android objects. Host.closeApps runs after every test.
 */
package com.ralretix.ownerapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Insets
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralretix.ownerapp.Host.app
import com.ralretix.ownerapp.Host.pageOn
import com.ralretix.ownerapp.Host.request
import com.ralretix.ownerapp.Host.webOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * This page loads when no deeplink applies: the user path on the app host, with shell=android.
     */
    private val home = "https://app.vendor.example/user/?shell=android"

    @After
    fun close() = Host.closeApps()

    /**
     * Deeplinks reach MainActivity as a path in EXTRA_DEEPLINK.
     */
    private fun deeplink(path: String) = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEEPLINK, path)

    /**
     * The gate must hold exactly one text field and one button, since single() fails the test
     * otherwise.
     */
    private fun submitCode(activity: Activity, code: String) {
        val gate = Host.content(activity)
        Host.views(gate).filterIsInstance<EditText>().single().setText(code)
        Host.views(gate).filterIsInstance<Button>().single().performClick()
    }

    @Test
    fun inviteCodeIsVerifiedWithTheBackend() {
        // The backend is set up before launch so the code check has a server to answer it.
        Host.backend()
        val activity = Host.launchApp(granted = false).get()
        val button = Host.views(Host.content(activity)).filterIsInstance<Button>().single()
        // The button stays disabled while the field is empty or holds only spaces.
        assertFalse(button.isEnabled)
        Host.views(Host.content(activity)).filterIsInstance<EditText>().single().setText("   ")
        assertFalse(button.isEnabled)

        // A rejected code shows the visible error text and grants nothing. An accepted one swaps
        // the gate for the WebView on the home URL and persists the grant.
        submitCode(activity, "NOT-A-CODE")
        Host.await("rejection") {
            Host.views(Host.content(activity)).any { it is TextView && it.visibility == View.VISIBLE && it.text == "유효하지 않은 초대코드예요." }
        }
        assertFalse(InviteAccessStore.isGranted(app))

        submitCode(activity, "WELCOME-2026")
        Host.await("app") { Host.content(activity) is WebView }
        assertTrue(InviteAccessStore.isGranted(app))
        assertEquals(home, shadowOf(webOf(activity)).lastLoadedUrl)
    }

    @Test
    fun deeplinksOpenTheirPageAndNewIntentsLoadTheNewLink() {
        // A path under /calls/ or /learning/review/ is appended to the user page. A new intent
        // reloads the same WebView. /calls/a/b, with an extra segment, loads home instead.
        val controller = Host.launchApp(deeplink("/calls/ab-12"))
        val web = webOf(controller.get())
        assertEquals("https://app.vendor.example/user/calls/ab-12?shell=android", shadowOf(web).lastLoadedUrl)
        controller.newIntent(deeplink("/learning/review/r-1"))
        assertEquals("https://app.vendor.example/user/learning/review/r-1?shell=android", shadowOf(web).lastLoadedUrl)
        controller.newIntent(deeplink("/calls/a/b"))
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun deeplinkArrivingWhileTheGateIsUpOpensAfterUnlock() {
        Host.backend()
        val controller = Host.launchApp(granted = false)
        // The deeplink arrives while the gate shows. It is held until the code is accepted, and
        // then the WebView opens it instead of home.
        controller.newIntent(deeplink("/calls/x-9"))
        submitCode(controller.get(), "WELCOME-2026")
        Host.await("app") { Host.content(controller.get()) is WebView }
        assertEquals("https://app.vendor.example/user/calls/x-9?shell=android", shadowOf(webOf(controller.get())).lastLoadedUrl)
    }

    @Test
    fun linksStayInTheAppOrOpenOutside() {
        val activity = Host.launchApp().get()
        val web = webOf(activity)
        val client = shadowOf(web).webViewClient
        // The app host, the Kakao auth host and the payments host load inside the WebView (false).
        // A host that only ends in kakao.com is opened outside with ACTION_VIEW, and tel: opens
        // the dialer.
        for (url in listOf("https://app.vendor.example/user/x", "https://kauth.kakao.com/oauth", "https://pay.tosspayments.com/p")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evilkakao.com/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:01012345678")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)

        // The intent URL names a component, launch flags and a fallback. The started intent has no
        // component, carries BROWSABLE and has neither URI grant flag, whatever the URL asked for.
        val intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "component=com.example.scanner/.Internal;launchFlags=0x3;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Ffallback;end"
        assertTrue(client.shouldOverrideUrlLoading(web, request(intentUrl)))
        val opened = shadowOf(activity).nextStartedActivity
        assertNull(opened.component)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(0, opened.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

        // No app takes the intent: the fallback URL opens, and without one the store listing.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes starting an unresolvable intent fail. Only the fallback URL
        // and the market link get a resolver, here a made-up browser, so the scanner intent itself
        // has no taker.
        val browser = android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/fallback")), browser)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner")), browser)
        assertTrue(client.shouldOverrideUrlLoading(web, request(intentUrl)))
        assertEquals("https://example.org/fallback", shadowOf(activity).nextStartedActivity.dataString)
        // Without browser_fallback_url, the store link is built from the package name.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")))
        assertEquals("market://details?id=com.example.scanner", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun bundledAssetsAnswerAppHostPagesOnly() {
        val web = webOf(Host.launchApp().get())
        val client = shadowOf(web).webViewClient
        // index.html is answered from the bundle as UTF-8 HTML with no-cache and the app origin
        // for CORS. The script, the apk, a POST, another host and plain http all get null, so the
        // WebView loads them itself.
        val index = client.shouldInterceptRequest(web, request("https://app.vendor.example/user/index.html"))!!
        assertEquals("text/html", index.mimeType)
        assertEquals("utf-8", index.encoding)
        assertEquals("no-cache", index.responseHeaders["Cache-Control"])
        assertEquals(BuildConfig.APP_ORIGIN, index.responseHeaders["Access-Control-Allow-Origin"])
        assertTrue(index.data.readBytes().toString(Charsets.UTF_8).contains("<html"))

        // A page path requested with Accept text/html also gets the HTML shell.
        val page = client.shouldInterceptRequest(web, request("https://app.vendor.example/user/calls/1", accept = "text/html"))!!
        assertEquals("text/html", page.mimeType)
        for (other in listOf(
            request("https://app.vendor.example/user/app.js"),
            request("https://app.vendor.example/user/apk/app.apk"),
            request("https://app.vendor.example/user/calls/1", method = "POST"),
            request("https://other.example/user/index.html"),
            request("http://app.vendor.example/user/index.html"),
        )) {
            assertNull(other.url.toString(), client.shouldInterceptRequest(web, other))
        }
    }

    /**
     * Records what the chrome client does with a request: the resources granted, or whether it was
     * denied. The origin defaults to the app origin.
     */
    private class FakePermissionRequest(
        private val wanted: Array<String>,
        private val origin: String = BuildConfig.APP_ORIGIN,
    ) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun pageMicrophoneIsGrantedAskedForOrDenied() {
        val activity = Host.launchApp().get()
        val chrome = shadowOf(webOf(activity)).webChromeClient
        val video = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // A camera-only request is denied outright.
        chrome.onPermissionRequest(video)
        assertTrue(video.denied)

        val asked = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Audio with video asks Android for RECORD_AUDIO alone. On a grant, only the audio
        // resource is passed back.
        chrome.onPermissionRequest(asked)
        val permission = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, permission.requestedPermissions.single())
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), asked.granted)

        val interrupted = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(interrupted)
        // An empty result, as Android gives when the prompt is interrupted, denies the pending
        // request.
        activity.onRequestPermissionsResult(permission.requestCode, emptyArray(), IntArray(0))
        assertTrue(interrupted.denied)

        // Once the app holds RECORD_AUDIO, the request is granted with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(held)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), held.granted)

        val framed = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), "https://ads.example")
        // A request from another origin is denied even while the permission is held.
        chrome.onPermissionRequest(framed)
        assertTrue(framed.denied && framed.granted == null)
    }

    /** The WebView provider's part of reading a chooser result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserResultGoesBackAndAnEarlierOneIsCancelled() {
        val activity = Host.launchApp().get()
        val web = webOf(activity)
        val chrome = shadowOf(web).webChromeClient
        // Minimal parameters: open mode, one image type and an intent to get content.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        // Opening a second chooser while the first is pending answers the first callback with
        // null, so each callback gets one answer.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { answers += it }, params))
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { answers += it }, params))
        assertEquals(listOf<Array<Uri>?>(null), answers)

        val chooser = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/1")
        // The result for the started chooser goes to the second callback as the picked URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers[1]?.toList())
    }

    @Test
    fun backGoesToThePageThenHistoryThenTheActivity() {
        val activity = Host.launchApp().get()
        val web = shadowOf(webOf(activity))
        // Each back press asks the page by script first. A true reply means the page handled it,
        // so there is no history step. A false reply with history goes back one page and keeps the
        // activity. A null reply with no history finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        web.setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rendererCrashRebuildsTheCurrentViewOnly() {
        val activity = Host.launchApp().get()
        val crashed = webOf(activity)
        // Only the WebView named in the report is handled. A report for another WebView destroys
        // that one and leaves the activity's page in place. A report for the activity's own
        // WebView destroys it and puts a new one in its place, which loads home and registers the
        // printer bridge again. Both calls return true, telling the framework the loss was
        // handled.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        val other = WebView(activity)
        assertTrue(shadowOf(crashed).webViewClient.onRenderProcessGone(other, detail))
        assertTrue(shadowOf(other).wasDestroyCalled())
        assertEquals(crashed, webOf(activity))

        assertTrue(shadowOf(crashed).webViewClient.onRenderProcessGone(crashed, detail))
        assertTrue(shadowOf(crashed).wasDestroyCalled())
        val rebuilt = webOf(activity)
        assertTrue(rebuilt !== crashed)
        assertEquals(home, shadowOf(rebuilt).lastLoadedUrl)
        assertTrue(shadowOf(rebuilt).getJavascriptInterface("RalretixPrinter") != null)
    }

    @Test
    fun systemInsetsReachThePageAsCssVariables() {
        val web = webOf(Host.launchApp().get())
        // Insets are given in pixels as dp times density, and the script values come back in dp:
        // 24, 16 and 300. The visible keyboard inset sets the viewport bottom variable and the
        // keyboard-open class.
        val density = app.resources.displayMetrics.density
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, (24 * density).toInt(), 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, (16 * density).toInt()))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, (300 * density).toInt()))
            .setVisible(WindowInsets.Type.ime(), true)
            .build()
        web.dispatchApplyWindowInsets(insets)
        // The wait is for the script holding the keyboard value, and the other values are checked
        // in that same script.
        Host.await("script") { shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("'--android-viewport-bottom', '300px'") }
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(script.contains("'--android-system-top', '24px'"))
        assertTrue(script.contains("'--android-system-bottom', '16px'"))
        assertTrue(script.contains("toggle('android-keyboard-open', true)"))
    }

    @Test
    fun newerSideloadVersionShowsTheUpdateDialog() {
        Host.backend()
        val settings = StubBackend.settings
        // StubBackend.settings is read from the class rather than from one backend, so changes
        // outlive this test. finally puts both values back to 19.
        try {
            settings.setProperty("app.latestVersionCode", "21")
            settings.setProperty("app.minVersionCode", "20")
            Host.launchApp().also {
                Host.await("mandatory dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
                assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable)
            }
            // reset clears the latest dialog, so the next wait sees only a newly shown one.
            ShadowAlertDialog.reset()
            settings.setProperty("app.minVersionCode", "15")
            Host.launchApp().also {
                Host.await("optional dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
                assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable)
            }
            ShadowAlertDialog.reset()
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
            val fromPlay = Host.launchApp().get()
            // With no event to wait for, the test sleeps a second and drains the main looper, so a
            // late dialog would appear before the null check.
            Thread.sleep(1_000)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertFalse(fromPlay.isFinishing)
        } finally {
            settings.setProperty("app.latestVersionCode", "19")
            settings.setProperty("app.minVersionCode", "19")
        }
    }
}
