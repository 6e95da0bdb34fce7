/*
 * Hosts a web app inside a single WebView, first behind an invite gate and then as the full shell
 * once access is granted. onCreate shows either the gate or the app. The gate's callback runs
 * showApp, which runs only once, creates the WebView and starts the ring and update helpers. Page
 * requests to the app host can be served from bundled assets, and other schemes are handed to
 * other apps. Native bridges, runtime permissions, the file chooser and Google sign-in report back
 * to the page by calling window functions through evaluateJavascript. The webView field,
 * appUnlocked and the pending callback fields carry state across these lifecycle and result
 * callbacks.
 */
package com.ralretix.ownerapp

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.ralretix.ownerapp.sip.HandoffForegroundPoller
import com.ralretix.ownerapp.sip.HandoffWebViewHolder
import com.ralretix.ownerapp.sip.OwnerPhoneAccount
import com.ralretix.ownerapp.sip.TokenRefreshWorker
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.FileNotFoundException
import java.net.URISyntaxException
import org.json.JSONObject

/**
 * A plain Activity rather than an AndroidX one, so results and back handling use the older
 * startActivityForResult, onActivityResult and onBackPressed overrides. Code that can run before
 * unlock checks ::webView.isInitialized before touching the WebView.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * Holds a path string that initialUrl and onNewIntent read from the launching intent and
         * pass through deeplinkUrl.
         */
        const val EXTRA_DEEPLINK = "ralretix.deeplink"
        private const val EXTRA_TEST_CRASH = "ralretix.test_crash"
        /**
         * The request codes are distinct so that onActivityResult and onRequestPermissionsResult
         * can route each result to the flow that asked for it.
         */
        private const val FILE_CHOOSER_REQUEST = 9103
        private const val MIC_PERMISSION_REQUEST = 9102
        private const val NOTIFICATION_PERMISSION_REQUEST = 9104
        private const val CONTACTS_PERMISSION_REQUEST = 9105
        /**
         * Accepts only the exact paths "/calls/<id>" or "/learning/review/<id>", where id is made
         * of word characters and hyphens. For example, "/calls/ab-12" passes, but "/calls/a/b" and
         * "/calls/x?y" fail.
         */
        private val DEEPLINK_PATH_PATTERN =
            Regex("^/(calls/[\\w-]+|learning/review/[\\w-]+)$")
    }

    /**
     * Lazy, so the controller is built on first use: in showApp, or in onResume and
     * onActivityResult once appUnlocked is true.
     */
    private val appUpdate by lazy { AppUpdateController(this) }
    /**
     * Assigned only in showApp and recreateWebView, so it stays uninitialized while the invite
     * gate is showing.
     */
    private lateinit var webView: WebView
    /**
     * The WebView's file chooser callback, kept from onShowFileChooser until onActivityResult or
     * onDestroy answers it.
     */
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * An audio capture request parked while the RECORD_AUDIO dialog is open;
     * onRequestPermissionsResult grants or denies it.
     */
    private var pendingMicPermissionRequest: PermissionRequest? = null
    /**
     * These three values are set by the insets listener in CSS pixels and read by
     * applySystemInsetCssVariables.
     */
    private var systemTopInsetCssPx = 0
    private var systemBottomInsetCssPx = 0
    /**
     * Equals the keyboard height while the IME is visible, otherwise the navigation bar height.
     */
    private var viewportBottomInsetCssPx = 0
    private var keyboardOpen = false

    /** Host of the most recently started or finished page inside the WebView (null until first navigation). */
    @Volatile
    private var currentPageHost: String? = null
    /**
     * Non-null only while the invite gate is on screen; showApp and onDestroy dispose of it.
     */
    private var inviteGateView: InviteGateView? = null
    /**
     * Flips to true once in showApp and never back; it stops showApp from running twice and gates
     * the lifecycle hooks.
     */
    private var appUnlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maybeForceTestCrash()
        // The window resizes for the soft keyboard. On API 30+ the decor no longer fits system
        // windows, so the app draws edge to edge and configureSystemInsets passes the bar sizes to
        // the page as CSS variables.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = Color.rgb(250, 248, 244)
        window.navigationBarColor = Color.rgb(250, 248, 244)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }
        // If the gate is shown, unlocking later calls showApp(null), so any saved WebView state
        // from this launch is not restored.
        if (!InviteAccessStore.isGranted(this)) {
            showInviteGate()
        } else {
            showApp(savedInstanceState)
        }
    }

    /**
     * The gate uses a different bar color, and showApp switches it back; the lambda passed in is
     * what unlocks the app.
     */
    private fun showInviteGate() {
        window.statusBarColor = Color.rgb(244, 246, 248)
        window.navigationBarColor = Color.rgb(244, 246, 248)
        inviteGateView = InviteGateView(this) { showApp(null) }.also { setContentView(it) }
    }

    /**
     * Guarded by appUnlocked, so a second call from the gate callback or elsewhere returns
     * immediately.
     */
    private fun showApp(savedInstanceState: Bundle?) {
        if (appUnlocked) return
        appUnlocked = true
        inviteGateView?.dispose()
        inviteGateView = null
        window.statusBarColor = Color.rgb(250, 248, 244)
        window.navigationBarColor = Color.rgb(250, 248, 244)
        // This setting is static and applies to every WebView in the process, including those not
        // created here.
        WebView.setWebContentsDebuggingEnabled(false)
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.rgb(250, 248, 244))
        }
        setContentView(webView)
        configureSystemInsets(webView)
        configureWebView(webView)
        // A fresh start loads the deeplink-aware initial URL. A recreated activity restores the
        // history that onSaveInstanceState saved with saveState.
        if (savedInstanceState == null) {
            webView.loadUrl(initialUrl(intent))
        } else {
            webView.restoreState(savedInstanceState)
        }
        startVoipRingChannel()
        appUpdate.onCreate()
        // onStart returns early while the gate is up. If unlocking happens while the activity is
        // started, the poller is started here instead.
        if (activityStarted) startRingPoller()
    }

    /**
     * Created on first start and reused afterwards; onStop stops it and onStart starts it again.
     */
    private var ringPoller: HandoffForegroundPoller? = null
    /**
     * True between onStart and onStop. It is set before onStart's unlock check so showApp can see
     * it later.
     */
    private var activityStarted = false

    override fun onStart() {
        super.onStart()
        activityStarted = true
        if (!appUnlocked) return
        startRingPoller()
    }

    override fun onStop() {
        activityStarted = false
        // The poller runs only while the activity is started.
        ringPoller?.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (appUnlocked) appUpdate.onResume()
    }

    private fun startRingPoller() {
        if (ringPoller == null) ringPoller = HandoffForegroundPoller(this)
        ringPoller?.start()
    }

    /**
     * On API 33+ this asks for notification permission if it is missing. The rest of the setup
     * below runs whether or not that permission is granted.
     */
    private fun startVoipRingChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST,
            )
        }
        // Register the owner PhoneAccount used for incoming calls.
        OwnerPhoneAccount.ensureRegistered(this)
        // Schedule the periodic token refresh and also run it once right away.
        TokenRefreshWorker.schedule(this)
        TokenRefreshWorker.runNow(this)
        // Prewarm the HandoffWebViewHolder so incoming rings mount quickly.
        HandoffWebViewHolder.prewarm(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent matters because showApp and recreateWebView read `intent`. A deeplink that
        // arrives while the gate is up is therefore still used when the app unlocks.
        setIntent(intent)
        val deeplink = intent?.getStringExtra(EXTRA_DEEPLINK)
        // Only loads immediately when a WebView exists; blank or missing extras leave the current
        // page as it is.
        if (!deeplink.isNullOrBlank() && ::webView.isInitialized) {
            webView.loadUrl(deeplinkUrl(deeplink))
        }
    }

    /**
     * For example, the extra "/calls/abc" becomes "APP_ORIGIN/user/calls/abc?shell=android". With
     * no extra, the user home page is loaded.
     */
    private fun initialUrl(intent: Intent?): String {
        val deeplink = intent?.getStringExtra(EXTRA_DEEPLINK)
        if (!deeplink.isNullOrBlank()) return deeplinkUrl(deeplink)
        return "${BuildConfig.APP_ORIGIN}/user/?shell=android"
    }

    private fun deeplinkUrl(path: String): String {
        // Any path that fails the pattern falls back to the home URL, so only the two listed
        // routes can be opened by a deeplink.
        if (!path.matches(DEEPLINK_PATH_PATTERN)) {
            return "${BuildConfig.APP_ORIGIN}/user/?shell=android"
        }
        return "${BuildConfig.APP_ORIGIN}/user$path?shell=android"
    }

    /**
     * Each bridge receives this as a lambda, so the host is checked at call time. JavaScript
     * interface methods run on a WebView background thread, which is why currentPageHost is
     * volatile.
     */
    private fun isAppOrigin(): Boolean =
        WebAssetResolver.isAppHost(currentPageHost)

    private fun configureSystemInsets(view: View) {
        view.setOnApplyWindowInsetsListener { _, insets ->
            val top: Int
            val bottom: Int
            val keyboardBottom: Int
            val imeVisible: Boolean
            // On API 30+ the IME counts as open only if it is visible and taller than the
            // navigation bar. That keeps a zero-height IME from being treated as a keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val statusBars = insets.getInsets(WindowInsets.Type.statusBars())
                val navigationBars = insets.getInsets(WindowInsets.Type.navigationBars())
                val ime = insets.getInsets(WindowInsets.Type.ime())
                imeVisible = insets.isVisible(WindowInsets.Type.ime()) && ime.bottom > navigationBars.bottom
                top = statusBars.top
                bottom = navigationBars.bottom
                // For example, with a 900px IME over a 132px navigation bar, keyboardBottom is
                // 900; with the keyboard closed, it is 132.
                keyboardBottom = if (imeVisible) ime.bottom else navigationBars.bottom
            } else {
                // Below API 30 there is no IME detection. The viewport bottom equals the system
                // window bottom and keyboardOpen is always false.
                @Suppress("DEPRECATION")
                run {
                    top = insets.systemWindowInsetTop
                    bottom = insets.systemWindowInsetBottom
                    keyboardBottom = insets.systemWindowInsetBottom
                    imeVisible = false
                }
            }
            // Density is floored at 1 and the division truncates. For example, at density 2.75 a
            // 66px status bar becomes 24 CSS px and a 132px navigation bar becomes 48.
            val density = resources.displayMetrics.density.coerceAtLeast(1f)
            systemTopInsetCssPx = (top / density).toInt()
            systemBottomInsetCssPx = (bottom / density).toInt()
            viewportBottomInsetCssPx = (keyboardBottom / density).toInt()
            keyboardOpen = imeVisible
            applySystemInsetCssVariables()
            // The insets are returned unchanged after the CSS values are pushed to the page.
            insets
        }
        // Requests an initial dispatch so the variables are set before any later insets change.
        view.requestApplyInsets()
    }

    /**
     * Runs for every new WebView, from both showApp and recreateWebView, so each setting and
     * bridge must be applied here.
     */
    private fun configureWebView(view: WebView) {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.databaseEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Appends a marker to the platform's default user agent so the page and server can
        // recognise the Android shell.
        view.settings.userAgentString =
            view.settings.userAgentString + " RalretixAndroid/1.3.15-ralretix"
        view.settings.builtInZoomControls = false
        view.settings.displayZoomControls = false
        view.settings.loadWithOverviewMode = false
        view.settings.useWideViewPort = true
        // Each bridge is exposed to page script under the given global name and receives the
        // isAppOrigin check.
        view.addJavascriptInterface(
            PrinterBridge(this) { isAppOrigin() },
            "RalretixPrinter",
        )
        view.addJavascriptInterface(
            DeviceBridge(this) { isAppOrigin() },
            "RalretixDevice",
        )
        view.addJavascriptInterface(
            ReachabilityBridge(this) { isAppOrigin() },
            "RalretixReachability",
        )
        view.addJavascriptInterface(
            AlertBridge(this) { isAppOrigin() },
            "RalretixAlert",
        )
        view.addJavascriptInterface(
            NotificationBridge(this) { isAppOrigin() },
            "RalretixNotifications",
        )
        // The contacts bridge can also trigger the READ_CONTACTS request. The outcome reaches the
        // page through window.__onContactsPermission in onRequestPermissionsResult.
        view.addJavascriptInterface(
            ContactsBridge(
                this,
                { isAppOrigin() },
                { requestContactsPermission() },
            ),
            "RalretixContacts",
        )
        // The auth bridge starts signInWithGoogle. Its outcome reaches the page through
        // window.__onGoogleIdToken or window.__onGoogleSignInError.
        view.addJavascriptInterface(
            AuthBridge(
                BuildConfig.GOOGLE_SERVER_CLIENT_ID,
                { isAppOrigin() },
                { signInWithGoogle() },
            ),
            "RalretixAuth",
        )
        view.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Requests with no audio capture, or from a page or frame outside the app's origin,
                // are denied outright. When audio is among several resources, only audio is granted.
                val wantsAudio = request.resources.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                if (!wantsAudio || !WebAssetResolver.isAppHost(request.origin?.host)) {
                    request.deny()
                    return
                }
                // If RECORD_AUDIO is already held, audio is granted at once. Otherwise the request
                // is parked until the permission dialog returns.
                runOnUiThread {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        pendingMicPermissionRequest = request
                        requestPermissions(
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            MIC_PERMISSION_REQUEST,
                        )
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams,
            ): Boolean {
                // A chooser that is still open is answered with null before it is replaced, so
                // each callback WebView hands over gets exactly one answer.
                pendingFileChooserCallback?.onReceiveValue(null)
                pendingFileChooserCallback = filePathCallback
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST)
                    true
                } catch (_: ActivityNotFoundException) {
                    // Returning false tells WebView that no chooser was shown, so the callback is
                    // no longer kept.
                    pendingFileChooserCallback = null
                    false
                }
            }
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url
                // The app host and the two other allowed hosts load inside the WebView (false).
                // tel: goes to the dialer, intent: URIs are parsed, and anything else opens in
                // another app. A helper returns false when no activity handles the URI, and
                // WebView then tries to load it itself.
                return when {
                    WebAssetResolver.isAppHost(url.host) -> false
                    WebAssetResolver.isKakaoAuthHost(url.host) -> false
                    WebAssetResolver.isTossPaymentsHost(url.host) -> false
                    url.scheme == "tel" -> openDialer(url)
                    url.scheme == "intent" -> openIntentScheme(url.toString())
                    else -> openExternal(url)
                }
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val uri = request.url
                // This runs off the UI thread. Only https requests to the app host whose path the
                // resolver accepts are served from bundled assets; returning null lets the network
                // handle the rest.
                if (uri.scheme != "https" || !WebAssetResolver.isAppHost(uri.host)) return null
                if (!WebAssetResolver.shouldServeBundledAsset(uri.encodedPath)) return null
                return responseFor(request)
            }

            override fun onPageStarted(
                view: WebView,
                url: String?,
                favicon: Bitmap?,
            ) {
                // The host is tracked at both page start and page finish, so the bridges' origin
                // check follows the current navigation.
                currentPageHost = url?.let { Uri.parse(it).host }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                currentPageHost = url?.let { Uri.parse(it).host }
                // Writes cookies to persistent storage after each page load.
                CookieManager.getInstance().flush()
                // A new document lacks the classes and CSS variables set on the previous one, so
                // they are applied again.
                applySystemInsetCssVariables()
            }

            // Returning true keeps the app process alive, but the dead WebView cannot be used
            // again. A view other than the current one is only destroyed; the current one is
            // replaced.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                if (view !== webView) {
                    view.destroy()
                    return true
                }
                recreateWebView()
                return true
            }
        }
    }

    /**
     * Builds the same kind of WebView as showApp, but always loads initialUrl(intent) without
     * restoring state. The page therefore restarts at home or at the latest valid deeplink.
     */
    private fun recreateWebView() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.rgb(250, 248, 244))
        }
        setContentView(webView)
        configureSystemInsets(webView)
        configureWebView(webView)
        webView.loadUrl(initialUrl(intent))
    }

    private fun applySystemInsetCssVariables() {
        // Called from the insets listener and onPageFinished, so it can run before showApp has
        // assigned the WebView.
        if (!::webView.isInitialized) return
        // The script string is built inside the posted runnable, so it uses the inset values
        // current when the runnable runs.
        webView.post {
            val script = """
                (() => {
                  const root = document.documentElement;
                  root.classList.add('android-shell');
                  document.body?.classList.add('android-shell');
                  document.body?.classList.toggle('android-keyboard-open', $keyboardOpen);
                  root.style.setProperty('--android-system-top', '${systemTopInsetCssPx}px');
                  root.style.setProperty('--android-system-bottom', '${systemBottomInsetCssPx}px');
                  root.style.setProperty('--android-viewport-bottom', '${viewportBottomInsetCssPx}px');
                  if (!window.__ralretixKeyboardAvoidanceInstalled) {
                    window.__ralretixKeyboardAvoidanceInstalled = true;
                    const scrollFocusedFieldIntoView = () => {
                      const el = document.activeElement;
                      if (!el || !el.matches?.('input, textarea, [contenteditable="true"]')) return;
                      window.setTimeout(() => {
                        el.scrollIntoView({ block: 'center', inline: 'nearest', behavior: 'smooth' });
                      }, 80);
                    };
                    window.addEventListener('focusin', scrollFocusedFieldIntoView);
                    window.visualViewport?.addEventListener('resize', scrollFocusedFieldIntoView);
                  }
                })();
            """.trimIndent()
            // Running the script again is harmless: classes are re-added, properties are
            // overwritten, and the focus listeners are installed once per page through the window
            // flag.
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Tries the asset mapped from the path first. On a miss, the resolver decides from the method,
     * path and Accept header whether to serve user/index.html; otherwise null leaves the request
     * to the network.
     */
    private fun responseFor(request: WebResourceRequest): WebResourceResponse? {
        val assetPath = WebAssetResolver.assetPathFor(request.url.encodedPath)
        val response = openAsset(assetPath)
        if (response != null) return response

        // The Accept header is matched case-insensitively because header name casing in the map
        // can vary.
        val accept = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Accept", ignoreCase = true) }
            ?.value
        if (WebAssetResolver.shouldFallbackToIndex(
                request.method,
                request.url.encodedPath,
                accept,
            )
        ) {
            return openAsset("user/index.html")
        }
        return null
    }

    /**
     * A missing asset gives null so the caller can fall back. The response is a 200 with no-cache
     * and CORS headers for APP_ORIGIN, and the opened stream is handed to WebView as the body.
     */
    private fun openAsset(assetPath: String): WebResourceResponse? {
        val stream = try {
            assets.open(assetPath)
        } catch (_: FileNotFoundException) {
            return null
        }
        return WebResourceResponse(
            WebAssetResolver.mimeTypeFor(assetPath),
            WebAssetResolver.charsetFor(assetPath),
            200,
            "OK",
            mapOf(
                "Cache-Control" to "no-cache",
                "Access-Control-Allow-Origin" to BuildConfig.APP_ORIGIN,
            ),
            stream,
        )
    }

    /**
     * Opens the dialer with the number; it does not place the call.
     */
    private fun openDialer(uri: Uri): Boolean =
        try {
            startActivity(Intent(Intent.ACTION_DIAL, uri))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }

    /**
     * Returns false when no app can view the URI.
     */
    private fun openExternal(uri: Uri): Boolean =
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }

    /**
     * Opens an intent: scheme URI as a browsable intent with its component, selector and
     * URI-grant flags cleared. If no app handles it, falls back to `browser_fallback_url`,
     * then to the Play Store listing of the target package.
     */
    private fun openIntentScheme(url: String): Boolean {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (_: URISyntaxException) {
            return false
        }
        // Limits resolution to browsable activities, and the cleared component and selector stop
        // the URI from naming a specific target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        // Clears only the four URI-grant bits by ANDing with their inverse. For example, NEW_TASK
        // plus READ_URI_PERMISSION leaves just NEW_TASK.
        intent.flags = intent.flags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            ).inv()
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // If no activity matches, it tries browser_fallback_url first, then the store listing
            // for the intent's package, and otherwise reports the URI as not handled.
            val fallback = intent.getStringExtra("browser_fallback_url")
            if (fallback != null) return openExternal(Uri.parse(fallback))
            // Play Store fallback when no package handler is installed.
            val pkg = intent.`package`
            if (pkg != null) return openExternal(Uri.parse("market://details?id=$pkg"))
            false
        }
    }

    /**
     * While the gate is showing there is no WebView, so nothing is saved and showApp loads the
     * initial URL instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The page hook runs asynchronously, and evaluateJavascript returns its result as a JSON
     * string. Only "true" counts as handled; otherwise WebView history is used, and then the
     * default back action.
     */
    @Deprecated("Use OnBackPressedDispatcher when AndroidX is introduced.")
    override fun onBackPressed() {
        if (!::webView.isInitialized) {
            super.onBackPressed()
            return
        }
        webView.evaluateJavascript(
            """
            (() => {
              try {
                return window.__ralretixHandleAndroidBack?.() === true;
              } catch (_) {
                return false;
              }
            })();
            """.trimIndent(),
        ) { result ->
            if (result?.trim() == "true") return@evaluateJavascript
            if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
        }
    }

    @Deprecated("Plain Activity uses startActivityForResult; migrate to AndroidX ActivityResult APIs later.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The update controller gets the first chance at a result, but only after unlock, so the
        // lazy controller is not created just to reject a result.
        if (appUnlocked && appUpdate.onActivityResult(requestCode, resultCode)) return
        if (requestCode == FILE_CHOOSER_REQUEST) {
            val callback = pendingFileChooserCallback
            // The field is cleared before delivery. parseResult returns null for a cancelled
            // chooser, and the page receives that null.
            pendingFileChooserCallback = null
            callback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data),
            )
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The contacts bridge may call this from a WebView background thread, so the permission
     * request is moved to the UI thread.
     */
    private fun requestContactsPermission() {
        runOnUiThread {
            requestPermissions(
                arrayOf(Manifest.permission.READ_CONTACTS),
                CONTACTS_PERMISSION_REQUEST,
            )
        }
    }

    private fun signInWithGoogle() {
        // A blank client ID is reported to the page as "not_configured" without contacting the
        // credential service.
        if (BuildConfig.GOOGLE_SERVER_CLIENT_ID.isBlank()) {
            dispatchGoogleSignInError("not_configured")
            return
        }
        // Offers every Google account on the device, not only ones already authorized, and always
        // shows the picker instead of auto-selecting.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(BuildConfig.GOOGLE_SERVER_CLIENT_ID)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        val credentialManager = CredentialManager.create(this)
        // Callbacks run on the main executor. Every outcome reaches the page as either a token or
        // a reason string.
        credentialManager.getCredentialAsync(
            this,
            request,
            null,
            mainExecutor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        try {
                            // createFrom can throw on malformed credential data, and that case is
                            // reported as "parse_failed".
                            val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                            dispatchGoogleIdToken(token)
                        } catch (_: Exception) {
                            dispatchGoogleSignInError("parse_failed")
                        }
                    } else {
                        dispatchGoogleSignInError("unexpected_credential")
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // A user cancellation is reported as "cancelled"; every other credential error
                    // is reported as "sign_in_failed".
                    val reason = when (e) {
                        is GetCredentialCancellationException -> "cancelled"
                        else -> "sign_in_failed"
                    }
                    dispatchGoogleSignInError(reason)
                }
            },
        )
    }

    private fun dispatchGoogleIdToken(idToken: String) {
        if (!::webView.isInitialized) return
        // JSONObject.quote produces a quoted, escaped string literal, so the token is passed to
        // the page as a single string argument.
        val tokenJson = JSONObject.quote(idToken)
        runOnUiThread {
            // The window function is called only if the page has defined it.
            webView.evaluateJavascript(
                "window.__onGoogleIdToken && window.__onGoogleIdToken($tokenJson)",
                null,
            )
        }
    }

    private fun dispatchGoogleSignInError(reason: String) {
        if (!::webView.isInitialized) return
        // Reasons use the same quoting and handler-presence check as the token path.
        val reasonJson = JSONObject.quote(reason)
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__onGoogleSignInError && window.__onGoogleSignInError($reasonJson)",
                null,
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode == CONTACTS_PERMISSION_REQUEST) {
            // Counts as granted only when the first result is a grant; an empty result array, as
            // from an interrupted dialog, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (::webView.isInitialized) {
                runOnUiThread {
                    webView.evaluateJavascript(
                        "window.__onContactsPermission && window.__onContactsPermission($granted)",
                        null,
                    )
                }
            }
            return
        }
        if (requestCode == MIC_PERMISSION_REQUEST) {
            // The parked request is taken and cleared before it is answered, so it is answered
            // only once.
            val request = pendingMicPermissionRequest
            pendingMicPermissionRequest = null
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            runOnUiThread {
                if (granted) {
                    request?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request?.deny()
                }
            }
            return
        }
        // Any other request code, including the notification permission, goes to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        inviteGateView?.dispose()
        inviteGateView = null
        // Open callbacks are answered with null or denied so WebView is not left waiting on them.
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = null
        pendingMicPermissionRequest?.deny()
        pendingMicPermissionRequest = null
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }

    private fun maybeForceTestCrash() {}
}
